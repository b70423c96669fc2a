/*
 * IQ that asks the server for the room list. Its child is an admin element in the boxiao:x:muc
 * namespace holding only optType getRooms.
 */
package org.alrenor.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * 取得群列表
 */
public class GetMucRoomsIQ extends IQ {
	@Override
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append("admin").append(" xmlns=\"")
				.append("boxiao:x:muc").append("\">");
		sb.append("<").append("optType").append(">");
		sb.append("getRooms");
		sb.append("</").append("optType").append(">");
		sb.append("</").append("admin").append(">");
		return sb.toString();
	}
}
