/*
 * Read-only row of the online-correction list, with no setters; every field is read through a
 * getter.
 */
package org.alrenor.model;

/**
 * One student's work on a homework, as listed for online correction. The flags are "0" or "1".
 */
public class HomeworkUserwork {
	private String userWorkId;
	private String avatar;
	private String fullName;
	/**
	 * The four flags are Strings holding "0" or "1", so compare them as text, for example
	 * "1".equals(isSubmit).
	 */
	private String isSubmit;
	private String isEvaluate;
	private String isRead;
	private String isExcellent;

	public String getUserWorkId() {
		return userWorkId;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getFullName() {
		return fullName;
	}

	public String getIsSubmit() {
		return isSubmit;
	}

	public String getIsEvaluate() {
		return isEvaluate;
	}

	public String getIsRead() {
		return isRead;
	}

	public String getIsExcellent() {
		return isExcellent;
	}
}
