/*
 * Contact model built on BaseUser. It adds a contact kind, an optional request message and two
 * subscription states; the kind and the result drive the yes/no checks such as isFriend and
 * hasAcceptRequest. Identity rests only on userId, so two beans for the same user are equal and
 * hash alike whatever their name or state.
 */
package org.alrenor.ui.im.model;

import java.io.Serializable;

import org.alrenor.model.BaseUser;

public class IMFriendBean extends BaseUser implements Serializable{
	public static enum Type {
		NEWFRIEND, MUC, FRIEND,TMP;
	}

	/**
	 * 验证沟通后
	 */
	public static enum Subscription {
		from("请求添加你为好友");

		Subscription(String name) {
			this.name = name;
		}

		String name;

		public String getName() {
			return name;
		}

	}

	/**
	 * 验证沟通后 对方状态
	 */
	public static enum SubscriptionResult {
		yes("已添加"), no("操作");

		SubscriptionResult(String name) {
			this.name = name;
		}

		String name;

		public String getName() {
			return name;
		}

	}

	private String requestMsg;

	/**
	 * A new bean starts as a FRIEND with subscription from and result no, until the setters change
	 * it.
	 */
	private Type type=Type.FRIEND;
	private Subscription subscription=Subscription.from;
	private SubscriptionResult subscriptionResult=SubscriptionResult.no;
	
	public IMFriendBean() {
	
	}
	public IMFriendBean(String id) {
		setUserId(id);
	}
	public IMFriendBean(BaseUser bu) {
		copyFromBaseUser(bu);
	}
	
	public String getRequestMsg() {
		return requestMsg;
	}

	public void setRequestMsg(String requestMsg) {
		this.requestMsg = requestMsg;
	}

	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public String getAvatarUrl() {
		return avatarUrl;
	}

	@Override
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getShowName(){
		// Falls back to the user ID when no name is set, e.g. name null and userId "u1" gives
		// "u1".
		return name!=null?name:userId;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public Subscription getSubscription() {
		return subscription;
	}
	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}
	public SubscriptionResult getSubscriptionResult() {
		return subscriptionResult;
	}
	public void setSubscriptionResult(SubscriptionResult subscriptionResult) {
		this.subscriptionResult = subscriptionResult;
	}
	/**
	 * Maps a stored ordinal back to the enum: 0 gives yes and 1 gives no. Any other value, e.g. 2
	 * or -1, throws an index exception, which is caught and yields no.
	 */
	public void setSubscriptionResult(int ordinal){
		try {
			this.subscriptionResult=SubscriptionResult.values()[ordinal];
		} catch (Exception e) {
			this.subscriptionResult=SubscriptionResult.no;
		}
	}
	public boolean hasAcceptRequest(){
		return SubscriptionResult.yes.equals(subscriptionResult);
	}
	public boolean isFriend(){
		return Type.FRIEND.equals(this.type);
	}
	public boolean isTmpFriend(){
		return Type.TMP.equals(this.type);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance of a subclass is never equal to a plain
		// IMFriendBean, even when both have the same userId.
		if (getClass() != obj.getClass())
			return false;
		IMFriendBean other = (IMFriendBean) obj;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

}
