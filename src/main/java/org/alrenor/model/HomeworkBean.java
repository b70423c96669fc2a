/*
 * Holds one homework entry as a serializable bean. It carries the entry's text, counts of reads,
 * submissions, evaluations and publications, one person's work record with score and flags, and a
 * list of attached files. Beyond plain accessors, two things are derived. getSubjectUrl turns the
 * stored base into an image path. getImageAttachment and getOtherAttachment split fileList by
 * category into image URLs and the remaining file beans, without changing fileList.
 */
package org.alrenor.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Java serialization writes every field, including fileList and each FileBean in it. Those element
 * objects must also be serializable, or writing fails with NotSerializableException.
 */
public class HomeworkBean implements Serializable {
    private String id;
    private String title;
    private String content;
    private String submitRequired;
    private int readNum;
    private int evaluatedNum;
    private String subjectId;

    private String userId;
    private String standardType;
    private String subjectUrl;
    private String isEvaluated;
    private String fullName;
    /**
     * Both attachment helpers below read this list. It may be null, and they treat null the same
     * as empty.
     */
    private List<FileBean> fileList;
    private String standard;
    private String score;
    private String isExcellent;
    private String createTime;
    private String userWorkId;
    private int submitNum;
    private String avatar;
    private int publishedNum;
    private String isSubmit;
    private String standardValues;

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

    public String getUserWorkId() {
        return userWorkId;
    }

    public void setUserWorkId(String userWorkId) {
        this.userWorkId = userWorkId;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getIsExcellent() {
        return isExcellent;
    }

    public void setIsExcellent(String isExcellent) {
        this.isExcellent = isExcellent;
    }

    public int getSubmitNum() {
        return submitNum;
    }

    public void setSubmitNum(int submitNum) {
        this.submitNum = submitNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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
     * TextUtils.isEmpty is true for both null and a zero-length string, so either gives an empty
     * result instead of a bare suffix. Otherwise a stored base of abc comes back as
     * abc.subject_52.png. The setter stores the base without the suffix, so passing this result
     * back in would add the suffix twice.
     */
    public String getSubjectUrl() {
        return TextUtils.isEmpty(subjectUrl) ? "" : subjectUrl + ".subject_52.png";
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

    public String getIsSubmit() {
        return isSubmit;
    }

    public void setIsSubmit(String isSubmit) {
        this.isSubmit = isSubmit;
    }

    public String getStandardValues() {
        return standardValues;
    }

    public void setStandardValues(String standardValues) {
        this.standardValues = standardValues;
    }

    /**
     * Returns a fresh list with the URL of each attachment whose category is exactly image, in
     * fileList order. The match is case-sensitive. An entry with a null category is not an image,
     * because the literal is the receiver of equals.
     */
    public ArrayList<String> getImageAttachment() {
        ArrayList<String> imageList = new ArrayList<String>();
        // A null or empty fileList yields an empty list rather than null, so callers can iterate
        // without a check.
        if (fileList == null || fileList.size() == 0) {
            return imageList;
        }

        for (FileBean att : fileList) {
            if ("image".equals(att.getCategory())) {
                imageList.add(att.getUrl());
            }
        }
        return imageList;
    }

    /**
     * This is the complement of getImageAttachment. Every entry whose category is not exactly
     * image, a null category included, is returned as the same FileBean object. Together the two
     * methods cover each entry of fileList exactly once.
     */
    public ArrayList<FileBean> getOtherAttachment() {
        // The local list shadows the field, which is why the field is read through this below.
        ArrayList<FileBean> fileList = new ArrayList<FileBean>();
        if (this.fileList == null || this.fileList.size() == 0) {
            return fileList;
        }

        for (FileBean fb : this.fileList) {
            if (!"image".equals(fb.getCategory())) {
                fileList.add(fb);
            }
        }
        return fileList;
    }

}
