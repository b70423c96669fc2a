/*
 * Rebuilds the local friend table from a roster IQ. It collects the local part of every item jid
 * whose subscription is "both", loads friend beans for them with up to two attempts, sorts them,
 * and replaces the table contents with the result. A parse error is logged, but any jids already
 * collected still go on to the load step.
 */
package org.alrenor.xmpp.iq;

import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.database.IMFriendTable;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class BxRosterIQPacketListener implements PacketListener {

	private String logTag = BxRosterIQPacketListener.class.getSimpleName();;
	
	@Override
	public void processPacket(Packet paramPacket) {
		if(paramPacket instanceof IQ){
			LogUtils.debug(logTag,paramPacket.toXML());
			IQ iq = (IQ) paramPacket;
			List<String> jids = null;
			List<IMFriendBean> friendsFetched = null;
			try {
				if (TextUtils.isEmpty(iq.getChildElementXML())) {
					LogUtils.debug(getClass().getName(), "iq.getChildElementXML() = null,return");
					return;
				}
				
				XmlPullParser parse = Xml.newPullParser();
				parse.setInput(new StringReader(iq.getChildElementXML()));
				int type = parse.getEventType();
				jids = new ArrayList<String>();
				boolean done = false;
				// Parsing starts from the current event and advances only while not done, ending
				// at the query end tag.
				while (!done) {
					switch (type) {
					case XmlPullParser.START_TAG:
						if ("item".equals(parse.getName())){
							if ("item".equals(parse.getName())) {
								String subscription = parse.getAttributeValue("", "subscription");
								String jid = parse.getAttributeValue("", "jid");
								jid = StringUtils.parseName(jid);
								if ("both".equals(subscription)) {
									jids.add(jid);
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if ("query".equals(parse.getName())) {
							done = true;
						}
						break;
					default:
						break;
					}
					if (!done) {
						type = parse.next();
					}
				}
			} catch (Throwable e) {
				LogUtils4Exception.logException(logTag,e);
			}
			// An empty jid list skips loading, so friendsFetched stays null and the table is left
			// unchanged.
			if (jids != null && !jids.isEmpty()) {
				// 最多尝试两次
				int tryTimes = 0;
				do {
					friendsFetched = IMFriendInfoTransfer.getInstance().loadFriendBeans(BxApplication.getInstance().getBaseContext(), jids);
					// A null result counts as a failed attempt; after two failures the table is
					// not touched.
					if (friendsFetched != null) {
						Collections.sort(friendsFetched);
						break;
					}
					tryTimes++;
				} while (tryTimes < 2);
			}
			if(friendsFetched != null){
            	try {
            	    IMFriendTable mIMFriendTable = BxApplication.getInstance().getSingletonManager().friendTable;
					// Clearing before adding makes the table hold exactly the fetched list; an
					// exception in either call is only logged.
					mIMFriendTable.clear();
					mIMFriendTable.addFriends(friendsFetched);
            	} catch (Throwable e) {
					LogUtils4Exception.logException(logTag,e);
		    	}
			}
		}
	}
}
