/*
 * Builds and sends our own "available" presence with a status line and priority 24 each time
 * XmppManager reports a new connection. It shares the XmppBuddies instance, whose isEnabled gates
 * the send unless the send is forced. A presence goes out only once the connection is
 * authenticated.
 */
package org.alrenor.xmpp;

import android.content.Context;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class XmppPresenceStatus {
	private static XmppPresenceStatus instance;
	private XMPPConnection connection;
	private String statusText;
	private String statusExtra;
	
	private XmppBuddies buddies;
	
	private XmppPresenceStatus(Context ctx) {
		this.buddies = XmppBuddies.getInstance(ctx);
	}

	public static XmppPresenceStatus getInstance(Context ctx) {
		if (instance == null) {
			instance = new XmppPresenceStatus(ctx);
		}
		return instance;
	}

	public void registerConnectionListener(XmppManager xmppMgr) {
		XmppConnectionChangeListener listener = new XmppConnectionChangeListener() {
			@Override
			public void onConnectionChanged(XMPPConnection connection) {
				XmppPresenceStatus.this.connection = connection;
				// Forced, so the presence is sent on every new connection, provided the connection
				// is authenticated.
				XmppPresenceStatus.this.sendPresence(true);
			}
		};
		xmppMgr.addConnectionChangeListener(listener);
	}

	private String buildStatusText() {
		// Each non-null part is appended after " - ". For example, statusText "Away" with a null
		// statusExtra gives "Messenger App - Away".
		String res = "Messenger App";
		
		if (null != this.statusText)
			res += " - " + this.statusText;
		if (null != this.statusExtra)
			res += " - " + this.statusExtra;

		return res;
	}

	private boolean sendPresence(boolean force) {
		// The force flag cannot change the outcome while isEnabled returns true. A missing or
		// unauthenticated connection still returns false.
		if ((this.buddies.isEnabled() || force)
				&& (null != this.connection)
				&& (this.connection.isAuthenticated())) {
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(buildStatusText());
			// Priority 24 is sent with every presence and stays fixed.
			presence.setPriority(24);
			connection.sendPacket(presence);
			return true;
		}
		return false;
	}
}
