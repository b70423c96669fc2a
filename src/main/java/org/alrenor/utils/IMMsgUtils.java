/*
 * Wraps file and tip payloads in a type-tagged JSON envelope and unwraps them again, builds
 * outgoing Smack messages for a group room or a single user, and inspects message lists and send
 * times. buildMessageJson and parseMessageJson must keep the same keys and type names. The list
 * helpers scan from the end and treat the last element as the newest.
 */
package org.alrenor.utils;

import java.util.List;
import java.util.UUID;

import org.alrenor.Constants;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.Messageable;
import org.alrenor.xmpp.message.TipMessage;
import org.alrenor.xmpp.receipt.Request;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class IMMsgUtils {

    private static String logTag = "MucMsgUtils";
    private static long recentWindowMillis = 120 * 1000;

    /**
     * The constant names are the wire values of the envelope's type key, so renaming one breaks
     * parsing.
     */
    public enum MucHelperMsgType {
        file,
        tip,
    }

    public static JSONObject buildMessageJson(MucHelperMsgType type,
                                              Messageable data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type.name().toString());
            // The payload goes in as a nested JSON string, which parseMessageJson reads back with
            // getString; on an error the partly filled object is still returned.
            obj.put("data", JsonTools.objToJson(data));
        } catch (Exception e) {
            LogUtils4Exception.logException(logTag, e);
        }
        return obj;
    }

    public static Messageable parseMessageJson(JSONObject obj) {
        Messageable data = null;
        if (obj != null && !obj.isNull("type")) {
            try {
                String type = obj.getString("type");
                // Type names match ignoring case, so "FILE" also selects BXFile; an unknown or
                // missing type, or any parse error, leaves the result null.
                if (MucHelperMsgType.file.name().toString()
                        .equalsIgnoreCase(type)) {
                    data = (BXFile) JsonTools.jsonToObj(obj.getString("data"),
                            BXFile.class);
                } else if (MucHelperMsgType.tip.name().toString()
                        .equalsIgnoreCase(type)) {
                    data = (Tip) JsonTools.jsonToObj(obj.getString("data"),
                            Tip.class);
                } else {
                    LogUtils.debug(logTag, "unKnown type");
                }
            } catch (Throwable e) {
                LogUtils.debug(logTag, "parse json err");
                LogUtils4Exception.logException(logTag, e);
            }
        } else {
            LogUtils.debug(logTag, "no type");
        }
        return data;
    }

    public static Message createGroupMessage(String sessionId, String body) {
        Message m = new Message();
        m.setType(Message.Type.groupchat);
        m.setBody(body);
        m.setPacketID(UUID.randomUUID().toString());
        StringBuilder to = new StringBuilder(sessionId);
        to.append("@" + Constants.IM.mucDomain);
        m.setTo(to.toString());
        return m;
    }

    /**
     * Unlike createGroupMessage, this sends a one-to-one chat to sessionId at the XMPP domain,
     * with the tip text as the body and both the tip extension and a receipt Request attached.
     */
    public static Message createTipMessage(String sessionId, TipMessage tm) {
        Message m = new Message();
        m.setType(Message.Type.chat);
        m.setBody(tm.getTip().getTxt());
        m.addExtension(tm);
        m.addExtension(new Request());
        m.setPacketID(UUID.randomUUID().toString());
        StringBuilder to = new StringBuilder(sessionId);
        to.append("@" + Constants.IM.xmppDomain);
        m.setTo(to.toString());
        return m;
    }

    public static boolean isWithinRecentWindow(long msgSendTime) {
        long cur = System.currentTimeMillis();
        long diff = cur - msgSendTime;
        // The window is 120 * 1000 = 120000 ms, with strict bounds: a message sent 30000 ms ago is
        // recent, but one sent 120000 ms ago or stamped in the future is not.
        return 0 < diff && diff < recentWindowMillis;
    }

    public static boolean isLastSentMessage(List<IMMessage> data,
                                            IMMessage source) {
        int size = data.size();
        IMMessage target = null;
        // Finds the newest outgoing message that is marked sent; when none exists, target stays
        // null and the result depends on source.equals(null).
        for (int i = size - 1; i >= 0; i--) {
            IMMessage msg = data.get(i);
            if (!msg.incoming && msg.isSent()) {
                target = msg;
                break;
            }
        }

        return source.equals(target);
    }

    public static IMMessage findLastIncomingMessage(List<IMMessage> msgs) {
        if(msgs == null || msgs.size()==0){
            return null;
        }
        IMMessage message = null;
        IMMessage result = null;
        int size = msgs.size();
        for (int i = size - 1; i >= 0; i--) {
            message = msgs.get(i);
            // Revoked incoming messages are skipped in favour of older ones; null comes back when
            // none remains, since result is never assigned.
            if (!message.isRevokedMsg() && message.incoming) {
                return message;
            }
        }
        return result;
    }

    public static IMMessage createEmptyTipMessage() {
        IMMessage tipMsg = new IMMessage();
        tipMsg.tip = new Tip(true);
        return tipMsg;
    }

    public static int roundUpToPageSize(int enterUnreadCnt){
    	// Rounds up to the next multiple of Constants.IM.heartbeatSeconds and always lands above
    	// the input: with a step of 20, 45 gives (45/20+1)*20 = 60, 40 gives 60, and 0 gives 20.
    	int page = enterUnreadCnt/Constants.IM.heartbeatSeconds + 1; 
    	return page*Constants.IM.heartbeatSeconds;
    }
}
