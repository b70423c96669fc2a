/*
 * Lets the group detail screen remove a member from a group chat, and reacts when the current user
 * has been removed. Kicking bans the member through XmppMuc, then sends a tip to the room and
 * updates the cached member list and room table. It also stores a local tip message for the chat
 * observers and sends the removed user a direct chat message carrying the tip. The room and
 * message tables and the observer manager are taken from application singletons at construction.
 */
package org.alrenor.controller;

import org.alrenor.Constants;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.muc.MUCDetail;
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

public class MucDetailController {

    private MUCDetail detail;
    private IMMucRoomTable roomTable;
    private IMMucMessageTable messageTable;
    private ChatObserverManager chatObserverManager;

    public MucDetailController(MUCDetail cxt) {
        detail = cxt;
        roomTable = BxApplication.getInstance().getSingletonManager().mucRoomTable;
        messageTable = BxApplication.getInstance().getSingletonManager().mucMessageTable;
        chatObserverManager = ChatObserverManager.getInstance();
    }

    /**
     * 踢人
     */
    public boolean kickMember(IMMUCBean mucBean, IMFriendBean member) {
        // Returns true only when the ban succeeds and every later step completes; if a later step
        // throws, false is returned although the ban has already gone through.
        boolean result = false;
        XmppMuc mXmppMuc = XmppMuc.getInstance();
        // If no room object is returned, nothing is done and false is returned.
        MultiUserChat muc = mXmppMuc.getOrJoinMuc(mucBean.getId());
        if (muc != null) {
            result = mXmppMuc.banMember(mucBean, muc, member);
            if (result) {
                // 插入tip消息
                String txt = String.format(BxApplication.getInstance().getString(R.string.ownerKickMember), member.getName());
                Set<String> kickMember = new HashSet<>();
                kickMember.add(member.getUserId());
                // The tip holds the removed user's id inside a set, and records the room name and
                // the owner id.
                Tip tp = new Tip(txt, kickMember, Tip.TipType.kickMember, mucBean.getName());
                tp.setOwnerId(mucBean.getOwnerId());

                Message msg = IMMsgUtils.createGroupMessage(mucBean.getId(),
                        IMMsgUtils.buildMessageJson(IMMsgUtils.MucHelperMsgType.tip, tp).toString());
                try {
                    // These steps run in order inside one try: if sending the room tip fails, the
                    // member is not removed from the cached bean or the room table.
                    muc.sendMessage(msg);
                    mucBean.removeMember(member.getUserId());
                    roomTable.updateRoom(mucBean);
                    // 插入本地提示
                    IMMessage imMsg = new IMMessage();
                    imMsg.mucBean = mucBean;
                    imMsg.sessionId = mucBean.getId();
                    imMsg.chatType = IMMessage.ChatType.MUC;
                    imMsg.insertStamp = System.currentTimeMillis();
                    imMsg.incoming = false;
                    imMsg.openFireMsgId = msg.getPacketID();
                    imMsg.tip = new Tip(String.format(detail.getString(R.string.ownerKickMember), member.getName()));
                    long id = messageTable.insertMessage(imMsg);
                    // Observers are only notified, and the message only gets its id, when the
                    // insert returned something other than -1.
                    if (-1 != id) {
                        imMsg.id = id;
                        chatObserverManager.notifyMessageSent(imMsg);
                    }
                    // 告诉被踢成员
                    IMMessage sendToKickedMsg = new IMMessage();
                    Tip tip = new Tip(detail.getString(R.string.youAreKicked));
                    tip.setTipType(Tip.TipType.youAreKicked);
                    StringBuilder roomId = new StringBuilder();
                    // The room is addressed as room id at the MUC domain, and the removed user
                    // below as user id at the XMPP domain.
                    roomId.append(mucBean.getId()).append("@").append(Constants.IM.mucDomain);
                    tip.setRoomId(roomId.toString());
                    tip.setRoomName(mucBean.getName());
                    sendToKickedMsg.tip = tip;
                    TipMessage tm = new TipMessage(tip);
                    ChatManager chatManager = XmppManager.getInstance((Context) detail).getConnection().getChatManager();
                    StringBuilder chatTo = new StringBuilder();
                    chatTo.append(member.getUserId()).append("@" + Constants.IM.xmppDomain);
                    // The body is readable text, while the tip itself travels in the TipMessage
                    // extension, with a Request extension added alongside.
                    Chat chat = chatManager.createChat(chatTo.toString(), null);
                    Message msg2 = new Message();
                    msg2.setTo(chatTo.toString());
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

    public void handleKicked() {
        // Can be called from any thread: the toast and closing the screen are posted to the UI
        // thread.
        detail.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detail.showToast(R.string.youAreKicked);
                detail.finish();
            }
        });
    }
}
