/*
 * Holds one notice as a serializable bean whose counts, flags and times are all kept as strings,
 * plus a list of FileBean entries. getImageAttachment and getOtherAttachment split that one list
 * by category. Entries whose category is exactly "image" give their URL to the first, and every
 * other entry, including one with a null category, goes whole to the second. Neither method
 * changes fileList, and each call builds a fresh list.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeBean2 implements Serializable{
    public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public List<FileBean> getFileList() {
        return fileList;
    }
	/**
	 * Returns the URLs of image entries in list order; a null or empty fileList gives an empty
	 * list, never null. For example, entries with categories "image", "doc" and null yield one
	 * URL.
	 */
	public ArrayList<String> getImageAttachment(){
		ArrayList<String> images = new ArrayList<String>();
		if(fileList == null || fileList.size() == 0){
			return images;
		}else{
			for(FileBean f : fileList){
				// The constant is the receiver of equals, so a null category is passed over
				// instead of throwing, and the match is case-sensitive, so "Image" does not count
				// as an image.
				if("image".equals(f.getCategory())){
					images.add(f.getUrl());
				}
			}
			return images;
		}
	}
	/**
	 * Returns the non-image FileBean objects themselves, the complement of getImageAttachment;
	 * with the example above it holds the "doc" entry and the null-category entry.
	 */
	public ArrayList<FileBean> getOtherAttachment(){
		ArrayList<FileBean> otherFiles = new ArrayList<FileBean>();
		if(fileList == null || fileList.size() == 0){
			return otherFiles;
		}else{
			for(FileBean f : fileList){
				if(!"image".equals(f.getCategory())){
					otherFiles.add(f);
				}
			}
			return otherFiles;
		}
	}
	public void setFileList(List<FileBean> fileList) {
        this.fileList = fileList;
    }
    public String getReplyCount() {
        return replyCount;
    }
    public void setReplyCount(String replyCount) {
        this.replyCount = replyCount;
    }
    public String getReadCount() {
        return readCount;
    }
    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }
    public String getUnReadCount() {
        return unReadCount;
    }
    public void setUnReadCount(String unReadCount) {
        this.unReadCount = unReadCount;
    }
    public String getAttachment() {
        return attachment;
    }
    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
    public String getNeedReplyStu() {
        return needReplyStu;
    }
    public void setNeedReplyStu(String needReplyStu) {
        this.needReplyStu = needReplyStu;
    }
    public String getUnReplyCount() {
        return unReplyCount;
    }
    public void setUnReplyCount(String unReplyCount) {
        this.unReplyCount = unReplyCount;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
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
    public String getIsReplied() {
        return isReplied;
    }
    public void setIsReplied(String isReplied) {
        this.isReplied = isReplied;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getNeedReplyPar() {
        return needReplyPar;
    }
    public void setNeedReplyPar(String needReplyPar) {
        this.needReplyPar = needReplyPar;
    }
    public String getFullName() {
        return fullName;
    }
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
    public String getIsRead() {
        return isRead;
    }
    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    /**
     * The fields are package-private, so code in org.alrenor.model can read and write them without
     * going through the accessors.
     */
    String createTime;
    List<FileBean> fileList;
    String replyCount;
    String readCount;
    String unReadCount;
    String attachment;
    String needReplyStu;
    String unReplyCount;
    String content;
    String id;
    String title;
    String isReplied;
    String userId;
    String needReplyPar;
    String fullName;
    String isRead;

}
