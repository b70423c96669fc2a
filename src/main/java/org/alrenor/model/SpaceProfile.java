/*
 * Read-only space profile with no setters. Each coded field comes paired with a Display field, so
 * the key and its text travel together without a local lookup. All flags, and even memberNum, are
 * strings.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * Profile of one class space (classes/{id}/profile). category, period, stage and visibleRange are
 * dictionary keys, each with its display text. allowJoin "0" means others may ask to join, appPush
 * "0" means the user gets pushes of the space, status "0" means the space is open. memberNum is the
 * number of members.
 */
public class SpaceProfile implements Serializable {

	private String clazzName;

	private String description;

	private String coverUrl;

	private String category;

	private String categoryDisplay;

	private String period;

	private String periodDisplay;

	private String stage;

	private String stageDisplay;

	private String visibleRange;

	private String visibleRangeDisplay;

	/**
	 * These flags hold text codes, so test them with "0".equals(...) rather than parsing them.
	 */
	private String allowJoin;

	private String appPush;

	/**
	 * Follows the same convention as ClazzBean.status, where "0" means open.
	 */
	private String status;

	/**
	 * A String, so parse it before any arithmetic and allow for null.
	 */
	private String memberNum;

	public String getClazzName() {
		return clazzName;
	}

	public String getDescription() {
		return description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getCategory() {
		return category;
	}

	public String getCategoryDisplay() {
		return categoryDisplay;
	}

	public String getPeriod() {
		return period;
	}

	public String getPeriodDisplay() {
		return periodDisplay;
	}

	public String getStage() {
		return stage;
	}

	public String getStageDisplay() {
		return stageDisplay;
	}

	public String getVisibleRange() {
		return visibleRange;
	}

	public String getVisibleRangeDisplay() {
		return visibleRangeDisplay;
	}

	public String getAllowJoin() {
		return allowJoin;
	}

	public String getAppPush() {
		return appPush;
	}

	public String getStatus() {
		return status;
	}

	public String getMemberNum() {
		return memberNum;
	}
}
