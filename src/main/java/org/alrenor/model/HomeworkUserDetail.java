/*
 * Holds one person's view of a homework as a serializable bean. The homework's own text, standard
 * and files sit next to that person's submission: content, avatar, score, remark, submit time and
 * their own file list. Two file lists are kept apart. fileList feeds getImageAttachment and
 * getOtherAttachment, while userFileList feeds getUserImageAttachment and getUserOtherAttachment.
 * Each pair splits its list into image URLs and the remaining file beans. getSubjectUrl adds an
 * image suffix to a non-empty stored base.
 */
package org.alrenor.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialization writes both file lists and the FileBean objects in them, so those must be
 * serializable too.
 */
public class HomeworkUserDetail implements Serializable {
	private String id;
	private String title;
	private String subjectName;
    private String subjectUrl;
	private String standard;
	private String isEvaluated;
	private String score;
	/**
	 * Has no accessor in this class. Only getImageAttachment and getOtherAttachment read it, and
	 * both treat null as empty.
	 */
	private List<FileBean> fileList;
	private String userId;
	private String userWorkId;
	private String submitTime;
	private String content;
	private String userAvatar;
	/**
	 * Read by the getUser attachment helpers. The setter stores the caller's list itself, so later
	 * changes to that list show through those helpers.
	 */
	private List<FileBean> userFileList;
	private String remark;
	private String isExcellent;
	private String userFullName;
	/**
	 * Held as a String here, while HomeworkDetail keeps suggestTime as an int, so moving a value
	 * between them needs a conversion.
	 */
	private String suggestTime;
	private String isSubmit;
	private String submitRequired;
	private String fullName;
	private String standardType;
	private String standardValues;
	/**
	 * attachment and userAttachment are plain strings stored beside the FileBean lists. Nothing in
	 * this class parses them or links them to those lists.
	 */
	private String attachment;
	private String userContent;
	private String userAttachment;
	private String summary;// 摘要

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getUserWorkId() {
		return userWorkId;
	}

	public void setUserWorkId(String userWorkId) {
		this.userWorkId = userWorkId;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getUserAttachment() {
		return userAttachment;
	}

	public void setUserAttachment(String userAttachment) {
		this.userAttachment = userAttachment;
	}

	public String getUserContent() {
		return userContent;
	}

	public void setUserContent(String userContent) {
		this.userContent = userContent;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

    /**
     * A null or zero-length base gives an empty string, per TextUtils.isEmpty. Otherwise a base of
     * abc reads back as abc.subject_52.png, while the setter keeps the base without the suffix.
     */
    public String getSubjectUrl() {
        return TextUtils.isEmpty(subjectUrl) ? "" : subjectUrl + ".subject_52.png";
    }

    public void setSubjectUrl(String subjectUrl) {
        this.subjectUrl = subjectUrl;
    }

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public List<FileBean> getUserFileList() {
		return userFileList;
	}

	public void setUserFileList(List<FileBean> userFileList) {
		this.userFileList = userFileList;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getSuggestTime() {
		return suggestTime;
	}

	public void setSuggestTime(String suggestTime) {
		this.suggestTime = suggestTime;
	}

	public String getIsExcellent() {
		return isExcellent;
	}

	public void setIsExcellent(String isExcellent) {
		this.isExcellent = isExcellent;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubmitRequired() {
		return submitRequired;
	}

	public void setSubmitRequired(String submitRequired) {
		this.submitRequired = submitRequired;
	}

	public String getStandardType() {
		return standardType;
	}

	public void setStandardType(String standardType) {
		this.standardType = standardType;
	}

	public String getIsSubmit() {
		return isSubmit;
	}

	public void setIsSubmit(String isSubmit) {
		this.isSubmit = isSubmit;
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

	public String getStandardValues() {
		return standardValues;
	}

	public void setStandardValues(String standardValues) {
		this.standardValues = standardValues;
	}

	/**
	 * Gives a new list of URLs for the fileList entries whose category is exactly image, in list
	 * order. It returns an empty list, never null, when fileList is null or empty.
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
	 * Returns the remaining fileList entries, null category included, as the same FileBean
	 * objects. The local name shadows the field, hence this.fileList.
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

	/**
	 * Same split as getImageAttachment but over userFileList, so the two pairs of helpers never
	 * mix entries from the two lists.
	 */
	public ArrayList<String> getUserImageAttachment() {
		ArrayList<String> imageList = new ArrayList<String>();
		if (userFileList == null || userFileList.size() == 0)
			return imageList;

		for (FileBean att : userFileList) {
			if ("image".equals(att.getCategory())) {
				imageList.add(att.getUrl());
			}
		}
		return imageList;
	}

	/**
	 * Complement of getUserImageAttachment on userFileList: each non-image entry appears once, as
	 * the original FileBean object.
	 */
	public ArrayList<FileBean> getUserOtherAttachment() {
		ArrayList<FileBean> fileList = new ArrayList<FileBean>();
		if (userFileList == null || userFileList.size() == 0)
			return fileList;

		for (FileBean fb : userFileList) {
			if (!"image".equals(fb.getCategory())) {
				fileList.add(fb);
			}
		}
		return fileList;
	}

}
