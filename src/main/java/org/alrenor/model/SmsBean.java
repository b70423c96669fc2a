/*
 * Summarises one message session with sender details, last content, send time, flags and unread
 * count; equality rests on sessionId alone.
 */
package org.alrenor.model;

import java.io.Serializable;

import org.alrenor.utils.BxStringUtil;

public class SmsBean implements Serializable {
	
	
	public String sessionId;
	public String avatarUrl;
	public String avatarUrlPre;
	public String name;
	public String content;
	public long sendDate;
	public String msgId;
	public boolean viewFlag;
	public boolean sendByMe;
	public boolean sent;
	public int unReadCnt;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SmsBean)) {
			return false;
		}
		SmsBean other = (SmsBean) o;
		// A bean with a null sessionId equals only itself, which matches the identity hash used
		// below.
		return sessionId != null && sessionId.equals(other.sessionId);
	}

	@Override
	public int hashCode() {
		return sessionId != null ? sessionId.hashCode() : super.hashCode();
	}
	
	@Override
	public String toString() {
		return "SmsBean [sessionId=" + sessionId + ", avatarUrl=" + avatarUrl
				+ ", name=" + name + ", msgId=" + msgId
				+ ", content=" + content + ", sendDate=" + sendDate
				+ ", viewFlag=" + viewFlag + ", sendByMe=" + sendByMe
				+ ", sent=" + sent + ", unReadCnt=" + unReadCnt + "]";
	}
	
	/**
	 * Derives the preview URL from avatarUrl on the first call and keeps it. A later avatarUrl
	 * change is not picked up, while a null result is computed again on the next call.
	 */
	public String getAvatarUrlPre() {
		if (avatarUrlPre == null) {
			avatarUrlPre = BxStringUtil.toPreUrl(avatarUrl);
		}
		return avatarUrlPre;
	}
}
