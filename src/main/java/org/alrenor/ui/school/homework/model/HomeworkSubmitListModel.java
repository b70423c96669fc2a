/*
 * Read-only list row data. Unlike the homework list model it is not Serializable, so it cannot go
 * into an Intent extra as it is.
 */
package org.alrenor.ui.school.homework.model;

/**
 * 作业提交情况列表item实体<br/>
 * One member of the circle in the submitted / not submitted lists of a homework.
 */
public class HomeworkSubmitListModel {
	private String userId;
	private String name;
	private String avatarUrl;
	private String phoneNo;
	/** 提交时间 */
	private long crtTime;
	/** 作业状态 */
	private int homeworkState;

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public long getCrtTime() {
		return crtTime;
	}

	public int getHomeworkState() {
		return homeworkState;
	}
}
