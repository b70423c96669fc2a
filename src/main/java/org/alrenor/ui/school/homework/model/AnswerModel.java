/*
 * Read-only holder of a homework answer. It has only getters, so callers cannot change an answer
 * once it is loaded.
 */
package org.alrenor.ui.school.homework.model;

/**
 * 作业答案实体<br/>
 * The answer of a homework: its text, the attachments joined by ';', and when students may see
 * it (showType 1 right away, 2 after the deadline).
 */
public class AnswerModel {
	private String content;
	private String fileUrl;
	private int showType;

	public String getContent() {
		return content;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public int getShowType() {
		return showType;
	}
}
