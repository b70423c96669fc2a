/*
 * Carries the full details of one homework item as a serializable bean. Next to the list-entry
 * fields it adds a subject name, a suggested time as an int, the target user ids as one string and
 * a summary. Besides accessors, getSubjectUrl builds an image path from the stored base. The two
 * attachment helpers split fileList into image URLs and the other file beans without changing it.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization also writes fileList and its FileBean elements, so those must be serializable
 * as well.
 */
public class HomeworkDetail implements Serializable {
	private String id;
	private String title;
	private String content;
	private String subjectName;
	private String submitRequired;
	private int readNum;
	private int evaluatedNum;
	private String subjectId;
	private String userId;
	private String standardType;
	private String subjectUrl;
	private String isEvaluated;
	private String fullName;
	private List<FileBean> fileList;
	private String standard;
	private String createTime;
	private int submitNum;
	private int publishedNum;
	private int suggestTime;
	/**
	 * Kept as a single string; nothing in this class splits or checks it.
	 */
	private String toUserIds;
	private String standardValues;
	private String summary;// 摘要

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public List<FileBean> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileBean> fileList) {
		this.fileList = fileList;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getToUserIds() {
		return toUserIds;
	}

	public void setToUserIds(String toUserIds) {
		this.toUserIds = toUserIds;
	}

	public int getSuggestTime() {
		return suggestTime;
	}

	public void setSuggestTime(int suggestTime) {
		this.suggestTime = suggestTime;
	}

	public int getSubmitNum() {
		return submitNum;
	}

	public void setSubmitNum(int submitNum) {
		this.submitNum = submitNum;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getSubmitRequired() {
		return submitRequired;
	}

	public void setSubmitRequired(String submitRequired) {
		this.submitRequired = submitRequired;
	}

	public int getReadNum() {
		return readNum;
	}

	public void setReadNum(int readNum) {
		this.readNum = readNum;
	}

	public int getEvaluatedNum() {
		return evaluatedNum;
	}

	public void setEvaluatedNum(int evaluatedNum) {
		this.evaluatedNum = evaluatedNum;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStandardType() {
		return standardType;
	}

	public void setStandardType(String standardType) {
		this.standardType = standardType;
	}

	/**
	 * Appends the suffix to whatever base is stored, so a base of abc reads back as
	 * abc.subject_52.png. The setter stores the base alone, so passing this result back in would
	 * add the suffix again.
	 */
	public String getSubjectUrl() {
		return subjectUrl + ".subject_52.png";
	}

	public void setSubjectUrl(String subjectUrl) {
		this.subjectUrl = subjectUrl;
	}

	public String getIsEvaluated() {
		return isEvaluated;
	}

	public void setIsEvaluated(String isEvaluated) {
		this.isEvaluated = isEvaluated;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getPublishedNum() {
		return publishedNum;
	}

	public void setPublishedNum(int publishedNum) {
		this.publishedNum = publishedNum;
	}

	public String getStandardValues() {
		return standardValues;
	}

	public void setStandardValues(String standardValues) {
		this.standardValues = standardValues;
	}

	/**
	 * Builds a new list with the URL of each attachment whose category equals image exactly,
	 * keeping fileList order. A null or empty fileList gives an empty list, never null.
	 */
	public ArrayList<String> getImageAttachment() {
		ArrayList<String> imageList = new ArrayList<String>();
		if (fileList == null || fileList.size() == 0)
			return imageList;

		for (FileBean att : fileList) {
			if ("image".equals(att.getCategory())) {
				imageList.add(att.getUrl());
			}
		}
		return imageList;
	}

	/**
	 * Returns the other entries, including any with a null category, as the same FileBean objects.
	 * The local list shadows the field, hence this.fileList. Together with getImageAttachment,
	 * every entry is covered exactly once.
	 */
	public ArrayList<FileBean> getOtherAttachment() {
		ArrayList<FileBean> fileList = new ArrayList<FileBean>();
		if (this.fileList == null || this.fileList.size() == 0)
			return fileList;

		for (FileBean fb : this.fileList) {
			if (!"image".equals(fb.getCategory())) {
				fileList.add(fb);
			}
		}
		return fileList;
	}
}
