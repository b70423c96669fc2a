/*
 * Holds only the id returned for an uploaded file; there is no setter.
 */
package org.alrenor.model;

/**
 * One entry of the answer of bxc-space-file fileUpload: the id under which the uploaded file is
 * then attached to a notice, trend, homework or cover.
 */
public class UploadFileBean {

	private String id;

	public String getId() {
		return id;
	}
}
