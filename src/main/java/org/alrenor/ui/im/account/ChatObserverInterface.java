/*
 * Callback contract for chat message events, which ChatObserverManager delivers to each registered
 * observer.
 */
package org.alrenor.ui.im.account;

import org.alrenor.ui.im.model.IMMessage;

public abstract interface ChatObserverInterface {
	void onMessageReceived(IMMessage msg);

	void onMessageSent(IMMessage msg);
}
