package org.alrenor.model;

import java.util.List;

/**
 * Groups users into three done lists and their three "un" counterparts. Each list stays null until
 * its setter is called. The class is not Serializable.
 */
public class HomeworkStatus {
	private List<HomeworkStatusBean> evaluateData;
	private List<HomeworkStatusBean> submitData;
	private List<HomeworkStatusBean> readData;

	private List<HomeworkStatusBean> unEvaluateData;
	private List<HomeworkStatusBean> unSubmitData;
	private List<HomeworkStatusBean> unReadData;

	public List<HomeworkStatusBean> getEvaluateData() {
		return evaluateData;
	}

	public void setEvaluateData(List<HomeworkStatusBean> evaluateData) {
		this.evaluateData = evaluateData;
	}

	public List<HomeworkStatusBean> getSubmitData() {
		return submitData;
	}

	public void setSubmitData(List<HomeworkStatusBean> submitData) {
		this.submitData = submitData;
	}

	public List<HomeworkStatusBean> getReadData() {
		return readData;
	}

	public void setReadData(List<HomeworkStatusBean> readData) {
		this.readData = readData;
	}

	public List<HomeworkStatusBean> getUnEvaluateData() {
		return unEvaluateData;
	}

	public void setUnEvaluateData(List<HomeworkStatusBean> unEvaluateData) {
		this.unEvaluateData = unEvaluateData;
	}

	public List<HomeworkStatusBean> getUnSubmitData() {
		return unSubmitData;
	}

	public void setUnSubmitData(List<HomeworkStatusBean> unSubmitData) {
		this.unSubmitData = unSubmitData;
	}

	public List<HomeworkStatusBean> getUnReadData() {
		return unReadData;
	}

	public void setUnReadData(List<HomeworkStatusBean> unReadData) {
		this.unReadData = unReadData;
	}
}
