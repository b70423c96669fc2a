package org.alrenor.notification;

/**
 * Every interface method is implicitly public abstract.
 */
public abstract interface CommonPushListener {

	abstract void onConnect();

	abstract void onReconnect();

	abstract void onDisconnect();

	abstract void onHeartbeat();
}
