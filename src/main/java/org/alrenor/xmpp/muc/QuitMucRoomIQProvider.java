/*
 * Parses the server's answer to a leave request. It reads the room jid and a result flag. Only on
 * a true result does it mark the room as left in the room table. It logs what it read and returns
 * null.
 */
package org.alrenor.xmpp.muc;

import org.alrenor.BxApplication;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * @class: QuitMucRoomIQProvider.java
 * @description: 收到的退出群
 */
public class QuitMucRoomIQProvider implements IQProvider {

	private String logTag = "QuitMucRoomIQProvider";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		IMMUCBean room = null;
		boolean result = false;
		try {
			IMMucRoomTable mIMMucRoomTable = BxApplication.getInstance()
					.getSingletonManager().mucRoomTable;
			int eventType = parser.getEventType();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("roomJID".equals(parser.getName())) {
						final String jid = StringUtils
								.parseName(parser.nextText());
						room = new IMMUCBean(jid);
					} else if ("result".equals(parser.getName())) {
						// The result text is compared with true, ignoring case. Any other text
						// counts as failure.
						result = parser.nextText().equalsIgnoreCase("true");
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if ("quitroom".equals(parser.getName())) {
						// The table is updated only when the result was true and a roomJID was
						// seen before the quitroom element closed.
						if (result && room != null) {
							mIMMucRoomTable.leaveRoom(room);
						}
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (Exception ex) {
			LogUtils4Exception.logException(logTag, ex);
		}finally{
			if(null != room){
				LogUtils.verbose(logTag, "room="+room.toString());
			}
			LogUtils.verbose(logTag, "result="+result);
		}
		return null;
	}

}
