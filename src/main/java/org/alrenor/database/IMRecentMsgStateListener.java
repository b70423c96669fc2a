/*
 * Callback contract with one method, which receives the message whose send state changed.
 */
package org.alrenor.database;

import org.alrenor.ui.im.model.IMMessage;

/**
 * Told when a message shown as a conversation's latest one has finished sending, or failed.
 */
public interface IMRecentMsgStateListener {

	void onMessageStateChanged(IMMessage msg);
}
