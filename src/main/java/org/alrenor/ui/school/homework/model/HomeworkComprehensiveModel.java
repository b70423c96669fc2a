/*
 * Serializable bean for the teacher's combined view of one homework: the assessment text and flag,
 * the attachment URL and the list of DoneHomeworkListModel submissions. It has only getters and
 * setters; the flag and the text are stored separately and nothing keeps them consistent.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;
import java.util.List;

/**
 * 作业详情老师端综合部分实体
 */
public class HomeworkComprehensiveModel implements Serializable{

	/** 老师点评内容*/
	private String assessmentContent;
	/** 老师有没有评论*/
	private boolean isAssessment;
	/** 收作信息*/
	private List<DoneHomeworkListModel> doneHomeworkList;
	
	/** 作业附件地址 */
	private String fileUrl;

	public String getFileUrl() {
		return fileUrl;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	/**
	 * Accessors drop the "is" of the field name: isAssessment() and setAssessment(boolean).
	 */
	public boolean isAssessment() {
		return isAssessment;
	}
	public void setAssessment(boolean isAssessment) {
		this.isAssessment = isAssessment;
	}
	public String getAssessmentContent() {
		return assessmentContent;
	}
	public void setAssessmentContent(String assessmentContent) {
		this.assessmentContent = assessmentContent;
	}
	/**
	 * Returns the stored list itself, which is null until set.
	 */
	public List<DoneHomeworkListModel> getDoneHomeworkList() {
		return doneHomeworkList;
	}
	public void setDoneHomeworkList(List<DoneHomeworkListModel> doneHomeworkList) {
		this.doneHomeworkList = doneHomeworkList;
	}
	
	
}
