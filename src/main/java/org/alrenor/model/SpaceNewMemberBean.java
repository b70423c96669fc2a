/*
 * Read-only join request with no setters; every field, including status and the time, is kept as
 * text.
 */
package org.alrenor.model;

/**
 * One request to join a class space (classes/{id}/applicant): who asked, why, and when
 * ("yyyy-MM-dd HH:mm:ss"). status "0" means not yet agreed to.
 */
public class SpaceNewMemberBean {

	private String userId;

	private String fullName;

	private String description;

	private String status;

	/**
	 * Text in the stated pattern, so parse it before comparing times.
	 */
	private String createTime;

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

	public String getCreateTime() {
		return createTime;
	}
}
