/*
 * Serializable attachment record, so it can travel with its mail between screens. strToObj parses
 * a single JSON object with JsonTools into this type.
 */
package org.alrenor.ui.school.mail.model;

import java.io.Serializable;

import org.alrenor.utils.JsonTools;

/**
 * One attachment of a mail: its server path (sent back when the mail is forwarded), file name and
 * download url.
 */
public class Attachment implements Serializable {

	private String path;
	private String fileName;
	private String url;

	/**
	 * Reads one attachment from its JSON text (one element of a mail's attachment array).
	 */
	public static Attachment strToObj(String str) {
		return (Attachment) JsonTools.jsonToObj(str, Attachment.class);
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}
}
