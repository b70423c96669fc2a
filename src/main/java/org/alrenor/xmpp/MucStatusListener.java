/*
 * Single-method callback that receives the MultiUserChat it is notified about.
 */
package org.alrenor.xmpp;

import org.jivesoftware.smackx.muc.MultiUserChat;

public interface MucStatusListener {
	public void onMucStatusChanged(MultiUserChat muc);

}
