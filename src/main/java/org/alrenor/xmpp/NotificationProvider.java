/*
 * Turns incoming XMPP message bodies into unread flags on the notification manager. The
 * constructor keeps the connection only to compare sender addresses with the own user; the context
 * argument is not stored.
 */
package org.alrenor.xmpp;

import android.content.Context;

import org.alrenor.BxApplication;
import org.alrenor.notification.BxNotificationManager;
import org.alrenor.utils.LogUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 推送接收器
 */
public class NotificationProvider implements PacketListener {

    private BxNotificationManager notificationManager;

    private static String logTag = "NotificationProvider";
    private XMPPConnection connection;

    /**
     * Constructor.
     *
     * @param connection the XMPP connection
     * @param context the context
     */
    public NotificationProvider(XMPPConnection connection, Context context) {
        this.connection = connection;
        BxApplication bxApp = BxApplication.getInstance();
        notificationManager = bxApp.getSingletonManager().bxNotificationManager;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            final String from = message.getFrom();
            final String msgBody = message.getBody();
            LogUtils.verbose(logTag, "XMPP packet received - from:"
                    + from + " message body " + msgBody);

            // These two checks only log and do not stop processing, so a body from the own user
            // still reaches showUnreadFlags.
            if (from.equals(connection.getUser())) {
                LogUtils.verbose(logTag, "XMPP packet received - but from the same user as the XMPP connection");
            } else if (msgBody == null) {
                LogUtils.verbose(logTag, "XMPP Packet received - but without body (body == null)");
            }

            // Any non-null body, an empty one included, is passed on.
            if (msgBody != null) {
                notificationManager.showUnreadFlags(msgBody);
            }
        }
    }

}
