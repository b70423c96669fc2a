/*
 * Receives group-chat (MUC) message packets, turns them into IMMessage records, and either stores
 * them at once or holds offline ones for one sorted batch write. processPacket works on a
 * background task: it parses the sender, then sends live messages to applyGroupMessage and delayed
 * ones to deferGroupMessage. Both of those fill the message and call applyTip, which updates room
 * data for system tips. Deferred messages collect in pendingMessages while a single polling task
 * waits for 10 s with no new arrivals; flushDeferredMessages then sorts, stores and notifies once.
 * onClose stops queued work and clears the singleton, so the next getInstance builds a fresh
 * provider.
 */
package org.alrenor.xmpp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * 对于群聊的离线消息，接收后暂时放在缓存中，延迟一段时间统一排序后处理。
 */
public class GroupChatMessageProvider implements OnCloseListener,
		PacketListener {

	/**
	 * Set by onClose and checked by every background task and by the flush loop, so work queued
	 * before closing exits without touching the tables.
	 */
	private boolean closed;
	private String logTag = "群消息";
	private IMMucMessageTable messageTable;// 聊天消息记录表
	private ChatObserverManager chatObserverManager;
	private XmppManager xmppManager;
	private BxNotificationManager notificationManager;
	private List<IMMessage> pendingMessages;// 暂存消息列表
	private IMMucRoomTable roomTable;
	private BxIMManager imManager;
	/**
	 * Wall-clock time of the last deferred message. The flush loop measures its 10-second quiet
	 * period from here, so each new offline message pushes the flush back.
	 */
	private long lastHandleTime;
	/**
	 * True while a flush poller is running; deferGroupMessage starts a new poller only when this
	 * is false.
	 */
	private boolean flushScheduled = false;
	/**
	 * Own user id, loaded on the first packet that needs it and cleared in onClose.
	 */
	private String myUserId;
	private static GroupChatMessageProvider instance;

	private GroupChatMessageProvider() {
		BxApplication bxApp = BxApplication.getInstance();
		bxApp.addListener(this);
		this.xmppManager = XmppManager.getInstance(bxApp);
		this.notificationManager = bxApp.getSingletonManager().bxNotificationManager;
		messageTable = bxApp.getSingletonManager().mucMessageTable;
		chatObserverManager = ChatObserverManager.getInstance();
		roomTable = bxApp.getSingletonManager().mucRoomTable;
		imManager = BxIMManager.getInstance();

		// Copy-on-write, so packet tasks can add messages while the flush iterates over the list
		// and removes from it.
		pendingMessages = new CopyOnWriteArrayList<IMMessage>();
	}

	public static GroupChatMessageProvider getInstance() {
		if (instance == null) {
			instance = new GroupChatMessageProvider();
		}
		return instance;
	}

	@Override
	public void processPacket(final Packet packet) {
		final BxApplication bxApp = BxApplication.getInstance();
		// Re-read on every packet, since applyTip gets the presence listener from this manager.
		xmppManager = XmppManager.getInstance(bxApp);
		bxApp.runOnBackground(new Runnable() {

			@Override
			public void run() {
				if (closed) {
					LogUtils.verbose(logTag, "has closed...");
					return;
				}
				try {
					LogUtils.verbose(logTag, packet.toXML());
					if (packet instanceof Message) {
						Message message = (Message) packet;
						// A message without a body has nothing to store and is dropped.
						if (TextUtils.isEmpty(message.getBody())) {
							return;
						}
						String from = message.getFrom();
						String sessionId = StringUtils.parseBareAddress(from);
						// Equal lengths mean from has no "/resource" part, so the packet came from
						// the room itself rather than from an occupant, and it is dropped.
						if (from.length() <= sessionId.length()) {
							return;
						}
						sessionId = StringUtils.parseName(sessionId);// from为群ID+@+群主昵称，获取群ID
						StringBuilder detailSender = new StringBuilder();// 消息发送者ID
						// The sender id is the local part of the resource: resource "u1@host"
						// gives "u1". If the resource has no '@', parseName yields an empty string
						// and the whole resource is used instead.
						detailSender.append(StringUtils.parseName(StringUtils
								.parseResource(from)));
						if (detailSender.length() == 0)
							detailSender
									.append(StringUtils.parseResource(from));
						if (myUserId == null) {
							myUserId = bxApp.userInfo.getData()
									.getBxc_user().getUserId_valid();
						}
						// Own messages are still kept when delayed (stored with incoming false)
						// but are dropped when live.
						boolean sendByMe = false;
						if (detailSender.toString().equals(myUserId)) {
							// 过滤掉自己发出的群聊消息
							LogUtils.verbose(logTag, "我自己发出的群聊消息");
							sendByMe = true;
						}

						IMMessage msg = new IMMessage();
						msg.incoming = !sendByMe;
						msg.openFireMsgId = message.getPacketID();
						// Receive time by default; replaced by the delay stamp below so offline
						// messages keep their original time.
						msg.insertStamp = System.currentTimeMillis();
						boolean isDelayed = false;
						for (org.jivesoftware.smack.packet.PacketExtension packetExtension : packet
								.getExtensions()) {
							if (packetExtension instanceof DelayInformation) {
								DelayInformation di = (DelayInformation) packetExtension;
								msg.insertStamp = di.getStamp().getTime();
								isDelayed = true;
							}
						}
						// 得到的群聊消息是离线消息则加入暂存列表
						if (isDelayed) {
							// A delayed message whose server packet id is already in the table has
							// been handled before and is skipped, so redelivered offline messages
							// are not stored twice.
							boolean hasReceived = messageTable
									.hasOpenfireMessage(msg.openFireMsgId);
							if (hasReceived) {
								// 数据库中已经存在了，说明已经接受过，不必再处理
								return;
							} else {
								LogUtils.verbose(logTag,
										"delay 群聊消息  ，我没收过");
								// 采用延迟入库，群通知有堆积化
								deferGroupMessage(msg, sessionId, detailSender
										.toString(), message);
							}
						} else {// 在线消息进行相应处理
							if (!sendByMe) {
								applyGroupMessage(msg, sessionId, detailSender
										.toString(), message);
							}
						}
					}

				} catch (Throwable e) {
					// Catching Throwable keeps one bad packet from ending the background task;
					// that packet is only logged.
					LogUtils4Exception.logException(logTag, e);
				}
			}
		});
	}

	/**
	 * Stores a live message at once: fills the session and sender fields, parses the body, applies
	 * tip side effects, then writes the message and notifies observers.
	 */
	private void applyGroupMessage(IMMessage msg, String sessionId,
			String detailSender, Message message) {
		msg.chatType = IMMessage.ChatType.MUC;
		msg.sessionId = sessionId;
		msg.msgSenderId = detailSender;
		msg.msgSender = imManager.getFriendBean(detailSender);
		msg.incoming = true;
		// Read before applyTip so the tip handlers have a room bean to update, and read again
		// after it.
		msg.mucBean = imManager.getMucBean(sessionId);
		msg.parseBody(message.getBody());
		// 针对群组系统消息的特别处理。根据消息的Tip填入不同的系统消息。有的消息ID会选用Tip的拥有者ID，而不使用发送者ID
		applyTip(msg, sessionId, detailSender, false);
		msg.mucBean = imManager.getMucBean(sessionId);
		// 如果撤销消息通知对话列表进行刷新，其他消息存入数据库
		if (msg.isRevokedMsg()) {
			chatObserverManager.notifyMessageReceived(msg);
		} else {
			long id = messageTable.insertMessage(msg);
			// An id of -1 means nothing was stored, so the message gets no id, no observer call
			// and no notification.
			if (-1 != id) {
				msg.id = id;
				chatObserverManager.notifyMessageSent(msg);
				// No system notification is shown for the conversation that is currently open.
				if (!msg.sessionId.equals(BxApplication.getInstance().userInfo.getCurrentSessionId())) {
					notificationManager.addMessageFromSync(msg);
				}
			}
		}
	}

	/**
	 * Same field setup as applyGroupMessage, but applyTip runs in delayed mode and the message is
	 * queued instead of stored.
	 */
	private void deferGroupMessage(IMMessage msg, String sessionId,
			String detailSender, Message message) {
		msg.chatType = IMMessage.ChatType.MUC;
		msg.sessionId = sessionId;
		msg.msgSenderId = detailSender;
		msg.msgSender = imManager.getFriendBean(detailSender);
		msg.mucBean = imManager.getMucBean(sessionId);
		msg.parseBody(message.getBody());
		// 针对群组系统消息的特别处理。根据消息的Tip填入不同的系统消息。有的消息ID会选用Tip的拥有者ID，而不使用发送者ID
		applyTip(msg, sessionId, detailSender, true);
		msg.mucBean = imManager.getMucBean(sessionId);
		lastHandleTime = System.currentTimeMillis();

		pendingMessages.add(msg);
		// The first deferred message starts one poller; later ones only move lastHandleTime
		// forward. Example: with messages at t=0 and t=3 s and polls every 500 ms, the flush
		// happens at the first poll after t=13 s.
		if (!flushScheduled) {
			flushScheduled = true;
			BxApplication.getInstance().runOnBackground(new Runnable() {

				@Override
				public void run() {
					while (true) {
						if (closed) {
							LogUtils.verbose(logTag, "has closed...");
							return;
						}
						// 有消息需要延迟入库，用一个后台线程去处理，超过10秒，算本次离线消息接收结束。
						long now = System.currentTimeMillis();
						LogUtils.verbose(logTag, "now - previousHandleTimeStamp = "
								+ (now - lastHandleTime));
						if (now - lastHandleTime > 10000) {
							flushScheduled = false;
						}
						if (flushScheduled) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
						} else {
							// The poller flushes once and ends; a message deferred after that sees
							// the flag false and starts a new poller.
							flushDeferredMessages();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * delayInfo true skips all room and table side effects except the revoke conversion, so
	 * replayed offline tips do not change room state.
	 */
	private void applyTip(IMMessage msg, String sessionId, String detailSender,
			boolean delayInfo) {
		if (msg.bxFile != null) {
			// Replaces the parsed file with a new BXFile in the UNLOAD state that carries the same
			// id, name, size, URL and duration.
			BXFile bxf = new BXFile.UrlBuilder(msg.bxFile.getFileId(),
					msg.bxFile.getFileName(), msg.bxFile.getFileSize(), null,
					BXFile.FileState.UNLOAD, msg.bxFile.getUrl()).build();
			bxf.setFileId(msg.bxFile.getFileId());
			bxf.setDuration(msg.bxFile.getDuration());
			msg.bxFile = bxf;
		} else if (msg.tip != null) {
			// Tips are handled only when the manager returns a room bean for the session.
			if (msg.mucBean != null) {
				if (Tip.TipType.inviteToMuc.equals(msg.tip.getTipType())) {
					if (!delayInfo) {
						if (!TextUtils.isEmpty(msg.tip.getOwnerId())) {
							msg.mucBean.setOwnerId(msg.tip.getOwnerId());
						}

						if (!TextUtils.isEmpty(msg.tip.getRoomName())) {
							msg.mucBean.setName(msg.tip.getRoomName());
						}

						msg.mucBean.appendMembers(msg.tip.getInviteFriends());
						roomTable.updateRoom(msg.mucBean);
					}
				} else if (Tip.TipType.quitMuc.equals(msg.tip.getTipType())) {
					if (!delayInfo) {
						// For a quit tip, the message sender is the member who left.
						msg.mucBean.removeMember(msg.msgSenderId);
						if (!TextUtils.isEmpty(msg.tip.getRoomName())) {
							msg.mucBean.setName(msg.tip.getRoomName());
						}
						roomTable.updateRoom(msg.mucBean);

						PresencePacketListener mPacketListener = xmppManager
								.getPresencePacketListener();
						if (mPacketListener != null) {
							mPacketListener.notifyMemberLeft(sessionId,
									detailSender);
						}
						XmppMuc.getInstance().requestRoomList();// 群成员有变化，更新群列表
					}
				} else if (Tip.TipType.destroyMuc.equals(msg.tip.getTipType())) {
					if (!delayInfo) {
						if (!TextUtils.isEmpty(msg.tip.getRoomName())) {
							msg.mucBean.setName(msg.tip.getRoomName());
						}
						PresencePacketListener mPacketListener = xmppManager
								.getPresencePacketListener();
						if (mPacketListener != null) {
							// notifyMucDestroyed marks the room as left in the table and shows a
							// toast before telling listeners.
							mPacketListener.notifyMucDestroyed(msg.mucBean);
						}
						XmppMuc.getInstance().requestRoomList();
					}
				} else if (Tip.TipType.kickMember.equals(msg.tip.getTipType())) {
					if (!delayInfo) {
						List<String> list = new ArrayList<String>();
						// The kicked user is taken as the first id in the tip's invite list.
						list.addAll(msg.tip.getInviteFriends());

						if (!TextUtils.isEmpty(msg.tip.getRoomName())) {
							msg.mucBean.setName(msg.tip.getRoomName());
						}
						PresencePacketListener mPacketListener = xmppManager
								.getPresencePacketListener();
						if (mPacketListener != null) {
							// Passing true as isDelayInfo makes handleMemberKicked only remove
							// another member from the bean and the table; it neither leaves the
							// room for the own user nor calls its listeners.
							mPacketListener.handleMemberKicked(msg.mucBean,
									list.get(0), true);
						}
						XmppMuc.getInstance().requestRoomList();
					}
				} else if (Tip.TipType.grantOwner.equals(msg.tip.getTipType())) {
					if (!delayInfo) {
						if (!TextUtils.isEmpty(msg.tip.getRoomName())) {
							msg.mucBean.setName(msg.tip.getRoomName());
						}
						// Unlike the invite case, the owner is set even when the tip's owner id is
						// empty.
						msg.mucBean.setOwnerId(msg.tip.getOwnerId());
						roomTable.updateRoom(msg.mucBean);
					}
				} else if (Tip.TipType.revokeMsg.equals(msg.tip.getTipType())) { // 别人撤销消息
					// Runs for delayed revokes too, so the flush can store them through
					// updateMessageByOpenfireId.
					msg.handleRevokeFromOther();
					if (!delayInfo) { // 只管更新数据库，页面处理逻辑放入applyGroupMessage中
						messageTable.updateMessageByOpenfireId(msg);
					}
				}
			}
		}
	}

	/**
	 * Writes a snapshot of the queued messages in IMMessage's natural order, then removes only
	 * that snapshot, so messages queued during the flush stay for the next round.
	 */
	private void flushDeferredMessages() {
		List<IMMessage> msgs = new ArrayList<IMMessage>();
		msgs.addAll(pendingMessages);
		if (!msgs.isEmpty()) {
			Collections.sort(msgs); // 先排序

			for (IMMessage msg : msgs) {
				if (msg.isRevokedMsg()) { // 撤销消息改为更新数据库
					messageTable.updateMessageByOpenfireId(msg);
				} else {
					long id = messageTable.insertMessage(msg);
					if (-1 != id) {
						msg.id = id;
						chatObserverManager.notifyMessageSent(msg);
					}
				}
			}

			// 取消息列表中最后一条（最新的一条）消息作为通知
			IMMessage notifyMsg = IMMsgUtils.findLastIncomingMessage(msgs);
			if (notifyMsg != null) {
				notificationManager.addMessageFromSync(notifyMsg);
			}

			pendingMessages.removeAll(msgs);
			msgs.clear();
		}

		flushScheduled = false;
	}

	@Override
	public void onClose() {
		// closed is never reset on this object; the next getInstance creates a new provider.
		this.closed = true;
		instance = null;
		myUserId = null;
	}

}
