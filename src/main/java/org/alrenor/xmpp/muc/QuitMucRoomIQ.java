/*
 * IQ that asks to leave a room. It sends an admin element in the boxiao:x:muc namespace with
 * optType quitRoom and the room jid in roomJID.
 */
package org.alrenor.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * @class: QuitMucRoomIQ.java
 * @description: 退出指定的群
 */
public class QuitMucRoomIQ extends IQ {
	/**
	 * Set through setRoomJid before the IQ is sent. If it is never set, StringBuffer appends the
	 * text null inside roomJID.
	 */
	private String roomJid;

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append("admin").append(" xmlns=\"")
				.append("boxiao:x:muc").append("\">");
		sb.append("<").append("optType").append(">");
		sb.append("quitRoom");
		sb.append("</").append("optType").append(">");
		sb.append("<").append("roomJID").append(">");
		sb.append(roomJid);
		sb.append("</").append("roomJID").append(">");
		sb.append("</").append("admin").append(">");
		return sb.toString();
	}
}
