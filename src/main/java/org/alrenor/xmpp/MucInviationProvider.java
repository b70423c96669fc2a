/*
 * Accepts group-chat invitations automatically: it joins the room, records it locally and asks the
 * server for its details. invitationReceived joins with no history and caches the MultiUserChat in
 * XmppMuc. It then classifies the room as circle-linked (private, named from the circle) or public
 * (info refreshed through XmppMuc), stores it, announces the join and requests room data with
 * retries.
 */
package org.alrenor.xmpp;

import org.alrenor.BxApplication;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MucInviationProvider implements InvitationListener {

	private XmppMuc xmppMuc;
	private XmppManager xmppManager;
	private BxIMManager imManager;
	private String logTag = "MucInviationProvider";

	public MucInviationProvider() {
		this.xmppMuc = XmppMuc.getInstance();
		xmppManager = XmppManager.getInstance(BxApplication
				.getInstance());
		this.imManager = BxIMManager.getInstance();
	}

	@Override
	public void invitationReceived(Connection conn, String room,
			String inviter, String reason, String password, Message message) {
		try {
			MultiUserChat muc = new MultiUserChat(xmppManager.getConnection(), room);
			IMMUCBean roomBean = new IMMUCBean();
			roomBean.setId(StringUtils.parseName(room));
			DiscussionHistory his = new DiscussionHistory();

			// A history limit of 0 characters asks the room to send no past messages on join.
			his.setMaxChars(0);
			// The own bare JID is used as the room nickname.
			muc.join(StringUtils.parseBareAddress(xmppManager.getConnection().getUser()), null, his,
					SmackConfiguration.getPacketReplyTimeout());
			xmppMuc.cacheMuc(StringUtils.parseName(room), muc);
			
			QzMucBean qzMucBean = QzManager.getInstance().getMucById(roomBean.getId());
            if (qzMucBean != null) {
                QZBean qzBean = QzManager.getInstance().getQzById(qzMucBean.getCircleId());
                roomBean.setPublicRoom(false);
                roomBean.setName(qzBean, qzMucBean);
            } else {
                roomBean.setPublicRoom(true);
                xmppMuc.refreshRoomInfo(roomBean, imManager);
            }
			BxApplication.getInstance().getSingletonManager().mucRoomTable.insertRoom(roomBean);

			xmppMuc.notifyMucJoined(muc);
			
			// Makes up to four requests: the first one plus three retries, each retry followed by
			// a 100 ms sleep. If all four fail, the method still returns normally.
			boolean result = xmppMuc.requestSingleRoom(room);
			int tryTimes = 0;
			while(!result){
				if(tryTimes<3){
					result = xmppMuc.requestSingleRoom(room);
					tryTimes++;
					Thread.sleep(100);
				}else{
					break;
				}
			}

		} catch (Exception e) {
			// Any failure, a join timeout included, is logged and skips the remaining steps, so a
			// failed join stores no room row.
			LogUtils4Exception.logException(this.logTag,e);
		}
		
	}
	
}
