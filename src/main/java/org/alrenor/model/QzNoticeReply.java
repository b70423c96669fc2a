/*
 * Read-only reply record that caches its avatar preview URL lazily, can turn itself into JSON for
 * storage, and sorts newest first by replyTime.
 */
package org.alrenor.model;

import java.io.Serializable;

import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.JsonTools;

/**
 * One member's read/reply state for a circle notice, as listed in the notice statistics. The
 * natural order puts the newest reply first.
 */
public class QzNoticeReply implements Serializable, Comparable<QzNoticeReply> {

	private static final long serialVersionUID = 1L;

	private String replierId;

	private String replierName;

	private String replyContent;

	private long replyTime;

	private String avatarUrl;

	/**
	 * Transient, so Java serialization drops it and getAvatarUrlPre rebuilds it on first use.
	 */
	private transient String avatarUrlPre;

	public String getReplierId() {
		return replierId;
	}

	public String getReplierName() {
		return replierName;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public long getReplyTime() {
		return replyTime;
	}

	/**
	 * Preview (thumbnail) URL of the replier's avatar, derived from avatarUrl.
	 */
	public String getAvatarUrlPre() {
		// Computed once and then cached; if toPreUrl returns null, the call is made again next
		// time.
		if (avatarUrlPre == null) {
			avatarUrlPre = BxStringUtil.toPreUrl(avatarUrl);
		}
		return avatarUrlPre;
	}

	/**
	 * The JSON stored in the clsNotice table's reply column.
	 */
	public String toJson() {
		return JsonTools.objToJson(this);
	}

	@Override
	public int compareTo(QzNoticeReply another) {
		if (another == null) {
			return -1;
		}
		if (replyTime == another.replyTime) {
			return 0;
		}
		// A larger replyTime sorts first. Equal times return 0, and a null argument sorts after
		// this reply.
		return replyTime > another.replyTime ? -1 : 1;
	}
}
