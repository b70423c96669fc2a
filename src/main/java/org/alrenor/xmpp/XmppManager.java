/*
 * Owns the single Smack connection and a status field that the UI and the notification read.
 * setStatus queues connect or disconnect on BxApplication's background runner. connect builds a
 * fresh connection from the logged-in user's credentials and registers every packet listener
 * before login. After login it sets status to online and notifies the change listeners, the
 * BxXmppConnectionListener list and XmppMuc. Smack's connection callbacks, implemented here, keep
 * status and listeners in step on close, on error and on automatic reconnection. onClose tears the
 * connection down and clears the singleton, so a later getInstance builds a new one.
 */
package org.alrenor.xmpp;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.OnCloseListener;
import org.alrenor.R;
import org.alrenor.model.server.BxcUser;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.service.MainService;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.filter.BxPacketFromConferenceFilter;
import org.alrenor.xmpp.iq.BxConferenceInfoPacketListener;
import org.alrenor.xmpp.iq.BxRosterIQPacketListener;
import org.alrenor.xmpp.iq.IQPacketListerner;
import org.alrenor.xmpp.listener.BxXmppConnectionListener;
import org.alrenor.xmpp.message.FileMessageProvider;
import org.alrenor.xmpp.message.TipMessageProvider;
import org.alrenor.xmpp.muc.GetSingleRoomIQProvider;
import org.alrenor.xmpp.muc.MucMemberRemovedListener;
import org.alrenor.xmpp.muc.MucRoomExtensionProvider;
import org.alrenor.xmpp.muc.QuitMucRoomIQProvider;
import org.alrenor.xmpp.receipt.ReceiptProvider;
import org.alrenor.xmpp.roster.RequestMessage;
import org.alrenor.xmpp.roster.RequestMessageProvider;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DiscoverInfo;

/**
 * The one XMPP connection of the logged-in user. setStatus(3) connects and logs in in the
 * background, setStatus(1) disconnects. After each login the packet listeners and providers of
 * the xmpp package are in place and the connection-change listeners get the connection.
 */
public class XmppManager implements ConnectionListener, OnCloseListener {

	/**
	 * These status values are shown in the notification through updateStatus.
	 */
	public static final int STATUS_OFFLINE = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_ONLINE = 3;

	/** Fixed per platform, so a second login on the same platform replaces this one. */
	private static final String resource = "android";
	/**
	 * The standard XMPP client port, passed to XmppConfiguration.
	 */
	private static final int port = 5222;

	private static XmppManager instance;
	private final String tag = "XmppManager";
	private Context context;
	private XMPPConnection connection;
	private ConnectionConfiguration config;
	/**
	 * Volatile because it is written on the background thread and on Smack's threads, and read
	 * from the UI.
	 */
	private volatile int status = STATUS_OFFLINE;
	private PresencePacketListener presencePacketListener;
	private ChatMessageProvider chatMessageProvider;
	/**
	 * Copy-on-write lists let callbacks iterate while other threads add or remove listeners,
	 * without locking.
	 */
	private List<XmppConnectionChangeListener> connectionChangeListeners = new CopyOnWriteArrayList<XmppConnectionChangeListener>();
	private List<BxXmppConnectionListener> connectionListeners = new CopyOnWriteArrayList<BxXmppConnectionListener>();

	public static synchronized XmppManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new XmppManager(ctx);
			// Components are registered after construction, so each receives a fully built
			// manager.
			instance.registerComponents();
		}
		return instance;
	}

	private XmppManager(Context ctx) {
		context = ctx.getApplicationContext();
		// Registering with the application is what later triggers onClose on exit.
		BxApplication.getInstance().addListener(this);
		// Providers go into Smack's global ProviderManager, so they apply to every connection made
		// later, including reconnects.
		registerProviders();
	}

	private void registerComponents() {
		XmppBuddies.getInstance(context).registerConnectionListener(this);
		XmppMuc.getInstance().registerConnectionListener(this);
		XmppPresenceStatus.getInstance(context).registerConnectionListener(this);
	}

	private void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("filemessage", "urn:xmpp:filemessage", new FileMessageProvider());
		pm.addExtensionProvider("tipmessage", "urn:xmpp:tipmessage", new TipMessageProvider());
		pm.addExtensionProvider("request", ReceiptProvider.NAMESPACE, new ReceiptProvider());
		pm.addExtensionProvider("received", ReceiptProvider.NAMESPACE, new ReceiptProvider());
		pm.addExtensionProvider(RequestMessage.ELEMENT, RequestMessage.NAMESPACE, new RequestMessageProvider());
		pm.addIQProvider("rooms", "boxiao:x:muc", new MucRoomExtensionProvider());
		pm.addIQProvider("room", "boxiao:x:muc", new GetSingleRoomIQProvider());
		pm.addIQProvider("quitroom", "boxiao:x:muc", new QuitMucRoomIQProvider());
	}

	/**
	 * The connection, or null before the first connect.
	 */
	public XMPPConnection getConnection() {
		return connection;
	}

	public boolean isConnected() {
		// Online means both a live socket and a finished login. A connection that is connected but
		// not authenticated counts as not connected.
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * 1 offline, 2 connecting, 3 online.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 3 connects and logs in (in the background) unless already online or connecting; 1
	 * disconnects.
	 */
	public void setStatus(int newStatus) {
		if (newStatus == STATUS_ONLINE) {
			if (isConnected() || status == STATUS_CONNECTING) {
				return;
			}
			// CONNECTING is set before the task is queued, so a second setStatus(3) returns at the
			// guard above instead of queuing another connect.
			updateStatus(STATUS_CONNECTING);
			BxApplication.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			});
		} else if (newStatus == STATUS_OFFLINE) {
			// Offline is queued without a guard; disconnect handles a null connection.
			BxApplication.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					disconnect();
				}
			});
		}
	}

	/**
	 * Title text for the connection state.
	 */
	public String getDisplayName() {
		String name = context.getString(R.string.app_name);
		if (status == STATUS_CONNECTING) {
			return context.getString(R.string.titleConnecting, name);
		} else if (status != STATUS_ONLINE) {
			return context.getString(R.string.titleNotConnected, name);
		}
		return name;
	}

	public PresencePacketListener getPresencePacketListener() {
		if (presencePacketListener == null) {
			// Created once and kept for every later connection, so member-removed listeners added
			// earlier survive reconnects.
			presencePacketListener = new PresencePacketListener(connection);
		}
		return presencePacketListener;
	}

	public void addConnectionChangeListener(XmppConnectionChangeListener listener) {
		// Duplicates are ignored, so a listener added twice is notified only once.
		if (!connectionChangeListeners.contains(listener)) {
			connectionChangeListeners.add(listener);
		}
	}

	public void removeConnectionChangeListener(XmppConnectionChangeListener listener) {
		connectionChangeListeners.remove(listener);
	}

	public void addMucMemberRemovedListener(MucMemberRemovedListener listener) {
		getPresencePacketListener().addMemberRemovedListener(listener);
	}

	public void removeMucMemberRemovedListener(MucMemberRemovedListener listener) {
		getPresencePacketListener().removeMemberRemovedListener(listener);
	}

	public void addListener(BxXmppConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void removeListener(BxXmppConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * Synchronized with disconnect, so the two background tasks never interleave on the connection
	 * field.
	 */
	private synchronized void connect() {
		// A connection that is already logged in only gets its status refreshed.
		if (isConnected()) {
			updateStatus(STATUS_ONLINE);
			return;
		}
		BxApplication bxApp = BxApplication.getInstance();
		BxcUser user = bxApp.userInfo == null || bxApp.userInfo.getData() == null ? null
				: bxApp.userInfo.getData().getBxc_user();
		// Without a logged-in user there are no credentials, so status returns to offline instead
		// of staying at connecting.
		if (user == null) {
			LogUtils.debug(tag, "no logged-in user, not connecting");
			updateStatus(STATUS_OFFLINE);
			return;
		}
		XmppConfiguration xmppConfig = XmppConfiguration.getInstance();
		xmppConfig.setConnectionParams(Constants.IM.xmppDomain, Constants.IM.xmppDomain, port, 0,
				user.getUserId_valid(), user.getPwd(), resource);
		try {
			// The old connection is detached before it is closed. Otherwise its connectionClosed
			// would reset status and notify listeners in the middle of this connect.
			if (connection != null) {
				connection.removeConnectionListener(this);
				connection.disconnect();
			}
			config = new ConnectionConfiguration(xmppConfig.getHost(),
					xmppConfig.getPort(), Constants.IM.xmppDomain);
			// SASL needs javax.security.sasl, which Android lacks: the server's jabber:iq:auth
			// login is used instead.
			config.setSASLAuthenticationEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(true);
			// No initial presence is sent on login, so availability is not announced
			// automatically.
			config.setSendPresence(false);
			XMPPConnection conn = new XMPPConnection(config);
			conn.connect();
			// Packet listeners are added after the socket opens but before login, so nothing the
			// server sends right after login is missed.
			addPacketListeners(conn);
			conn.addConnectionListener(this);
			// connection is set before getPresencePacketListener, so a listener first created here
			// is built with the new connection.
			connection = conn;
			conn.addPacketListener(getPresencePacketListener(), new PacketTypeFilter(Presence.class));
			// Friend requests wait for the user's accept or ignore (AddFriendsRecord).
			conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
			conn.login(xmppConfig.getUser(), xmppConfig.getPassword(), xmppConfig.getResource());
			MultiUserChat.addInvitationListener(conn, new MucInviationProvider());
			conn.getRoster().addRosterListener(XmppBuddies.getInstance(context));
			// The order after login is: status first, then change listeners receive the new
			// connection, then onConnected, then the room list request.
			updateStatus(STATUS_ONLINE);
			notifyConnectionChanged();
			for (BxXmppConnectionListener listener : connectionListeners) {
				listener.onConnected();
			}
			XmppMuc.getInstance().requestRoomList();
		} catch (Exception e) {
			// Any failure in connect or login ends offline. connection may still hold the
			// half-set-up conn, and the next connect detaches and closes it first.
			LogUtils4Exception.logException(tag, e);
			updateStatus(STATUS_OFFLINE);
			for (BxXmppConnectionListener listener : connectionListeners) {
				listener.onDisconnected();
			}
		}
	}

	private void addPacketListeners(XMPPConnection conn) {
		// One conference filter serves three listeners, separating room packets from direct ones.
		BxPacketFromConferenceFilter fromConference = new BxPacketFromConferenceFilter();
		// The chat provider is kept across connections, while the notification and roster
		// listeners are new objects for each connection.
		if (chatMessageProvider == null) {
			chatMessageProvider = new ChatMessageProvider(context);
		}
		conn.addPacketListener(chatMessageProvider, new MessageTypeFilter(Message.Type.chat));
		conn.addPacketListener(GroupChatMessageProvider.getInstance(),
				new AndFilter(new MessageTypeFilter(Message.Type.groupchat), fromConference));
		// Pushes from the server: plain messages that don't come from a room.
		conn.addPacketListener(new NotificationProvider(conn, context),
				new AndFilter(new OrFilter(new MessageTypeFilter(Message.Type.normal),
						new MessageTypeFilter(Message.Type.headline)), new NotFilter(fromConference)));
		// Roster results, which answer roster requests, and roster sets, which the server pushes,
		// go to separate listeners.
		conn.addPacketListener(new BxRosterIQPacketListener(),
				new AndFilter(new PacketTypeFilter(RosterPacket.class), new IQTypeFilter(IQ.Type.RESULT)));
		conn.addPacketListener(new IQPacketListerner(),
				new AndFilter(new PacketTypeFilter(RosterPacket.class), new IQTypeFilter(IQ.Type.SET)));
		conn.addPacketListener(BxConferenceInfoPacketListener.getInstance(),
				new AndFilter(new PacketTypeFilter(DiscoverInfo.class), fromConference));
	}

	private synchronized void disconnect() {
		if (connection != null) {
			// The listener is removed first, so connectionClosed does not fire a second
			// onDisconnected after the one below.
			connection.removeConnectionListener(this);
			try {
				connection.disconnect();
			} catch (Exception e) {
				LogUtils4Exception.logException(tag, e);
			}
		}
		updateStatus(STATUS_OFFLINE);
		for (BxXmppConnectionListener listener : connectionListeners) {
			listener.onDisconnected();
		}
	}

	private void notifyConnectionChanged() {
		for (XmppConnectionChangeListener listener : connectionChangeListeners) {
			// Each change listener gets the current connection object, which is a new one after
			// every connect.
			listener.onConnectionChanged(connection);
		}
	}

	private void updateStatus(int newStatus) {
		status = newStatus;
		// The notification manager may not exist yet; in that case only the field changes.
		BxNotificationManager notificationManager = BxApplication.getInstance().getSingletonManager().bxNotificationManager;
		if (notificationManager != null) {
			notificationManager.showConnectionStatus(newStatus);
		}
	}

	@Override
	public void connectionClosed() {
		// Smack calls this after a normal close of any connection that still carries this
		// listener.
		updateStatus(STATUS_OFFLINE);
		for (BxXmppConnectionListener listener : connectionListeners) {
			listener.onDisconnected();
		}
	}

	/**
	 * A stream conflict means the same account logged in elsewhere: MainService handles it, and
	 * the connection stays closed. Smack 3.2.1 names a stream error by its last child, so the
	 * server's conflict followed by its text arrives as "text".
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		LogUtils4Exception.logException(tag, e);
		updateStatus(STATUS_OFFLINE);
		for (BxXmppConnectionListener listener : connectionListeners) {
			listener.onDisconnected();
		}
		String code = e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
				? ((XMPPException) e).getStreamError().getCode() : null;
		// Either code is taken as a login elsewhere. Automatic reconnection is switched off on the
		// shared config before MainService is told.
		if ("conflict".equals(code) || "text".equals(code)) {
			config.setReconnectionAllowed(false);
			Intent intent = new Intent(context, MainService.class);
			intent.setAction("org.alrenor.action.XMPP.CONNECTION_CLOSED_BY_CONFLICT");
			context.startService(intent);
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
		// Only the field changes here; the notification keeps its last status until reconnection
		// succeeds or fails.
		status = STATUS_CONNECTING;
	}

	@Override
	public void reconnectionSuccessful() {
		// This is the same follow-up as a fresh connect, with onReconnected in place of
		// onConnected.
		updateStatus(STATUS_ONLINE);
		notifyConnectionChanged();
		for (BxXmppConnectionListener listener : connectionListeners) {
			listener.onReconnected();
		}
		XmppMuc.getInstance().requestRoomList();
	}

	@Override
	public void reconnectionFailed(Exception e) {
		// Only status changes; no listener callback is made here.
		updateStatus(STATUS_OFFLINE);
	}

	/**
	 * On exit the connection is closed and the next getInstance starts afresh.
	 */
	@Override
	public void onClose() {
		if (connection != null) {
			// Detached first, so closing the connection does not call connectionClosed on a
			// manager that is being dropped.
			connection.removeConnectionListener(this);
			try {
				connection.disconnect();
			} catch (Exception e) {
				LogUtils4Exception.logException(tag, e);
			}
		}
		connection = null;
		status = STATUS_OFFLINE;
		synchronized (XmppManager.class) {
			// Cleared under the class lock that getInstance also holds, so a concurrent
			// getInstance sees either the old instance or none.
			instance = null;
		}
	}
}
