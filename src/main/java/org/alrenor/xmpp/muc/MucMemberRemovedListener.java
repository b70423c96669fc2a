package org.alrenor.xmpp.muc;

/**
 * 群成员事件处理
 */
public interface MucMemberRemovedListener {
	/**
	 * The whole room is gone, not just one member.
	 */
	void onRoomDismissed(String roomId);

	void onMemberKicked(String roomId, String memberId);

	void onMemberLeft(String roomId, String memberId);
}
