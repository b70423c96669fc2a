/*
 * Handles group-chat room actions for the room detail screen: removing a member over XMPP and
 * recording it, reacting when the local user is removed, and deleting a room through the server
 * API. kickMember bans the member and announces it to the room as a tip. It then updates the
 * stored room and message tables, tells observers about the sent message, and sends a private tip
 * to the removed user. destroyRoom makes a blocking server call and posts its dialog, toast and
 * finish steps to the UI thread. The room and message tables and the observer manager are taken
 * from application-wide singletons at construction.
 */
package org.alrenor.controller;

import org.alrenor.Constants;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.qz.QZMUCDetail;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.IMMsgUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.XmppMuc;
import org.alrenor.xmpp.message.TipMessage;
import org.alrenor.xmpp.receipt.Request;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class QzMucDetailController {
	private ChatObserverManager chatObserver;
	private IMMucRoomTable roomTable;
	private IMMucMessageTable messageTable;
	private QZMUCDetail view;

	public QzMucDetailController(QZMUCDetail cxt) {
		this.view = cxt;
		this.roomTable = BxApplication.getInstance().getSingletonManager().mucRoomTable;
		this.messageTable = BxApplication.getInstance().getSingletonManager().mucMessageTable;
		this.chatObserver = ChatObserverManager.getInstance();
	}

    /**
     * Returns true only when the ban succeeded and every later step finished without an exception.
     * A failure after the ban returns false even though the member is already banned and the room
     * may already be updated locally.
     */
    public boolean kickMember(IMMUCBean mucBean, IMFriendBean member) {
        XmppMuc mXmppMuc = XmppMuc.getInstance();
        boolean result = false;
        // A null room means it could not be obtained or joined, and nothing is changed.
        MultiUserChat muc = mXmppMuc.getOrJoinMuc(mucBean.getId());
        if (muc != null) {
            result = mXmppMuc.banMember(mucBean, muc, member);
            if (result) {
                //notify others
                String txt = String.format(BxApplication.getInstance().getString(R.string.ownerKickMember), member.getName());


                Set<String> kickMember = new HashSet<String>();
                kickMember.add(member.getUserId());
                // The tip carries the kicked user's id in its set, the room name and, below, the
                // owner id.
                Tip tp = new Tip(txt, kickMember, Tip.TipType.kickMember, mucBean.getName());
                tp.setOwnerId(mucBean.getOwnerId());
                // The tip is wrapped in the helper JSON format and sent as the body of a group
                // message to the room.
                Message msg = IMMsgUtils.createGroupMessage(mucBean.getId(), IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tp).toString());
                try {
                    muc.sendMessage(msg);

                    // Membership changes locally only after the room message was sent, so a send
                    // failure leaves the stored room unchanged.
                    mucBean.removeMember(member.getUserId());
                    roomTable.updateRoom(mucBean);

                    //save message
                    IMMessage imMsg = new IMMessage();
                    imMsg.mucBean = mucBean;
                    imMsg.sessionId = mucBean.getId();
                    imMsg.chatType = IMMessage.ChatType.MUC;
                    imMsg.insertStamp = System.currentTimeMillis();
                    imMsg.incoming = false;
                    imMsg.openFireMsgId = msg.getPacketID();
                    // The stored copy uses a plain Tip built from the same text, not the
                    // kickMember tip sent to the room.
                    imMsg.tip = new Tip(String.format(view.getString(R.string.ownerKickMember), member.getName()));
                    long id = messageTable.insertMessage(imMsg);
                    // insertMessage returns -1 when no row was written; observers are notified
                    // only for a stored message, carrying its new id.
                    if (-1 != id) {
                        imMsg.id = id;
                        this.chatObserver.notifyMessageSent(imMsg);
                    }
                    //notify the one
                    IMMessage sendToKickedMsg = new IMMessage();
                    Tip tip = new Tip(view.getString(R.string.youAreKicked));
                    tip.setTipType(Tip.TipType.youAreKicked);
                    tip.setRoomId(mucBean.getId());
                    tip.setRoomName(mucBean.getName());
                    sendToKickedMsg.tip = tip;
                    // The youAreKicked tip travels as a packet extension on an ordinary chat
                    // message, next to a Request extension.
                    TipMessage tm = new TipMessage(tip);

                    ChatManager chatManager = XmppManager.getInstance((Context) view).getConnection().getChatManager();
                    StringBuilder chatTo = new StringBuilder();
                    // The kicked user's address is built as userId + "@" + Constants.IM.xmppDomain, so that
                    // domain is fixed here.
                    chatTo.append(member.getUserId()).append("@" + Constants.IM.xmppDomain);
                    Chat chat = chatManager.createChat(chatTo.toString(), null);

                    Message msg2 = new Message();
                    msg2.setTo(chatTo.toString());
                    // The body is a readable summary; the extensions carry the tip data.
                    msg2.setBody("kick " + member.getUserId() + " from muc:" + mucBean.getId());
                    msg2.setType(Message.Type.chat);
                    msg2.addExtension(tm);
                    msg2.addExtension(new Request());
                    chat.sendMessage(msg2);
                    LogUtils.verbose("kick member", msg2.toXML());
                } catch (Exception e) {
                    LogUtils4Exception.logException(this.getClass().getName(), e);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Shows the toast and closes the screen on the UI thread, so it can be called from any thread.
     */
    public void onKicked() {
        this.view.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showToast(R.string.youAreKicked);
                view.finish();
            }
        });
    }

    /**
     * The roomTable parameter is used instead of the field of the same name. disableGroup blocks,
     * and its reason string ends with the current user's valid user id.
     */
    public void destroyRoom(IMMucRoomTable roomTable, final Activity cxt, final BXProgressDialog dialog, final IMMUCBean room) {
        final BxApplication bxApp = BxApplication.getInstance();
        try {
            String result = bxApp.getControllerNet().disableGroup(cxt, room.getId(), "delete from android by " + bxApp.userInfo.getData().getBxc_user().getUserId_valid());
            final JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                // The local room is deleted only after the server reports success; the screen then
                // returns RESULT_OK and closes.
                roomTable.deleteRoom(room, true);
                cxt.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        Toast.makeText(cxt, cxt.getString(R.string.destroyRoomSucc), Toast.LENGTH_SHORT).show();
                        cxt.setResult(Activity.RESULT_OK);
                        cxt.finish();
                    }
                });

            } else {
                // On a false status, the server's error goes to ErrorMessageManager before the
                // dialog is dismissed with an error toast.
                ErrorMessageManager.handleErrorWithDialog(cxt, obj);
                cxt.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        Toast.makeText(cxt, cxt.getString(R.string.destroyRoomErr), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Throwable e) {
            // Throwable is caught so that a JSON error, a missing user or any other failure still
            // dismisses the dialog.
            cxt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    Toast.makeText(cxt, cxt.getString(R.string.destroyRoomErr), Toast.LENGTH_SHORT).show();
                }
            });
            LogUtils4Exception.logException(this.getClass().getName(), e);
        }
    }
}
