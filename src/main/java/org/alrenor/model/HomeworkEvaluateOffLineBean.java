/*
 * Row model for batch grading. The identity fields are read-only, while score, remark and isSubmit
 * have setters so the grading screen can edit them in place.
 */
package org.alrenor.model;

/**
 * One student's row in the offline (batch) grading of a homework: the score and remark the
 * teacher enters, and whether the work was handed in ("1") or not ("0").
 */
public class HomeworkEvaluateOffLineBean {
	private String userWorkId;
	private String userAvatar;
	private String fullName;
	private String score;
	private String remark;
	/**
	 * Holds the text "1" or "0", not a boolean.
	 */
	private String isSubmit;

	public String getUserWorkId() {
		return userWorkId;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getFullName() {
		return fullName;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIsSubmit() {
		return isSubmit;
	}

	public void setIsSubmit(String isSubmit) {
		this.isSubmit = isSubmit;
	}
}
