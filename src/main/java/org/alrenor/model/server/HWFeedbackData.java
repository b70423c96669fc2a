package org.alrenor.model.server;

import java.io.Serializable;
import java.util.ArrayList;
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

    /**
     * URLs of the attached images (category "image"), in a new list; empty without files.
     */
    public ArrayList<String> getImageAttachment() {
        ArrayList<String> imageList = new ArrayList<String>();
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
     * The attached files that are not images, in a new list; empty without files.
     */
    public ArrayList<FileBean> getOtherAttachment() {
        ArrayList<FileBean> otherList = new ArrayList<FileBean>();
        if (fileList == null || fileList.size() == 0) {
            return otherList;
        }
        for (FileBean fb : fileList) {
            if (!"image".equals(fb.getCategory())) {
                otherList.add(fb);
            }
        }
        return otherList;
    }
}
