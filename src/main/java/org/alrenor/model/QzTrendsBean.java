/*
 * Read-only feed entry with helpers for the screen. getUrlList gathers the attachment URLs into a
 * fresh list, getThumbnailUrlList reuses it for the grid, and isSupport scans the praise list for
 * one user. fileIds and fileList both describe attachments, but only fileList feeds the URL
 * helpers.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.alrenor.model.server.CommentData;
import org.alrenor.model.server.PraiseData;

/**
 * One entry of a class's trends (timeline) feed. feedType tells what it comes from: NEWSFEEDS (a
 * post of a member) or the NOTICEFEEDS, HOMEWORKFEEDS, HOMEWORKEXFEEDS, COURSEFEEDS and FEEDBACK
 * entries, whose id is the id of the notice, homework... they stand for. isTop "1" means pinned.
 * fileIds holds the ids of the attached files, fileList the files themselves.
 */
public class QzTrendsBean implements Serializable {

	private String id;

	private String userId;

	private String fullName;

	private String userAvatar;

	private String title;

	private String content;

	private String createTime;

	private String feedType;

	/**
	 * A text flag; compare it with "1".
	 */
	private String isTop;

	private String fileIds;

	private List<FileBean> fileList;

	private List<CommentData> commentList;

	private List<PraiseData> praiseList;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getFeedType() {
		return feedType;
	}

	public String getIsTop() {
		return isTop;
	}

	public String getFileIds() {
		return fileIds;
	}

	public List<FileBean> getFileList() {
		return fileList;
	}

	public List<CommentData> getCommentList() {
		return commentList;
	}

	public List<PraiseData> getPraiseList() {
		return praiseList;
	}

	/**
	 * URLs of the attached files, in list order, for the gallery. Never null.
	 */
	public ArrayList<String> getUrlList() {
		// A new list is made on each call, so callers may change it without touching fileList.
		ArrayList<String> urls = new ArrayList<String>();
		if (fileList != null) {
			for (FileBean f : fileList) {
				// A null URL in a FileBean is added as null, which keeps positions aligned with
				// fileList.
				urls.add(f.getUrl());
			}
		}
		return urls;
	}

	/**
	 * URLs shown in the image grid of the feed: the file URLs themselves. Never null.
	 */
	public ArrayList<String> getThumbnailUrlList() {
		return getUrlList();
	}

	/**
	 * True when the given user is among those who praised this feed.
	 */
	public boolean isSupport(String userId) {
		// No praise list or no user means not praised.
		if (praiseList == null || userId == null) {
			return false;
		}
		for (PraiseData p : praiseList) {
			// Matches on user id only, through PraiseData's userId field. The call uses the given
			// id's equals, so a null userId inside the list does not throw.
			if (userId.equals(p.userId)) {
				return true;
			}
		}
		return false;
	}
}
