/*
 * Callbacks for connection events: connected, disconnected and reconnected.
 */
package org.alrenor.xmpp.listener;

public interface BxXmppConnectionListener {

    void onConnected();

    void onDisconnected();

    void onReconnected();

}
