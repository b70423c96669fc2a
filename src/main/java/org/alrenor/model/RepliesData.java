/*
 * Carries one reply as public fields; isReplied is an int here.
 */
package org.alrenor.model;

public class RepliesData {

	public String createTime;
	public String fullName;
	public String id;
	public int isReplied;
	public String replyContent;
	public String userAvatar;
	public String userId;
}
