package org.alrenor.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Callback that XmppManager invokes with each newly established connection.
 */
public  interface XmppConnectionChangeListener {
	/**
	 * 新连接建立时回调
	 * 
	 * @param connection 当前连接
	 */
	public void onConnectionChanged(XMPPConnection connection);
	
}
