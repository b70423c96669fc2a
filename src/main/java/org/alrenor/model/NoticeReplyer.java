/*
 * Holds one reply to a notice: the replier's name, id and user type, the reply text, and reply and
 * read times as longs. It also picks a drawable avatar from the user type.
 */
package org.alrenor.model;

import org.alrenor.R;

public class NoticeReplyer
{
	private String content;
	
	private String replyTrueName;
	
	private String replyUserId;
	
	private int replyUserType;
	
	/**
	 * Both times are plain longs with no unit enforced here; a time that was never set reads 0.
	 */
	private long replyTime;
	
	private long readTime;
	
	public String getContent()
	{
		return content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	public String getReplyTrueName()
	{
		return replyTrueName;
	}
	
	public void setReplyTrueName(String replyTrueName)
	{
		this.replyTrueName = replyTrueName;
	}
	
	public String getReplyUserId()
	{
		return replyUserId;
	}
	
	public void setReplyUserId(String replyUserId)
	{
		this.replyUserId = replyUserId;
	}
	
	public int getReplyUserType()
	{
		return replyUserType;
	}
	
	public void setReplyUserType(int replyUserType)
	{
		this.replyUserType = replyUserType;
	}
	
	public long getReplyTime()
	{
		return replyTime;
	}
	
	public void setReplyTime(long replyTime)
	{
		this.replyTime = replyTime;
	}
	
	public long getReadTime()
	{
		return readTime;
	}
	
	public void setReadTime(long readTime)
	{
		this.readTime = readTime;
	}
	
	@Override
	public String toString()
	{
		return "NoticeReplyer [content=" + content + ", replyTrueName="
				+ replyTrueName + ", replyUserId=" + replyUserId
				+ ", replyUserType=" + replyUserType + ", replyTime="
				+ replyTime + ", readTime=" + readTime + "]";
	}
	
	/**
	 * Type 0 gives notice_replyer_0 and type 1 gives notice_replyer_1; every other value, such as
	 * 2 or -1, falls through to notice_replyer_3.
	 */
	public int getAvatarResId(){
		return replyUserType == 0 ? R.drawable.notice_replyer_0 : 1 == replyUserType ? R.drawable.notice_replyer_1 : R.drawable.notice_replyer_3; 
	}
}
