/*
 * Holds one work entry: its referrer, the task title and content, the user's own content and
 * remark, subject details, score and praise state. All scalars are strings, isPraise and score
 * included, so callers convert them themselves.
 */
package org.alrenor.model.server;

import java.io.Serializable;
import java.util.List;

import org.alrenor.model.FileBean;

public class HeadData implements Serializable {

    /**
     * id
     */
    public String id;

    /**
     * userId
     */
    public String userId;

    /**
     * referrerId
     */
    public String referrerId;

    /**
     * referrerName
     */
    public String referrerName;

    /**
     * title
     */
    public String title;

    /**
     * content
     */
    public String content;

    /**
     * userContent
     */
    public String userContent;

    /**
     * remark
     */
    public String remark;

    /**
     * fullName
     */
    public String fullName;

    /**
     * standard
     */
    public String standard;

    /**
     * score
     */
    public String score;

    /**
     * avatar
     */
    public String avatar;

    /**
     * userWorkId
     */
    public String userWorkId;

    /**
     * subjectId
     */
    public String subjectId;

    /**
     * subjectName
     */
    public String subjectName;

    /**
     * subjectUrl
     */
    public String subjectUrl;

    /**
     * subjectShortName
     */
    public String subjectShortName;

    /**
     * createTime
     */
    public String createTime;

    /**
     * isPraise
     */
    public String isPraise;

    /**
     * Attachments of the entry itself, and in userFileList those of the user's part; either list
     * may be null.
     */
    public List<FileBean> fileList;

    public List<FileBean> userFileList;

}
