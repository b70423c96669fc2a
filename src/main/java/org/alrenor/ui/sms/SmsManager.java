/*
 * Keeps one shared list of SmsHandler listeners and forwards each incoming SMS to every registered
 * listener in registration order. It also holds a session id string that callers set and read.
 */
package org.alrenor.ui.sms;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.model.SmsBean;

public class SmsManager {
    public interface SmsHandler {
        void onSmsReceived(String receiverAccNo, SmsBean sms);
    }

    private List<SmsHandler> handlers = new ArrayList<SmsHandler>();
    private static SmsManager instance;
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String curSmsSessionId) {
        this.sessionId = curSmsSessionId;
    }

    public static SmsManager getInstance() {
        if (null == instance) {
            instance = new SmsManager();
        }
        return instance;
    }

    private SmsManager() {

    }

    public void notifyHandlers(String receiverAccNo, SmsBean sms) {
        for (SmsHandler h : handlers) {
            h.onSmsReceived(receiverAccNo, sms);
        }
    }

    public void removeHandler(SmsHandler handler) {
        handlers.remove(handler);
    }

    public void addHandler(SmsHandler smsHandler) {
        // Adding a handler that is already registered is ignored, so one listener is never
        // notified twice for the same message.
        if (!handlers.contains(smsHandler)) {
            handlers.add(smsHandler);
        }
    }

}
