/*
 * Manages multi-user chat rooms on the current connection. It joins and rejoins rooms with history
 * since the last stored message, caches joined MultiUserChat objects by room id, and creates,
 * configures, destroys and leaves rooms. It also sends custom IQs to request room lists, single
 * rooms and quits. State shared across calls: the connection set through
 * registerConnectionListener, the room list from setRooms, and the joinedRooms cache. quitRoom,
 * transferOwnershipAndQuit and destroyRoom act only on rooms already in that cache. Join results
 * go to the room table and to the registered MucStatusListeners.
 */
package org.alrenor.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.R;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.Tip.TipType;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.IMMsgUtils.MucHelperMsgType;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.alrenor.xmpp.muc.GetMucRoomsIQ;
import org.alrenor.xmpp.muc.GetSingleRoomIQ;
import org.alrenor.xmpp.muc.QuitMucRoomIQ;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class XmppMuc implements OnCloseListener, OnLowMemoryListener {
	private final String tag = "XmppMuc";
	private IMMucMessageTable messageTable;
	private XMPPConnection connection;
	private static XmppMuc instance;
	private List<MucStatusListener> statusListeners;
	private IMMucRoomTable roomTable;
	private List<IMMUCBean> rooms;

	private XmppMuc() {
		// A copy-on-write list lets listeners be added or removed from other threads while a
		// notification loop is running.
		this.statusListeners = new CopyOnWriteArrayList<MucStatusListener>();
		BxApplication bxApp = BxApplication.getInstance();
		roomTable = bxApp.getSingletonManager().mucRoomTable;
		// joinedRooms is declared further down but must be created here, before any join or cache
		// call.
		joinedRooms = new HashMap<String, MultiUserChat>();
		messageTable = bxApp.getSingletonManager().mucMessageTable;
		bxApp.addListener(this);
	}

	public void addStatusListener(MucStatusListener listener) {
		// A listener already registered is not added a second time, so it receives each
		// notification once.
		if (!this.statusListeners.contains(listener)) {
			this.statusListeners.add(listener);
		}
	}

	public void removeStatusListener(MucStatusListener listener) {
		this.statusListeners.remove(listener);
	}

	public void notifyMucJoined(MultiUserChat muc) {
		// Iterates over a snapshot, so listeners that add or remove themselves during a callback
		// do not change this round.
		List<MucStatusListener> tmp = new ArrayList<MucStatusListener>();
		tmp.addAll(this.statusListeners);
		Iterator<MucStatusListener> it = tmp.iterator();
		while (it.hasNext()) {
			MucStatusListener lis = it.next();
			lis.onMucStatusChanged(muc);
		}
	}

	public void setRooms(List<IMMUCBean> mucRooms) {
		rooms = null;
		// Keeps a reference to the caller's list. onClose and onLowMemory later clear it in place,
		// which empties the caller's list too.
		this.rooms = mucRooms;
	}

	/**
	 * 重新加入所有群
	 */
	public void rejoinRooms() {
		if (this.rooms != null) {
			// Voice rooms are deleted from the table first. Every room that joins successfully is
			// then inserted again below.
			roomTable.deleteVoiceRooms();
	        BxIMManager mBxIMManager = BxIMManager.getInstance();
			Iterator<IMMUCBean> iterator = this.rooms.iterator();
			while (iterator.hasNext()) {
				IMMUCBean roomBean = iterator.next();
				boolean unExist = false;
				StringBuilder roomBareJid = new StringBuilder();
				// Room JIDs are built as id@mucDomain. The cache, however, is keyed by the bare
				// id.
				roomBareJid.append(roomBean.getId())
						.append("@" + Constants.IM.mucDomain);
				MultiUserChat muc = new MultiUserChat(this.connection,
						roomBareJid.toString());
				try {
					long lastTime = messageTable.getLastMessageTime(roomBean
							.getId());
					// A room with no stored messages (lastTime 0) joins without a history request.
					// Otherwise the server sends history since the last stored time, shifted by
					// TimeUtils.getTimeZoneOffset().
					if (lastTime > 0) {
						DiscussionHistory his = new DiscussionHistory();
						his.setSince(new Date(TimeUtils.getTimeZoneOffset()
								+ lastTime));
						// The nickname is our own bare JID, and the wait is Smack's packet reply
						// timeout.
						muc.join(StringUtils.parseBareAddress(this.connection
								.getUser()), null, his,
								SmackConfiguration.getPacketReplyTimeout());
					} else {
						muc.join(StringUtils.parseBareAddress(this.connection
								.getUser()), null, null,
								SmackConfiguration.getPacketReplyTimeout());
					}
					this.cacheMuc(roomBean.getId(), muc);

	                if (roomBean.isPublicRoom()) {
	                    refreshRoomInfo(roomBean, mBxIMManager);
	                    // Only the first owner returned is recorded. An empty list, which is also
	                    // what a failed lookup gives, leaves the owner id unchanged.
	                    List<String> owners = fetchOwnerIds(muc);
	                    if (!owners.isEmpty()) {
	                        roomBean.setOwnerId(owners.get(0));
	                    }
	                }

				} catch (Exception e) {
					LogUtils4Exception.logException(this.tag, e);
					String msg = e.getMessage(); // registration-required(407)
					// Only a registration-required(407) error is treated as the room no longer
					// existing for us. Any other failure still falls through to insert and notify.
					if (null != msg && msg.contains("registration-required(407)")) {
						LogUtils.debug(this.tag, "删除群:" + roomBean.toString());
						unExist = true;
						roomTable.leaveRoom(roomBean);
					}
				}
				if (!unExist) {
					roomTable.insertRoom(roomBean);
					this.notifyMucJoined(muc);
				}
			}
		}
	}

	/**
	 * 刷新所有群
	 */
	public void refreshRooms() {
		this.requestRoomList();
	}

	public static XmppMuc getInstance() {
		if (instance == null) {
			instance = new XmppMuc();
		}
		return instance;
	}
	
	private Map<String, MultiUserChat> joinedRooms;

	public MultiUserChat getOrJoinMuc(String roomJid) {
        BxIMManager mBxIMManager = BxIMManager.getInstance();
		IMMUCBean mucBean = mBxIMManager.getMucBean(roomJid);
		// A room known to BxIMManager that is not a voice room returns null without joining.
		// Unknown rooms and voice rooms go on.
		if (mucBean != null && !mucBean.isVoice()) {
			return null;
		}
		MultiUserChat muc = null;
		// A cached room is reused only while isJoined() is true. Otherwise it is joined again and
		// the cache entry is overwritten.
		if (this.joinedRooms.containsKey(roomJid)
				&& this.joinedRooms.get(roomJid).isJoined()) {
			muc = this.joinedRooms.get(roomJid);
		} else
			try {
				StringBuilder roomBareJid = new StringBuilder();
				// The roomJid parameter is used as the local part; the domain is appended here.
				roomBareJid.append(roomJid).append("@" + Constants.IM.mucDomain);
				muc = new MultiUserChat(this.connection, roomBareJid.toString());

				long lastTime = messageTable.getLastMessageTime(roomJid);
				if (lastTime > 0) {
					DiscussionHistory his = new DiscussionHistory();
					his.setSince(new Date(TimeUtils.getTimeZoneOffset()
							+ lastTime));
					muc.join(StringUtils.parseBareAddress(this.connection
							.getUser()), null, his,
							SmackConfiguration.getPacketReplyTimeout());
				} else {
					muc.join(StringUtils.parseBareAddress(this.connection
							.getUser()), null, null,
							SmackConfiguration.getPacketReplyTimeout());
				}
				this.cacheMuc(roomJid, muc);
			} catch (Exception e) {
				String msg = e.getMessage(); // registration-required(407)
				if (null != msg && msg.contains("registration-required(407)")) {
					LogUtils.debug(tag, "群不存在");
					// mucBean can be null here when the room is unknown to BxIMManager.
					roomTable.leaveRoom(mucBean);
				}
				LogUtils4Exception.logException(this.tag, e);
				// Any failure returns null, so callers must null-check the result.
				muc = null;
			}

		return muc;
	}

	public void cacheMuc(String jid, MultiUserChat muc) {
		this.joinedRooms.put(jid, muc);
	}

	public void removeCachedMuc(String jid) {
		this.joinedRooms.remove(jid);
	}

	public boolean quitRoom(IMMUCBean room) {
		boolean result = false;
		// Acts only on a cached room. An uncached room returns false without sending anything.
		MultiUserChat muc = this.joinedRooms.get(room.getId());
		if (muc != null) {
			try {
				// True only means the quit IQ was sent on a live connection. The server's reply is
				// not awaited.
				result = sendQuitRoomIq(room.getId());
				if (result) {
					Message msg = new Message();
					StringBuilder roomJid = new StringBuilder();
					roomJid.append(room.getId()).append(
							"@" + Constants.IM.mucDomain);
					msg.setTo(roomJid.toString());
					msg.setType(Message.Type.groupchat);
					// The leave notice is built from the memberLeaveMuc string and the current
					// user's name. Our own user id goes in the tip's friend set.
					String txt = String.format(BxApplication.getInstance().getString(R.string.memberLeaveMuc),BxApplication.getInstance().userInfo.getData().getBxc_user().getName());

					Set<String> friends = new HashSet<String>();
					friends.add(StringUtils.parseName(this.connection.getUser()));
					Tip tp = new Tip(txt, friends, TipType.quitMuc,
							room.getName());
					tp.setOwnerId(room.getOwnerId());
					msg.setBody(IMMsgUtils.buildMessageJson(
							MucHelperMsgType.tip, tp).toString());
					// The tip is sent before leave(), while we are still an occupant who can post
					// to the room.
					muc.sendMessage(msg);
					muc.leave();
					this.removeCachedMuc(room.getId());
					result = true;
					LogUtils.debug(tag, "Leave");
				} else {
					LogUtils.debug(tag, "quit room fail");
				}
			} catch (Exception e) {
				result = false;
				LogUtils4Exception.logException(this.tag, e);
			}

		}
		return result;
	}

	public boolean transferOwnershipAndQuit(IMMUCBean room, String newOwner,
			String tipTxt, String myjid) {
		boolean result = false;
		MultiUserChat muc = this.joinedRooms.get(room.getId());
		if (muc != null) {
			try {
				result = sendQuitRoomIq(room.getId());
				if (result) {
					StringBuilder newOwnerJid = new StringBuilder();
					newOwnerJid.append(newOwner).append("@" + Constants.IM.xmppDomain);
					// Ownership is granted before our membership is revoked below. Once revoked,
					// we would no longer hold owner rights to grant it.
					muc.grantOwnership(newOwnerJid.toString());
					Message msg = new Message();
					StringBuilder roomJid = new StringBuilder();
					roomJid.append(room.getId()).append(
							"@" + Constants.IM.mucDomain);
					msg.setTo(roomJid.toString());
					msg.setType(Message.Type.groupchat);
					Tip tp = new Tip(tipTxt, TipType.grantOwner, newOwner,
							room.getName());
					msg.setBody(IMMsgUtils.buildMessageJson(
							MucHelperMsgType.tip, tp).toString());
					muc.sendMessage(msg);
					// Blocks the calling thread for two seconds between the two tips. An interrupt
					// lands in the catch and returns false.
					Thread.sleep(2000);
					// tip
					msg = new Message();
					msg.setTo(roomJid.toString());
					msg.setType(Message.Type.groupchat);
					String txt = String.format(BxApplication.getInstance().getString(R.string.memberLeaveMuc),BxApplication.getInstance().userInfo.getData().getBxc_user().getName());

					Set<String> friends = new HashSet<String>();
					friends.add(myjid);
					// This tip names the new owner and carries our own id in its invite set.
					tp = new Tip(txt, TipType.quitMuc, room.getName());
					tp.setOwnerId(newOwner);
					tp.setInviteFriends(friends);
					msg.setBody(IMMsgUtils.buildMessageJson(
							MucHelperMsgType.tip, tp).toString());
					muc.sendMessage(msg);
					// ban
					StringBuilder myBareJid = new StringBuilder();
					myBareJid.append(myjid).append("@" + Constants.IM.xmppDomain);
					muc.revokeMembership(myBareJid.toString());
					muc.leave();
					this.removeCachedMuc(room.getId());
					LogUtils.debug(tag, "Leave");
				} else {
					LogUtils.debug(tag, "quit room fail");
				}
			} catch (Exception e) {
				LogUtils.debug(tag, "grantOwner error");
				LogUtils4Exception.logException(this.tag, e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * 解散群
	 * 
	 * @param room
	 * @return
	 */
	public boolean destroyRoom(IMMUCBean room) {
		boolean result = false;
		// Destroys only a cached room, passing no reason and the room's own JID as the alternate
		// venue.
		MultiUserChat muc = this.joinedRooms.get(room.getId());
		if (muc != null) {
			try {
				StringBuilder roomJid = new StringBuilder();
				roomJid.append(room.getId()).append("@" + Constants.IM.mucDomain);
				muc.destroy(null, roomJid.toString());
				this.removeCachedMuc(room.getId());
				result = true;
				LogUtils.debug(tag, "Destroy room");
			} catch (Exception e) {
				LogUtils4Exception.logException(this.tag, e);
			}
		}
		return result;
	}

	/**
	 * 踢人
	 * 
	 * @param mucBean
	 * @param muc
	 * @param kickedMember
	 * @return
	 */
	public boolean banMember(IMMUCBean mucBean, MultiUserChat muc,
			IMFriendBean kickedMember) {
		boolean result = false;
		try {
			StringBuilder jid = new StringBuilder();
			jid.append(kickedMember.getUserId()).append("@" + Constants.IM.xmppDomain);
			// Revoking membership sets the member's affiliation to none. The result is true only
			// when this call does not throw.
			muc.revokeMembership(jid.toString());
			result = true;
		} catch (Exception e) {
			LogUtils.debug(tag, "ban user failed...");
			LogUtils4Exception.logException(this.tag, e);
		}
		return result;
	}

	public void registerConnectionListener(XmppManager xmppMgr) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
			@Override
			public void onConnectionChanged(XMPPConnection connection) {
				// Only stores the connection. Rooms are not rejoined here; rejoinRooms must be
				// called separately.
				XmppMuc.this.connection = connection;
				LogUtils.verbose(tag, "New Connection....");
			}
		};
		xmppMgr.addConnectionChangeListener(listener);
	}

	/**
	 * 刷新群名称
	 * 
	 * @param room
	 */
	public void refreshRoomInfo(IMMUCBean room, BxIMManager mBxIMManager) {

		try {
			StringBuilder roomJid = new StringBuilder();
			roomJid.append(room.getId()).append("@" + Constants.IM.mucDomain);
			RoomInfo info = MultiUserChat.getRoomInfo(this.connection,
					roomJid.toString());
			if (info != null) {
				// The name is read from the room description, which createRoom fills with the room
				// name.
				room.setName(info.getDescription());
				mBxIMManager.cacheRoom(room);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(this.tag, e);
		}
	}

	/**
	 * 邀请人加群
	 * 
	 * @param muc
	 * @param members
	 */
	public void inviteMembers(MultiUserChat muc, Set<String> members) {
		Iterator<String> iterator = members.iterator();
		while (iterator.hasNext()) {
			String bean = iterator.next();
			StringBuilder jid = new StringBuilder();
			jid.append(bean).append("@" + Constants.IM.xmppDomain);
			// Invitations go out with no reason. A failure on one member stops the loop, so the
			// remaining members get no invitation.
			muc.invite(jid.toString(), null);
		}
	}

	/**
	 * 创建群并邀请成员
	 * 
	 * @param roomId
	 * @param roomName
	 * @param members
	 * @return
	 */
	public boolean createRoom(String roomId, String roomName,
			List<IMFriendBean> members, String membersName) {
		boolean result = false;
		try {
			StringBuilder roomJid = new StringBuilder();
			roomJid.append(roomId).append("@" + Constants.IM.mucDomain);
			MultiUserChat multiUserChat = new MultiUserChat(this.connection,
					roomJid.toString());
			// The room id itself is used as the creator's nickname.
			multiUserChat.create(roomId);
			// 设置私有群
			Form configForm = multiUserChat.getConfigurationForm();
			Form submitForm = configForm.createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_roomname", roomName);
			submitForm.setAnswer("muc#roomconfig_roomdesc", roomName);
			// These answers make the room persistent, members-only, open to invites, logged and
			// free of a password.
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);
			submitForm.setAnswer("muc#roomconfig_allowinvites", true);
			submitForm.setAnswer("muc#roomconfig_enablelogging", true);
			submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);

            List<String> maxUsersLimit = new ArrayList<String>();
            // The max-users field takes a list answer. Its single value is
            // Constants.IM.maxMessageCount.
            maxUsersLimit.add(String.valueOf(Constants.IM.maxMessageCount));
            submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersLimit);

			multiUserChat.sendConfigurationForm(submitForm);
			maxUsersLimit.clear();
			// 群邀请
			Iterator<IMFriendBean> it = members.iterator();
			while (it.hasNext()) {
				IMFriendBean bean = it.next();
				StringBuilder jid = new StringBuilder();
				jid.append(bean.getUserId()).append("@" + Constants.IM.xmppDomain);
				multiUserChat.invite(jid.toString(), null);
			}
			// True only if configuration and every invitation completed without throwing.
			result = true;
		} catch (Exception e) {
			LogUtils.debug(this.tag, "创建聊天室 出错");
			LogUtils4Exception.logException(this.tag, e);
			result = false;
		}
		return result;
	}

	public List<String> fetchOwnerIds(MultiUserChat muc) {
		List<String> members = new ArrayList<String>();
		try {
			Collection<Affiliate> owners = muc.getOwners();
			Iterator<Affiliate> it = owners.iterator();
			while (it.hasNext()) {
				Affiliate owner = it.next();
				// Only the local part of each owner JID is kept. A failure partway through returns
				// the ids gathered so far.
				String ownerJid = StringUtils.parseName(owner.getJid());
				members.add(ownerJid);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(this.tag, e);
		}
		return members;
	}

	public boolean requestRoomList() {
		boolean result = false;
		// The response to this GET is not read here. True only means the IQ was sent on a live
		// connection.
		if (this.connection != null && this.connection.isConnected()) {
			GetMucRoomsIQ iq = new GetMucRoomsIQ();
			iq.setType(Type.GET);
			this.connection.sendPacket(iq);
			result = true;
		}
		return result;
	}

	private boolean sendQuitRoomIq(String roomId) {
		boolean result = false;
		if (this.connection != null && this.connection.isConnected()) {
			QuitMucRoomIQ quitMucIQ = new QuitMucRoomIQ();
			// Uses the full room JID, unlike the cache, which is keyed by bare id.
			quitMucIQ.setRoomJid(roomId + "@" + Constants.IM.mucDomain);
			quitMucIQ.setType(Type.SET);
			this.connection.sendPacket(quitMucIQ);
			result = true;
			LogUtils.verbose(tag, quitMucIQ.toXML());
		}
		return result;
	}

	/**
	 * 请求单个群的信息
	 * 
	 * @param roomJid
	 * @return
	 */
	public boolean requestSingleRoom(String roomJid) {
		boolean result = false;
		if (this.connection != null && this.connection.isConnected()) {
			GetSingleRoomIQ iq = new GetSingleRoomIQ(roomJid);
			iq.setType(Type.GET);
			this.connection.sendPacket(iq);
			result = true;
			LogUtils.verbose(tag, iq.toXML());
		}
		return result;
	}

	@Override
	public void onClose() {
		// The connection and the joinedRooms cache stay in the discarded instance. The next
		// getInstance starts with an empty cache and no connection.
		if (this.rooms != null)
			this.rooms.clear();
		this.rooms = null;
		instance = null;
	}

	@Override
	public void onLowMemory() {
		// Rooms are emptied but not nulled, so rejoinRooms joins nothing until setRooms supplies a
		// new list.
		if (this.rooms != null)
			this.rooms.clear();
		System.gc();
	}
}
