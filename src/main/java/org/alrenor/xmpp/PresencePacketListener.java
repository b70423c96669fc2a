/*
 * Reacts to incoming XMPP presence packets and keeps the local friend, friend-request and
 * group-room tables in step with them. processPacket hands each Presence to a background task: a
 * subscribe request loads the requester's profile, stores the request and raises a notification,
 * while unsubscribe and unsubscribed remove the friend locally. Group-room changes come in through
 * the public notify and handle methods, which update the room table and then call the registered
 * MucMemberRemovedListener instances in the order they were added.
 */
package org.alrenor.xmpp;

import org.alrenor.Constants;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.alrenor.xmpp.roster.RequestMessage;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class PresencePacketListener implements PacketListener {

	private Context context;
	private String logTag = "PresencePacketListener";
	private IMAddFriendRecordTable addFriendRecordTable;
	private IMFriendTable friendTable;
	private BxNotificationManager notificationManager;
	private IMFriendInfoTransfer friendInfoTransfer;
	/**
	 * Kept free of duplicates by addMemberRemovedListener and walked in insertion order by every
	 * notify method.
	 */
	private List<MucMemberRemovedListener> removedListeners;
	private BxIMManager imManager;
	private IMMucRoomTable mucRoomTable;
	private ChatObserverManager chatObserverManager;
	private XmppManager xmppManager;
	private XmppBuddies xmppBuddies;

	/**
	 * The connection argument is not stored; handleMemberKicked reads the current user from
	 * XmppManager's connection instead.
	 */
	public PresencePacketListener(XMPPConnection connection) {
		BxApplication bxApp = BxApplication.getInstance();
		this.addFriendRecordTable = bxApp.getSingletonManager().addFriendRecordTable;
		this.friendTable = bxApp.getSingletonManager().friendTable;
		this.context = bxApp.getBaseContext();
		this.notificationManager = bxApp.getSingletonManager().bxNotificationManager;
		this.friendInfoTransfer = IMFriendInfoTransfer.getInstance();
		this.removedListeners = new ArrayList<MucMemberRemovedListener>();
		this.imManager = BxIMManager.getInstance();
		this.mucRoomTable = bxApp.getSingletonManager().mucRoomTable;
		this.chatObserverManager = ChatObserverManager.getInstance();
		this.xmppManager = XmppManager.getInstance(bxApp);
		this.xmppBuddies = XmppBuddies.getInstance(context);
	}

	public void addMemberRemovedListener(MucMemberRemovedListener listener) {
		// Duplicates are detected with equals, so registering the same listener twice has no
		// effect.
		if (!removedListeners.contains(listener)) {
			removedListeners.add(listener);
		}
	}

	public void removeMemberRemovedListener(MucMemberRemovedListener listener) {
		this.removedListeners.remove(listener);
	}

	/**
	 * 通知各监听器有群成员离开
	 */
	public void notifyMemberLeft(String mucJid, String left) {
		for (MucMemberRemovedListener listener : removedListeners) {
			listener.onMemberKicked(mucJid, left);
		}
	}

	/**
	 * 群被解散
	 * 
	 * @param mucBean
	 */
	public void notifyMucDestroyed(IMMUCBean mucBean) {
		// A null room is ignored entirely: no table change, toast or listener call.
		if (mucBean != null) {
			mucRoomTable.leaveRoom(mucBean);
			BxApplication.getInstance().showToast(
					String.format(context.getString(R.string.mucDestroyed),
							mucBean.getName()));
			// Listeners receive only the room id, after the room has already been left in the
			// table.
			for (MucMemberRemovedListener listener : removedListeners) {
				listener.onRoomDismissed(mucBean.getId());
			}
		}
	}

	/**
	 * 处理群成员被踢出群的动作
	 * 
	 * @param mucBean
	 * @param kicked
	 * @param isDelayInfo
	 *            过程中存在本地暂存的一系列消息，因为该操作的滞后性，故保证最后处理一次即可
	 */
	public boolean handleMemberKicked(IMMUCBean mucBean, String kicked,
			boolean isDelayInfo) {
		boolean isMeKicked = false;
		// Reduces a full JID to its local part, e.g. "alice@" plus the configured domain becomes
		// "alice"; names without that domain pass through unchanged.
		if (kicked.contains("@" + Constants.IM.xmppDomain)) {
			kicked = StringUtils.parseName(kicked);
		}
		// Tip中默认不加域名
		if (kicked.equals(StringUtils.parseName(xmppManager
				.getConnection().getUser()))) {// 被踢的是自己
			// When isDelayInfo is true and the kicked user is the current one, nothing changes and
			// false is returned, leaving the final non-delayed event to do the work.
			if (!isDelayInfo) {
				// Public rooms are only left, while other rooms are deleted from the table.
				if (mucBean.isPublicRoom()) {
					mucRoomTable.leaveRoom(mucBean);
				} else {
					mucRoomTable.deleteClassRoom(mucBean);
				}
				isMeKicked = true;
			}
		} else {
			Set<String> members = mucBean.getMemberJids();
			// Another member's removal is applied even for delayed events; a room with no member
			// set is left untouched.
			if (members != null) {
				mucBean.removeMember(kicked);
				mucRoomTable.updateRoom(mucBean);
			}
		}
		// Listeners hear about both the current user and other members, but only for non-delayed
		// events.
		if (!isDelayInfo) {
			for (MucMemberRemovedListener listener : removedListeners) {
				listener.onMemberLeft(mucBean.getId(), kicked);
			}
		}
		return isMeKicked;
	}

	@Override
	public void processPacket(final Packet packet) {
		if (packet instanceof Presence) {
			final Presence presence = (Presence) packet;
			// The resource part is stripped here, before the background task runs, so every branch
			// works on the bare JID.
			final String from = StringUtils.parseBareAddress(presence.getFrom());
			BxApplication.getInstance().runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					if (presence.getType().equals(Presence.Type.subscribe)) {
						LogUtils.verbose(logTag, "subscribe");
						String requestMsg = null;
						// If several RequestMessage extensions are present, the last one's text
						// wins; with none, requestMsg stays null.
						for (org.jivesoftware.smack.packet.PacketExtension packetExtension : presence
								.getExtensions()) {
							if (packetExtension instanceof RequestMessage) {
								RequestMessage rMsg = (RequestMessage) packetExtension;
								requestMsg = rMsg.getMessage();
							}
						}

						// 最多尝试两次获取好友信息
						int tryTimes = 0;
						// tryTimes starts at 0: the first null result raises it to 1 and retries,
						// the second null ends the loop, so loadFriendBean runs at most twice and
						// the request is dropped without notice if both fail.
						while (true) {
							IMFriendBean friend = friendInfoTransfer
									.loadFriendBean(StringUtils
											.parseName(from));
							if (friend != null) {
								friend.setRequestMsg(requestMsg);
								imManager.removeFriendFromCache(friend
										.getUserId());
								addFriendRecordTable.insertRequest(friend);
								notificationManager
										.showFriendRequestNotification(friend,
												false);
								break;
							} else if (tryTimes < 1) {
								tryTimes++;
							} else {
								break;
							}

						}

					} else if (presence.getType().equals(
							Presence.Type.subscribed)) {
						LogUtils.verbose(logTag, "subscribed");
					} else if (presence.getType().equals(
							Presence.Type.unsubscribe)) {
						LogUtils.verbose(logTag, " unsubscribe");
						// An incoming unsubscribe only deletes the local friend record;
						// unsubscribed also drops the roster buddy and notifies chat observers.
						friendTable.removeFriend(StringUtils.parseName(from),
								false);

					} else if (presence.getType().equals(
							Presence.Type.unsubscribed)) {
						LogUtils.verbose(logTag, " unsubscribed");
						friendTable.removeFriend(StringUtils.parseName(from),
								false);
						xmppBuddies.removeBuddy(from);
						chatObserverManager.notifyFriendRemoved(StringUtils
								.parseName(from));
					} else if (presence.getType()
							.equals(Presence.Type.unavailable)) {

					}
				}
			});
		}

	}

}
