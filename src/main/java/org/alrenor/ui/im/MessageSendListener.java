/*
 * Callback reporting whether an outgoing chat message was sent or failed.
 */
package org.alrenor.ui.im;

import org.alrenor.ui.im.model.IMMessage;

public interface MessageSendListener {

    void onMessageSent(IMMessage message);

    void onMessageFailed(IMMessage message);
}
