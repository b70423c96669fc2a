/*
 * Holds one work record from the server: its owner and referrer, attached files, subject details,
 * counts and score. Every scalar is kept as text, counts, score and creation time included, so
 * callers parse numbers themselves.
 */
package org.alrenor.model.server;

import java.io.Serializable;
import java.util.List;

import org.alrenor.model.FileBean;

public class ExcellentData implements Serializable {

    public String id;
    public String userId;
    public String referrerId;
    public String referrerName;
    public String referrerAvatar;
    /**
     * May be null; nothing here separates images from other files.
     */
    public List<FileBean> fileList;

    /**
     * 科目ID
     */
    public String subjectId;

    /**
     * 科目图像URL
     */
    public String subjectUrl;

    /**
     * 科目名称
     */
    public String subjectName;

    public String standard;
    /**
     * fullName
     */
    public String fullName;

    /**
     * commentCount
     */
    public String commentCount;

    /**
     * 点赞数
     */
    public String praiseCount;

    /**
     * title
     */
    public String title;

    /**
     * content
     */
    public String content;

    /**
     * reason
     */
    public String reason;

    /**
     * userWorkId
     */
    public String userWorkId;

    /**
     * createTime
     */
    public String createTime;

    /**
     * score
     */
    public String score;

}
