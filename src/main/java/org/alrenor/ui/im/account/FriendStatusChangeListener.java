/*
 * Callback contract through which ChatObserverManager reports friend status changes and friend
 * removals by id.
 */
package org.alrenor.ui.im.account;

import org.alrenor.ui.im.model.IMFriendBean;

public interface FriendStatusChangeListener {
	void onFriendStatusChanged(IMFriendBean friend);
	void onFriendRemoved(String id);
}
