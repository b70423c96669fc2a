/*
 * Mutable holder that the publish form fills before sending.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 发布作业时填写的答案<br/>
 * The answer typed while publishing a homework: text, local file paths still to upload, and
 * answerShowTime (1 show right away, 2 after the deadline).
 */
public class HomeworkPublishAnswerModel implements Serializable {
	private String content;
	private String[] files;
	private long answerShowTime;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getFiles() {
		return files;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later edits to that array also change this
	 * model.
	 */
	public void setFiles(String[] files) {
		this.files = files;
	}

	public long getAnswerShowTime() {
		return answerShowTime;
	}

	public void setAnswerShowTime(long answerShowTime) {
		this.answerShowTime = answerShowTime;
	}
}
