/*
 * Handles IQ results from chat rooms and takes the room name from the identity element whose
 * category is conference. A name that is found is written to the room table on a background task.
 * It is also passed at once to every registered GetMucNameListener, so listeners may hear of it
 * before the database write finishes. The class is one shared instance, and onClose empties its
 * listener list.
 */
package org.alrenor.xmpp.iq;

import org.alrenor.Constants;
import android.text.TextUtils;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.im.listener.GetMucNameListener;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class BxConferenceInfoPacketListener implements OnCloseListener, PacketListener {
	private static BxConferenceInfoPacketListener instance = new BxConferenceInfoPacketListener();
	
	/**
	 * Copy-on-write list, so notifyRoomName iterates a snapshot and listeners can add or remove
	 * themselves during a callback without a ConcurrentModificationException.
	 */
	private List<GetMucNameListener> listeners = new CopyOnWriteArrayList<GetMucNameListener>();
	private BxConferenceInfoPacketListener() {
	}
	
	public static BxConferenceInfoPacketListener getInstance() {
		return instance;
	}
	
	public void addListener(GetMucNameListener listener){
		// Duplicate registrations are ignored, so each listener is called once per name.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeListener(GetMucNameListener listener){
		listeners.remove(listener);
	}
	
	public void notifyRoomName(String roomId, String roomName){
		for(GetMucNameListener listener:listeners){
			listener.onMucNameGot(roomId, roomName);
		}
	}
	
	@Override
	public void processPacket(Packet paramPacket) {
		if (!(paramPacket instanceof IQ))
			return;
		IQ iq = (IQ) paramPacket;
		try{
			if (!IQ.Type.RESULT.equals(iq.getType())) {
				LogUtils.verbose(getClass().getName(), " unexpected iq type ");
				return;
			}
			if (TextUtils.isEmpty(iq.getChildElementXML())) {
				LogUtils.debug(getClass().getName(), "iq.getChildElementXML() = null,return");
				return;
			}

			String from = iq.getFrom();
			LogUtils.verbose(getClass().getName(), " from conference:" + from);
			// The full sender string must end with "@" plus the MUC domain, so a sender carrying a
			// resource after the domain is dropped here.
			if (TextUtils.isEmpty(from) || !from.endsWith("@" + Constants.IM.mucDomain)) {
				LogUtils.verbose(getClass().getName(), " this iq does not come from conference ,return");
				return;
			}
			boolean gotConferenceName = false;
			XmlPullParser parse = Xml.newPullParser();
			parse.setInput(new StringReader(iq.getChildElementXML()));
			boolean done = false;
			String name = null;
			// The loop ends at the first identity or query end tag. A name is taken only from an
			// identity whose category attribute is exactly "conference".
			while (!done) {
				int type = parse.next();
				switch (type) {
				case XmlPullParser.START_TAG:
					if (parse.getName().equals("identity")){
						String category = parse.getAttributeValue("", "category");
						if("conference".equals(category)){
							name = parse.getAttributeValue("", "name");
							LogUtils.verbose(getClass().getName(), "conference name:" + name);
							gotConferenceName = true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parse.getName().equals("identity")) {
						done = true;
					}
					if (parse.getName().equals("query")) {
						done = true;
					}
					break;
				default:
					break;
				}

			}
			if(gotConferenceName && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(from)){
				final BxApplication bxApp = BxApplication.getInstance();
				// The room id is the local part of the sender; for example, "room1@" plus the MUC
				// domain gives "room1".
				final String roomId = StringUtils.parseName(from);
				final String roomName = name;
				bxApp.runOnBackground(new Runnable() {
					@Override
					public void run() {
						IMMucRoomTable mIMMucRoomTable = bxApp.getSingletonManager().mucRoomTable;
						mIMMucRoomTable.setRoomName(roomId, roomName);
					}
				});
				notifyRoomName(roomId, roomName);
			}
		}catch(Throwable e){
			LogUtils4Exception.logException(getClass().getName(), e);
		}
	}

	@Override
	public void onClose() {
		listeners.clear();
	}

}
