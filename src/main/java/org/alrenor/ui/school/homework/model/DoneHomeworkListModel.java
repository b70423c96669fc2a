/*
 * Serializable bean for one handed-in homework entry, with plain getters and setters and no logic;
 * HomeworkComprehensiveModel holds a list of these. Its fields match those of
 * HomeworkDetailStudentForTeaModel, except that here correctHomework is a String rather than a
 * nested object and there are no evaluation fields.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 已完成作业列表<br/>
 */
public class DoneHomeworkListModel implements Serializable {
	private String receiverName;
	private String doneHomeworkId;
	private String content;
	/**
	 * Held as a String, while the field of the same name in HomeworkDetailStudentForTeaModel is a
	 * nested object, so data for one cannot be copied straight into the other.
	 */
	private String correctHomework;
	private String receiverId;
	/**
	 * A long that reads 0 until set; the class does no date handling.
	 */
	private long crtTime;
	/**
	 * receiverName1 and receiverId1 form a second name and ID pair beside receiverName and
	 * receiverId; nothing here links or checks the two pairs.
	 */
	private String receiverName1;
	private String homeworkId;
	private String receiverId1;
	/** 文件URL*/
	private String fileUrl;
	
	
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}
	public String getDoneHomeworkId() {
		return doneHomeworkId;
	}
	public void setDoneHomeworkId(String doneHomeworkId) {
		this.doneHomeworkId = doneHomeworkId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCorrectHomework() {
		return correctHomework;
	}
	public void setCorrectHomework(String correctHomework) {
		this.correctHomework = correctHomework;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
	public long getCrtTime() {
		return crtTime;
	}
	public void setCrtTime(long crtTime) {
		this.crtTime = crtTime;
	}
	public String getReceiverName1() {
		return receiverName1;
	}
	public void setReceiverName1(String receiverName1) {
		this.receiverName1 = receiverName1;
	}

	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getHomeworkId() {
		return homeworkId;
	}

	public void setHomeworkId(String homeworkId) {
		this.homeworkId = homeworkId;
	}
	public String getReceiverId1() {
		return receiverId1;
	}
	public void setReceiverId1(String receiverId1) {
		this.receiverId1 = receiverId1;
	}
	
	
}
