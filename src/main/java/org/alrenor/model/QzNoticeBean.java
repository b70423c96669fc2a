/*
 * Mutable notice record with a setter for every field, so the same bean can be filled from the
 * server, a push or a table row. Identity rests on noticeId alone and sorting rests on releaseTime
 * alone. As a result, two different notices with the same releaseTime compare as 0 but are not
 * equal.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A class notice of a circle, from the class-notice server, the $CLAZZNOTICES$ push or the
 * clsNotice table. Two notices are equal when their noticeId is equal; the natural order puts the
 * newest release first.
 */
public class QzNoticeBean implements Serializable, Comparable<QzNoticeBean> {

	private static final long serialVersionUID = 1L;

	private String circleId;

	private String noticeId;

	private String title;

	private String content;

	private String fileUrl;

	private long releaseTime;

	private String releaseUserId;

	private String releaseUserName;

	/**
	 * Defaults to false, meaning unread, until it is set.
	 */
	private boolean readFlg;

	/**
	 * Null until a reply has been attached with setReply.
	 */
	private QzNoticeReply reply;

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public long getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(long releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getReleaseUserId() {
		return releaseUserId;
	}

	public void setReleaseUserId(String releaseUserId) {
		this.releaseUserId = releaseUserId;
	}

	public String getReleaseUserName() {
		return releaseUserName;
	}

	public void setReleaseUserName(String releaseUserName) {
		this.releaseUserName = releaseUserName;
	}

	public boolean isReadFlg() {
		return readFlg;
	}

	public void setReadFlg(boolean readFlg) {
		this.readFlg = readFlg;
	}

	public QzNoticeReply getReply() {
		return reply;
	}

	public void setReply(QzNoticeReply reply) {
		this.reply = reply;
	}

	@Override
	public int compareTo(QzNoticeBean another) {
		// A null argument makes this notice sort before it, instead of throwing.
		if (another == null) {
			return -1;
		}
		if (releaseTime == another.releaseTime) {
			return 0;
		}
		// The larger time comes first: comparing 2000 with 1000 gives -1, so the notice released
		// at 2000 comes earlier in a sorted list.
		return releaseTime > another.releaseTime ? -1 : 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof QzNoticeBean)) {
			return false;
		}
		String other = ((QzNoticeBean) o).noticeId;
		// Null noticeIds match only each other.
		return noticeId == null ? other == null : noticeId.equals(other);
	}

	@Override
	public int hashCode() {
		// Agrees with equals by hashing noticeId, using 0 for null.
		return noticeId == null ? 0 : noticeId.hashCode();
	}
}
