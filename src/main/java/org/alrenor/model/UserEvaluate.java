/*
 * Write-only holder: it has setters but no getters, so its fields are read only by whatever turns
 * it into JSON. Renaming a field therefore changes the key that is sent.
 */
package org.alrenor.model;

/**
 * One student's grade as sent in the userEvaluates JSON list of an offline evaluation; the field
 * names are the keys the server reads.
 */
public class UserEvaluate {
	private String userWorkId;
	private String standard;
	private String score;
	private String remark;
	private String isSubmit;

	public void setUserWorkId(String userWorkId) {
		this.userWorkId = userWorkId;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setIsSubmit(String isSubmit) {
		this.isSubmit = isSubmit;
	}
}
