/*
 * Packet extension that carries one BXFile in a message. writeBody converts the file to JSON and
 * writes it as the bxfile attribute of a filemessage element in the urn:xmpp:filemessage
 * namespace. FileMessageProvider reads that attribute back into a new FileMessage.
 */
package org.alrenor.xmpp.message;

import android.util.Log;

import org.alrenor.ui.file.BXFile;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.PacketExtension;
import org.alrenor.xmpp.SerializerUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * @class: FileMessage.java
 * @description: 文件消息
 */
public class FileMessage extends PacketExtension {
	private final BXFile file;

	public FileMessage(BXFile file) {
		super();
		this.file = file;
	}

	public BXFile getFile() {
		return file;
	}

	@Override
	public String getElementName() {
		return "filemessage";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:filemessage";
	}

	@Override
	public void writeBody(XmlSerializer writer) {
		// Errors from the JSON conversion or the attribute write are logged at debug level and not
		// rethrown, so the caller never sees a failure here.
		try {
			SerializerUtils.writeAttribute(writer, "bxfile",
					JsonTools.objToJson(file));
		} catch (Exception e) {
			LogUtils.debug("FileMessage", Log.getStackTraceString(e));
		}
	}

}
