package org.alrenor.model.server;

import java.io.Serializable;
import java.util.List;

import org.alrenor.model.FileBean;

/**
 * totalCount, readCount, unReadCount and isReplied are all Strings; no relation between the counts
 * is enforced here.
 */
public class HWFeedbackData implements Serializable {

    /**
     * id
     */
    public String id;

    /**
     * ownerId
     */
    public String ownerId;

    /**
     * totalCount
     */
    public String totalCount;

    /**
     * readCount
     */
    public String readCount;

    /**
     * unReadCount
     */
    public String unReadCount;

    /**
     * isReplied
     */
    public String isReplied;

    /**
     * avatar
     */
    public String avatar;

    /**
     * fullName
     */
    public String fullName;

    /**
     * createTime
     */
    public String createTime;

    /**
     * content
     */
    public String content;

    /**
     * Null unless assigned; check before iterating.
     */
    public List<FileBean> fileList;

}
