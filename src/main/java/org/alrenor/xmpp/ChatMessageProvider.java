/*
 * Receives incoming XMPP chat messages, turns them into IMMessage records, stores them, and tells
 * observers and the notification manager. processPacket drops non-messages and empty bodies, then
 * hands the work to the task executor. Live messages are saved at once and acknowledged with a
 * receipt. Delayed ones, which carry a DelayInformation extension, are skipped if already stored.
 * The rest are collected in pendingMessages and written as one sorted batch after ten quiet
 * seconds. onClose sets a flag that every later stage checks before going on.
 */
package org.alrenor.xmpp;

import org.alrenor.Constants;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.IMMessage.ChatType;
import org.alrenor.utils.LogUtils;
import org.alrenor.xmpp.message.FileMessage;
import org.alrenor.xmpp.message.TipMessage;
import org.alrenor.xmpp.receipt.Received;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;

public class ChatMessageProvider implements OnCloseListener, PacketListener {

	private final String tag = "ChatMessageProvider";
	private BxNotificationManager notificationManager;
	private IMChatMessageTable chatMessageTable;
	private ChatObserverManager chatObserverManager;
	private BxIMManager imManager;
	private IMMucMessageTable mucMessageTable;

	/**
	 * Registers itself with the application and takes the shared tables and managers from the
	 * application's singletons. pendingMessages is created here because its field has no
	 * initializer.
	 */
	public ChatMessageProvider(Context ctx) {
		BxApplication bxApp = BxApplication.getInstance();
		bxApp.addListener(this);
		notificationManager = bxApp.getSingletonManager().bxNotificationManager;
		chatMessageTable = bxApp.getSingletonManager().chatMessageTable;
		chatObserverManager = ChatObserverManager.getInstance();
		imManager = BxIMManager.getInstance();
		mucMessageTable = bxApp.getSingletonManager().mucMessageTable;
		pendingMessages = new CopyOnWriteArrayList<IMMessage>();
	}

	/**
	 * Acknowledges message mId by sending a chat message that carries a Received extension.
	 * jidList is a bare user name, so the domain is appended: "user1" becomes "user1@" plus
	 * xmppDomain. Nothing is sent or retried while disconnected.
	 */
	private void sendReceipt(String jidList, String mId) {
		XmppManager mXmppManager = XmppManager.getInstance(BxApplication.getInstance());
		XMPPConnection con = mXmppManager.getConnection();
		if (con != null && con.isConnected()) {
			Message msg = new Message();
			msg.setType(Message.Type.chat);
			StringBuilder sb = new StringBuilder(jidList);
			sb.append("@" + Constants.IM.xmppDomain);
			msg.setTo(sb.toString());
			Received mReceived = new Received(mId);
			msg.addExtension(mReceived);
			con.sendPacket(msg);
		}
	}

	/**
	 * Only cheap filtering happens on the calling thread; lookups, database writes and
	 * notifications run later on the task executor.
	 */
	@Override
	public void processPacket(final Packet packet) {
		if (!(packet instanceof Message)) {
			LogUtils.verbose(tag, "not message");
			return;
		}
		LogUtils.verbose(tag, packet.toXML());

		final Message message = (Message) packet;
		// Messages without a body are dropped, even when they carry file or tip extensions.
		if (TextUtils.isEmpty(message.getBody())) {
			LogUtils.verbose(tag, "message body is empty");
			return;
		}

		BxApplication instance = BxApplication.getInstance();
		instance.runOnTaskExecutor(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the task, because close can happen between scheduling and
				// running.
				if (closed) {
					LogUtils.verbose(tag, "has closed...");
					return;
				}

				// The sender's node part, before the @, keys the friend lookup and becomes the
				// session id.
				String bareFromJid = StringUtils.parseName(message.getFrom());
				IMFriendBean friend = imManager.getFriendBean(bareFromJid);
				boolean isFriend = friend.isFriend();
				boolean isTmpFriend = friend.isTmpFriend();
				IMMessage msg = new IMMessage();
				msg.openFireMsgId = message.getPacketID();
				// Defaults to arrival time; a DelayInformation extension below replaces it with
				// the stamp it carries.
				msg.insertStamp = System.currentTimeMillis();
				BXFile bxfile = null;
				TipMessage tm = null;
				boolean isDelay = false;
				// If several extensions of one kind are present, the last one wins. Later, a file
				// takes precedence over a tip.
				for (org.jivesoftware.smack.packet.PacketExtension packetExtension : packet.getExtensions()) {
					if (packetExtension instanceof FileMessage) {
						FileMessage fileMessage = (FileMessage) packetExtension;
						bxfile = fileMessage.getFile();
					} else if (packetExtension instanceof DelayInformation) {
						DelayInformation di = (DelayInformation) packetExtension;
						msg.insertStamp = di.getStamp().getTime();
						isDelay = true;
					} else if (packetExtension instanceof TipMessage) {
						tm = (TipMessage) packetExtension;
					}
				}
				// A delayed message already stored under its server id is ignored. A new one goes
				// to the batch queue, which also sends its receipt.
				if (isDelay) {
					boolean hasReceived = chatMessageTable.hasOpenfireMessage(msg.openFireMsgId);
					if (!hasReceived) {
						LogUtils.verbose(tag, "没有收到过");
						queueMessage(msg, bareFromJid, isFriend, isTmpFriend, friend, bxfile,
								message, tm);
					} else {
						LogUtils.verbose(tag, "已经收到过");
					}
				} else {
					// A live message is stored first and then acknowledged. The receipt goes out
					// even if the insert returned -1.
					saveMessage(msg, bareFromJid, isFriend, isTmpFriend, friend, bxfile, message,
							tm);
					sendReceipt(bareFromJid, message.getPacketID());
				}
			}

		});
		
	}

	/**
	 * Fills in the session, chat type, sender and content, then stores msg. The content is a file
	 * if present, else a tip, else the body text. A youAreKicked tip becomes a MUC message in the
	 * room's session and returns early, so no chat message is stored.
	 */
	private void saveMessage(final IMMessage msg, String bareFromJid, boolean isFriend,
			boolean isTmpFriend, IMFriendBean friend, BXFile bxfile, Message message, TipMessage tm) {
		msg.sessionId = bareFromJid;
		// Only friends get CHAT; temporary friends and strangers both get TMPCHAT.
		if (isFriend) {
			msg.chatType = ChatType.CHAT;
		} else if (isTmpFriend) {
			msg.chatType = ChatType.TMPCHAT;
		} else {
			msg.chatType = ChatType.TMPCHAT;
		}
		msg.msgSender = friend;
		msg.incoming = true;
		if (bxfile != null) {
			BXFile bxf = new BXFile.UrlBuilder(bxfile.getFileId(), bxfile.getFileName(), bxfile.getFileSize(), null,
					BXFile.FileState.UNLOAD, bxfile.getUrl()).build();
			bxf.setFileType(bxfile.getFileType());
			bxf.setDuration(bxfile.getDuration());
			msg.bxFile = bxf;
		} else if (tm != null) {
			Tip tp = tm.getTip();
			if (Tip.TipType.youAreKicked.equals(tp.getTipType())) {
				String mucId = tp.getRoomId();
				// Room ids may arrive as full JIDs; only the part before @ is kept, so
				// "room1@host" becomes "room1".
				if (mucId.contains("@")) {
					mucId = StringUtils.parseName(mucId);
				}
				IMMessage msg2 = new IMMessage();
				msg2.incoming = true;
				msg2.tip = tp;
				msg2.sessionId = mucId;
				msg2.insertStamp = System.currentTimeMillis();
				msg2.msgSenderId = friend.getUserId();
				msg2.msgSender = friend;
				msg2.chatType = ChatType.MUC;
				msg2.mucBean = imManager.getMucBean(mucId);
				// The kick is recorded and notified only for a room known locally; the room list
				// is requested either way.
				if(msg2.mucBean != null){
				mucMessageTable.insertMessage(msg2);
				chatObserverManager.notifyMessageSent(msg2);
				XmppManager mXmppManager = XmppManager.getInstance(BxApplication.getInstance());
				PresencePacketListener mPacketListener = mXmppManager.getPresencePacketListener();
				if (mPacketListener != null) {
					mPacketListener.handleMemberKicked(msg2.mucBean,
							StringUtils.parseName(mXmppManager.getConnection().getUser()), false);
				}
				// No notification is raised for the session the user currently has open.
				if (!msg2.sessionId.equals(BxApplication.getInstance().userInfo
						.getCurrentSessionId())) {
					notificationManager.addMessage(msg2);
				}
				}
				XmppMuc mXmppMuc = XmppMuc.getInstance();
				mXmppMuc.requestRoomList();
				return;
			} else if (Tip.TipType.revokeMsg.equals(tp.getTipType())) {
				// A revoke rewrites the row already stored under the same server id.
				msg.tip = tp;
				msg.handleRevokeFromOther();
				chatMessageTable.updateMessageByOpenfireId(msg);
			}

		} else {
			msg.txt = message.getBody();
		}
		// Revoked messages are only passed to observers. Everything else is inserted and, on a row
		// id other than -1, announced and notified.
		if (msg.isRevokedMsg()) {
			chatObserverManager.notifyMessageReceived(msg);
		} else {
			long id = chatMessageTable.insertMessage(msg);
			if (-1 != id) {
				msg.id = id;
				chatObserverManager.notifyMessageSent(msg);
				if (!msg.sessionId.equals(BxApplication.getInstance().userInfo
						.getCurrentSessionId())) {
					notificationManager.addMessage(msg);
				}
			}
		}
	}

	// Copies of a delayed message are handled on several task-executor threads at once; one at a
	// time, a copy finds the other in pendingMessages.
	private synchronized void queueMessage(final IMMessage msg, String bareFromJid, boolean isFriend,
			boolean isTmpFriend, IMFriendBean friend, BXFile bxfile, final Message message,
			TipMessage tm) {
		// Iterates a snapshot; a pending copy with the same server id makes this one a duplicate,
		// dropped without a receipt.
		for (IMMessage cMsg : new ArrayList<IMMessage>(pendingMessages)) {
			if (msg.openFireMsgId.equals(cMsg.openFireMsgId)) {
				return;
			}
		}
		// Sent before anything is stored, once per distinct server id that reaches this point.
		sendReceipt(bareFromJid, message.getPacketID());
		msg.sessionId = bareFromJid;
		if (isFriend) {
			msg.chatType = ChatType.CHAT;
		} else if (isTmpFriend) {
			msg.chatType = ChatType.TMPCHAT;
		} else {
			msg.chatType = ChatType.TMPCHAT;
		}
		msg.msgSender = friend;
		msg.incoming = true;
		// Content rules match saveMessage, except that a revoke is only queued here;
		// flushPendingMessages applies it to the table.
		if (bxfile != null) {
			BXFile bxf = new BXFile.UrlBuilder(bxfile.getFileId(), bxfile.getFileName(), bxfile.getFileSize(), null,
					BXFile.FileState.UNLOAD, bxfile.getUrl()).build();
			bxf.setFileType(bxfile.getFileType());
			bxf.setDuration(bxfile.getDuration());
			msg.bxFile = bxf;
		} else if (tm != null) {
			Tip tp = tm.getTip();
			if (Tip.TipType.youAreKicked.equals(tp.getTipType())) {
				String mucId = tp.getRoomId();
				if (mucId.contains("@")) {
					mucId = StringUtils.parseName(mucId);
				}
				IMMessage msg2 = new IMMessage();
				msg2.incoming = true;
				msg2.tip = tp;
				msg2.sessionId = mucId;
				// The kick keeps the delayed stamp rather than the arrival time.
				msg2.insertStamp = msg.insertStamp;
				msg2.msgSenderId = friend.getUserId();
				msg2.msgSender = friend;
				msg2.chatType = ChatType.MUC;
				msg2.mucBean = imManager.getMucBean(mucId);
				if(msg2.mucBean != null){
				mucMessageTable.insertMessage(msg2);
				chatObserverManager.notifyMessageSent(msg2);
				XmppManager mXmppManager = XmppManager.getInstance(BxApplication.getInstance());
				PresencePacketListener mPacketListener = mXmppManager.getPresencePacketListener();
				if (mPacketListener != null) {
					mPacketListener.handleMemberKicked(msg2.mucBean,
							StringUtils.parseName(mXmppManager.getConnection().getUser()), false);
				}
				// For a known room this returns without notifying or requesting the room list;
				// only an unknown room reaches requestRoomList below.
				return;
				}
				XmppMuc mXmppMuc = XmppMuc.getInstance();
				mXmppMuc.requestRoomList();
				return;
				
			} else if (Tip.TipType.revokeMsg.equals(tp.getTipType())) {
				msg.tip = tp;
				msg.handleRevokeFromOther();
			}
		} else {
			msg.txt = message.getBody();
		}
		// Each queued message pushes back the end of the quiet period.
		pendingMessages.add(msg);
		previousHandleTimeStamp = System.currentTimeMillis();
		// Only one waiter runs at a time; handling stays true until it flushes.
		if (!handling) {
			handling = true;
			BxApplication.getInstance().runOnBackground(new Runnable() {

				@Override
				public void run() {
					// wait until no delayed message has arrived for 10 seconds, then store the batch
					while (!closed) {
						long now = System.currentTimeMillis();
						LogUtils.verbose(
								tag,
								"now - previousHandleTimeStamp = "
										+ (now - previousHandleTimeStamp));
						// The loop checks every 500 ms. If the last message was queued at t=0, a
						// check at t=10.2 s sees 10200 > 10000 and flushes, so the batch lands 10
						// to about 10.5 seconds after the last message.
						if (now - previousHandleTimeStamp > 10 * 1000) {
							handling = false;
						}
						if (handling) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}
						} else {
							flushPendingMessages();
							return;
						}
					}
					LogUtils.verbose(tag, "has closed...");
				}
			});
		}
	}

	/**
	 * Delayed messages awaiting the batch write. Executor threads and the waiter share it, hence
	 * the copy-on-write list.
	 */
	private List<IMMessage> pendingMessages;

	/**
	 * True while a background waiter is timing the quiet period.
	 */
	private boolean handling = false;
	/**
	 * Time in ms of the most recently queued delayed message.
	 */
	private long previousHandleTimeStamp;
	/**
	 * Set by onClose; each stage checks it and stops.
	 */
	protected boolean closed;

	/**
	 * Writes a snapshot of the pending messages, sorted by IMMessage's natural order, then removes
	 * exactly those. Messages queued during the write stay pending. After close it returns at once
	 * and leaves handling as it was.
	 */
	public void flushPendingMessages() {
		if (closed) {
			LogUtils.verbose(tag, "has closed...");
			return;
		}
		List<IMMessage> msgs = new ArrayList<IMMessage>();
		msgs.addAll(pendingMessages);
		if (!msgs.isEmpty()) {
			Collections.sort(msgs);
			for (IMMessage msg : msgs) {
				// Revokes update the stored row by server id and are neither inserted nor
				// announced.
				if (msg.isRevokedMsg()) {
					chatMessageTable.updateMessageByOpenfireId(msg);
					continue;
				}
				long id = chatMessageTable.insertMessage(msg);
				if (-1 != id) {
					msg.id = id;
					chatObserverManager.notifyMessageSent(msg);
					if (!msg.sessionId.equals(BxApplication.getInstance().userInfo
							.getCurrentSessionId())) {
						notificationManager.addMessage(msg);
					}
				}
			}
			pendingMessages.removeAll(msgs);
			msgs.clear();
		}
		handling = false;
	}

	/**
	 * Only sets the flag. Pending messages are not flushed, and a running waiter exits on its next
	 * pass.
	 */
	@Override
	public void onClose() {
		closed = true;
	}

}
