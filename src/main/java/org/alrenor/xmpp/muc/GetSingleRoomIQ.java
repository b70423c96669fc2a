/*
 * IQ that asks for one room's details. It sends an admin element in the boxiao:x:muc namespace
 * with optType getMembers and the room id in roomJID.
 */
package org.alrenor.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * 获取某个群的详细信息
 */
public class GetSingleRoomIQ extends IQ {
	/**
	 * Set only by the constructor and appended into roomJID exactly as given.
	 */
	private String roomId;

	public GetSingleRoomIQ(String roomId) {
		this.roomId = roomId;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append("admin").append(" xmlns=\"")
				.append("boxiao:x:muc").append("\">");
		sb.append("<").append("optType").append(">");
		sb.append("getMembers");
		sb.append("</").append("optType").append(">");
		sb.append("<").append("roomJID").append(">");
		sb.append(roomId);
		sb.append("</").append("roomJID").append(">");
		sb.append("</").append("admin").append(">");
		return sb.toString();
	}
}
