/*
 * Sends roster subscription presences (subscribe, subscribed, unsubscribe, unsubscribed) and
 * removes roster entries over the current XMPP connection. One lazily created instance registers
 * with BxApplication, so that onClose can drop both the connection and the instance. The
 * connection arrives only through the listener that registerConnectionListener installs. Until
 * XmppManager reports a connection, every send returns false or is skipped. The RosterListener
 * callbacks and onConnected have empty bodies.
 */
package org.alrenor.xmpp;

import android.content.Context;

import java.util.Collection;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.controller.IMFriendInfoTransfer;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.roster.RequestMessage;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class XmppBuddies implements OnCloseListener, RosterListener {

	private final String tag = "XmppBuddies";
	private XMPPConnection connection;
	private static XmppBuddies instance;
	private BxApplication app;
	private IMFriendInfoTransfer friendInfoTransfer;

	/**
	 * The Context argument is not used. Registering with the application is what makes onClose run
	 * when the app closes.
	 */
	private XmppBuddies(Context context) {
		app = BxApplication.getInstance();
		friendInfoTransfer = IMFriendInfoTransfer.getInstance();
		app.addListener(this);
	}

	/**
	 * Must be called before any send can succeed, because it is the only place the connection
	 * field is set. Each new connection replaces the old one and then runs onConnected.
	 */
	public void registerConnectionListener(XmppManager xmppMgr) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
			@Override
			public void onConnectionChanged(XMPPConnection connection) {
				XmppBuddies.this.connection = connection;
				XmppBuddies.this.onConnected();
			}
		};
		xmppMgr.addConnectionChangeListener(listener);
	}

	/**
	 * A null instance, either at first use or after onClose, builds a fresh object that registers
	 * itself with the application again.
	 */
	public static XmppBuddies getInstance(Context ctx) {
		if (instance == null) {
			instance = new XmppBuddies(ctx);
		}
		return instance;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {

	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void presenceChanged(Presence presence) {
	}

	/**
	 * Always returns true, so XmppPresenceStatus sends its presence whether or not it is forced.
	 */
	public boolean isEnabled() {
		return true;
	}

	private void onConnected() {

	}

	/**
	 * Pre-approves the contact's own subscription request, so a request from them does not wait
	 * for a manual answer.
	 */
	private boolean sendSubscribed(String jid) {
		Presence presence = new Presence(Presence.Type.subscribed);
		return this.sendPresence(jid, presence);
	}

	public boolean requestSubscription(String jid) {
		Presence presence = new Presence(Presence.Type.subscribe);
		// The non-short-circuit & makes sendSubscribed run even when the subscribe send fails. The
		// result is true only if both sends succeed.
		return this.sendPresence(jid, presence) & this.sendSubscribed(jid);
	}

	public boolean requestSubscriptionWithMessage(String jid, String requestMsg) {
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.addExtension(new RequestMessage(requestMsg));
		return this.sendPresence(jid, presence) & this.sendSubscribed(jid);
	}

	/**
	 * 删除可通信好友
	 * 
	 * @param jid
	 */
	public void removeBuddy(String jid) {
		// A null connection throws inside this try and is only logged. Execution still reaches the
		// presence send below, which then returns false.
		try {
			Roster roster = connection.getRoster();
			RosterEntry rosterBean = roster.getEntry(jid);
			if (null != rosterBean) {
				roster.removeEntry(rosterBean);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(this.tag, e);
		}

		// Sends "unsubscribe", which withdraws our subscription to the contact.
		Presence presence = new Presence(Presence.Type.unsubscribe);
		this.sendPresence(jid, presence);
	}

	/**
	 * 删除可通信好友
	 * 
	 * @param jid
	 */
	public void denySubscription(String jid) {
		try {
			Roster roster = connection.getRoster();
			RosterEntry rosterBean = roster.getEntry(jid);
			if (null != rosterBean) {
				roster.removeEntry(rosterBean);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(this.tag, e);
		}

		// Unlike removeBuddy, this sends "unsubscribed", which revokes the contact's subscription
		// to us.
		Presence presence = new Presence(Presence.Type.unsubscribed);
		this.sendPresence(jid, presence);
	}

	/**
	 * Returns false, without sending, when there is no connection or it is disconnected. True only
	 * means the packet was handed to the connection, not that the server accepted it.
	 */
	private boolean sendPresence(String jid, Presence presence) {
		if (connection != null && connection.isConnected()) {
			presence.setTo(jid);
			connection.sendPacket(presence);
			return true;
		}

		return false;
	}

	@Override
	public void onClose() {
		// Clearing the static reference makes the next getInstance build a new object. Listeners
		// registered on XmppManager still point at the old one.
		this.connection = null;
		instance = null;
	}

}
