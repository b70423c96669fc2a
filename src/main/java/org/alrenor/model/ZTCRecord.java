/*
 * Carries one question-and-answer record in public fields: both parties' ids, names, dates and
 * avatars, plus the subject and a send-to target. Preview avatar URLs are derived from the full
 * URLs on first request and then kept.
 */
package org.alrenor.model;

import java.io.Serializable;

import org.alrenor.utils.BxStringUtil;

/*
 * 作业点评
 * 
 */
public class ZTCRecord implements Serializable {

    /**
     * 记录ID
     */
    public String id;
    /**
     * 出题人ID
     */
    public String publisher;
    /**
     * 回答人ID
     */
    public String replier;

    /**
     * 题目
     */
    public String question;
    /**
     * 答案
     */
    public String answer;
    /**
     * 提问时间
     */
    public long publishDate;
    /**
     * 回复时间
     */
    public long replyDate;
    /**
     * 是否已评论
     */
    public boolean state;
    /**
     * 提问名称
     */
    public String publisherName;

    /**
     * 提问头像
     */
    public String publisherAvatarUrl;
    /**
     * 提问头像
     */
    public String publisherAvatarUrlPre;
    /**
     * 回答名称
     */
    public String replierName;
    /**
     * 回答头像
     */
    public String replierAvatarUrl;
    /**
     * 回答头像
     */
    public String replierAvatarUrlPre;

    /**
     * Editable only while state is false; once it turns true, the record is no longer editable.
     */
    public boolean isEditable() {
        return !state;
    }

    public String sendToSn;

    public String sendTolabel;

    public boolean sendToFlag;

    /**
     * 科目
     */
    public String subject;

    public String getPublisherAvatarUrlPre() {

        // The cached preview is not rebuilt when publisherAvatarUrl changes later; set this field
        // back to null to force a rebuild.
        if (publisherAvatarUrlPre == null) {
            publisherAvatarUrlPre = BxStringUtil.toPreUrl(publisherAvatarUrl);
        }

        return publisherAvatarUrlPre;
    }

    public String getReplierAvatarUrlPre() {

        // Same lazy caching as the publisher preview, built from replierAvatarUrl.
        if (replierAvatarUrlPre == null) {
            replierAvatarUrlPre = BxStringUtil.toPreUrl(replierAvatarUrl);
        }

        return replierAvatarUrlPre;
    }
}
