/*
 * Serializable bean for one student's handed-in homework as a teacher sees it, with an optional
 * second name and ID pair plus an evaluation text and id. It has plain getters and setters and no
 * logic. It has the same submission fields as DoneHomeworkListModel plus the evaluation pair, and
 * its correctHomework holds a nested instance of this class rather than a String.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 作业详情老师版学生收作列表实体
 */
public class HomeworkDetailStudentForTeaModel implements Serializable{

	/**
	 * Typed as this same class, so an entry can hold a nested entry of the same shape; it is null
	 * until set and nothing here limits the nesting depth.
	 */
	private HomeworkDetailStudentForTeaModel correctHomework;
	/** 作业编号*/
	private String doneHomeworkId;
	/** 作业类别*/
    private String homeworkId;
    /** 学生ID*/
    private String receiverId;
    /** 学生姓名*/
    private String receiverName;
    /** 收作时间*/
    private long crtTime;
    /** 内容，写项目内容时用到*/
    private String content;
    /** 项目地址*/
    private String fileUrl;
    /** 学生姓名（如为项目有2个姓名）*/
    private String receiverName1;
    /** 学生ID（如为项目有2个学生Id）*/
    private String receiverId1;
    /** 评价内容*/
    private String evaluationValue;
    /** 评价ID*/
    private int evaluationId;
    
    
	public String getDoneHomeworkId() {
		return doneHomeworkId;
	}
	public void setDoneHomeworkId(String doneHomeworkId) {
		this.doneHomeworkId = doneHomeworkId;
	}
	public String getHomeworkId() {
		return homeworkId;
	}
	public void setHomeworkId(String homeworkId) {
		this.homeworkId = homeworkId;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
	public String getReceiverName() {
		return receiverName;
	}
	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}
	/**
	 * crtTime is a long that reads 0 until set; no unit or format is applied here.
	 */
	public long getCrtTime() {
		return crtTime;
	}
	public void setCrtTime(long crtTime) {
		this.crtTime = crtTime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	public String getReceiverName1() {
		return receiverName1;
	}
	public void setReceiverName1(String receiverName1) {
		this.receiverName1 = receiverName1;
	}
	public String getReceiverId1() {
		return receiverId1;
	}
	public void setReceiverId1(String receiverId1) {
		this.receiverId1 = receiverId1;
	}
	/**
	 * evaluationValue and evaluationId are set independently; nothing ties the text to the id.
	 */
	public String getEvaluationValue() {
		return evaluationValue;
	}
	public void setEvaluationValue(String evaluationValue) {
		this.evaluationValue = evaluationValue;
	}
	/**
	 * Returns the nested entry as stored, so callers need a null check before reading its fields.
	 */
	public HomeworkDetailStudentForTeaModel getCorrectHomework() {
		return correctHomework;
	}
	public void setCorrectHomework(HomeworkDetailStudentForTeaModel correctHomework) {
		this.correctHomework = correctHomework;
	}
	/**
	 * As an int, evaluationId reads 0 until set, so inside this class an unset id looks the same
	 * as an id of 0.
	 */
	public int getEvaluationId() {
		return evaluationId;
	}
	public void setEvaluationId(int evaluationId) {
		this.evaluationId = evaluationId;
	}
}
