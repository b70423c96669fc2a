/*
 * Entry in the conversation list, identified by its session rather than by message ID: equality
 * and hashing use sessionId. relatedMsg links the entry to a concrete message.
 */
package org.alrenor.ui.im.model;

public class IMRecentMessage extends IMMessage {
	public IMMessage relatedMsg;

	@Override
	public boolean equals(Object o) {
		IMRecentMessage other = o instanceof IMRecentMessage ? (IMRecentMessage) o : null;
		if (other != null) {
			return other.sessionId.equals(this.sessionId);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		if (this.sessionId != null) {
			return sessionId.hashCode();
		}
		return super.hashCode();
	}

	public IMMessage getRelatedMsg() {
		return relatedMsg;
	}

	public void setRelatedMsg(IMMessage relatedMsg) {
		this.relatedMsg = relatedMsg;
	}

	public boolean equalsObservedMsg(IMMessage msg){
		// Matches on the local database id, not on openFireMsgId, and is false when no related
		// message is set.
		return this.relatedMsg!=null && msg.id==relatedMsg.id;
	}

}
