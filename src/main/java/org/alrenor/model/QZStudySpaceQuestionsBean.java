/*
 * Read-only record used for both questions and answers, read through getters and with no setters.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A question asked on a lesson (course-faq-questions), or an answer to one (course-faq-answers):
 * both lists carry the same fields. recordNum is the number of answers of a question.
 */
public class QZStudySpaceQuestionsBean implements Serializable {

	private String id;

	private String userId;

	private String fullName;

	private String content;

	/**
	 * Stored as text exactly as received, not as a number.
	 */
	private String createTime;

	/**
	 * An int field, so it reads 0 when it has never been set.
	 */
	private int recordNum;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getRecordNum() {
		return recordNum;
	}
}
