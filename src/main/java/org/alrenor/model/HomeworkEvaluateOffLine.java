/*
 * Groups a homework header with a list of per-entry evaluation beans held in data. The header
 * holds the title, the subject image base, the creation time and the standard fields. The class
 * only stores values, and it does not implement Serializable.
 */
package org.alrenor.model;

import java.util.List;

public class HomeworkEvaluateOffLine {
	private String createTime;
	private String standard;
	private String standardType;
	private String standardValues;

	/**
	 * Returned by reference from getData, and null until setData is called.
	 */
	private List<HomeworkEvaluateOffLineBean> data;

	private String title;
	private String subjectUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the stored value unchanged; unlike the other homework beans, no image suffix is
	 * added here.
	 */
	public String getSubjectUrl() {
		return subjectUrl;
	}

	public void setSubjectUrl(String subjectUrl) {
		this.subjectUrl = subjectUrl;
	}

	public String getStandardType() {
		return standardType;
	}

	public void setStandardType(String standardType) {
		this.standardType = standardType;
	}

	public String getStandardValues() {
		return standardValues;
	}

	public void setStandardValues(String standardValues) {
		this.standardValues = standardValues;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public List<HomeworkEvaluateOffLineBean> getData() {
		return data;
	}

	public void setData(List<HomeworkEvaluateOffLineBean> data) {
		this.data = data;
	}
}
