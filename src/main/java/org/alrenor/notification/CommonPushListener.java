/*
 * Declares four argument-free callbacks, one per kind of event an implementer handles.
 */
package org.alrenor.notification;

public abstract interface CommonPushListener {

	abstract void onContactsChanged();

	abstract void onMicrositeChanged();

	abstract void onHtmlPush();

	abstract void onSystemMessage();
}
