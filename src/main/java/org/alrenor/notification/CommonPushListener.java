package org.alrenor.notification;

/**
 * Every interface method is implicitly public abstract.
 */
public abstract interface CommonPushListener {

	abstract void onContactsChanged();

	abstract void onMicrositeChanged();

	abstract void onHtmlPush();

	abstract void onSystemMessage();
}
