/*
 * Serializable so it can be put into an intent extra; it carries only the remark text.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * One canned remark; handed back to the correcting screen as the "remark" extra.
 */
public class HomeworkRemarkBean implements Serializable {
	private String content;

	public String getContent() {
		return content;
	}
}
