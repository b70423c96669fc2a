/*
 * Keeps an attachment name and file URL in private fields.
 */
package org.alrenor.model;

public class QzNoticeAttchment {
	
	private String name;
	private String fileUrl;

}
