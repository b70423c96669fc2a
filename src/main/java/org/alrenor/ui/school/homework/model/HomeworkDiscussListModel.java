/*
 * Serializable bean for one post in a discussion list: its id, Content body, reply and support
 * counts, poster, post time, replies, supporter list and the poster's QzMember record. Apart from
 * getters and setters, isSupportUser scans supportUsers to tell whether a given user has already
 * supported the post.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;
import java.util.List;

import org.alrenor.model.QzMember;

/**
 * 讨论中心列表item<br/>
 */
public class HomeworkDiscussListModel implements Serializable {
	private String id;
	private Content content;
	private String referenceObjectId;
	/**
	 * Both counts are kept as Strings, so callers must parse them before doing arithmetic; they
	 * are not derived from the reply or supportUsers lists.
	 */
	private String replyCount;
	private String supportCount;
	private String postUserId;
	private long postTime;
	private String postUserName;

	
	public String getPostUserName() {
		return postUserName;
	}
	public void setPostUserName(String postUserName) {
		this.postUserName = postUserName;
	}

	private List<Reply> reply;
	private String topReference;
	private List<SupportUser> supportUsers;
	/** 用户信息 */
	private QzMember qzMember;

	public List<SupportUser> getSupportUsers() {
		return supportUsers;
	}

	public void setSupportUsers(List<SupportUser> supportUsers) {
		this.supportUsers = supportUsers;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReferenceObjectId() {
		return referenceObjectId;
	}

	public void setReferenceObjectId(String referenceObjectId) {
		this.referenceObjectId = referenceObjectId;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	public String getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(String replyCount) {
		this.replyCount = replyCount;
	}

	public String getSupportCount() {
		return supportCount;
	}

	public void setSupportCount(String supportCount) {
		this.supportCount = supportCount;
	}

	public String getPostUserId() {
		return postUserId;
	}

	public void setPostUserId(String postUserId) {
		this.postUserId = postUserId;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public List<Reply> getReply() {
		return reply;
	}

	public void setReply(List<Reply> reply) {
		this.reply = reply;
	}

	public String getTopReference() {
		return topReference;
	}

	public void setTopReference(String topReference) {
		this.topReference = topReference;
	}

	public QzMember getQzMember() {
		return qzMember;
	}

	public void setQzMember(QzMember qzMember) {
		this.qzMember = qzMember;
	}

	/**
	 * 判断是否已赞过这条讨论
	 * 
	 * @param userId 用户ID
	 * @return true--赞过，false--没有
	 */
	public boolean isSupportUser(String userId) {
		boolean supportUser = false;
		// A null or empty supporter list returns false at once, before userId is used, so a null
		// userId does no harm here.
		if (supportUsers == null || supportUsers.size() == 0) {
			return supportUser;
		}
		for (SupportUser su : supportUsers) {
			// userId must not be null here, or equals throws. The scan stops at the first match,
			// e.g. supporters "7" and "9" with userId "9" return true on the second item, while
			// "8" falls through to false.
			if (userId.equals(su.getUserId())) {
				return true;
			}
		}
		return supportUser;
	}
}
