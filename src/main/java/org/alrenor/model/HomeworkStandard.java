/*
 * Serializable grading standard in which every field is read-only except score, which records this
 * device's pick.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A grading standard of the class space (e.g. 五星制, ABCD, 分值制). type 0 takes a freely typed
 * score, type 1 one of the comma-separated values. score is the one picked on this device.
 */
public class HomeworkStandard implements Serializable {
	private String name;
	/**
	 * For type 1, split this on commas to get the selectable values.
	 */
	private String values;
	private int type;
	private String score;

	public String getName() {
		return name;
	}

	public String getValues() {
		return values;
	}

	public int getType() {
		return type;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
}
