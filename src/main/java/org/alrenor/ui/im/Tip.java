/*
 * Holds the data for a system notice shown in a chat: its text, its type, and room details such as
 * name, id, owner, invited members and the id of a revoked message. A separate constructor builds
 * a marker for the unread-messages divider, which carries none of that data. Each constructor
 * fills only the fields its tip type needs, so the rest stay null.
 */
package org.alrenor.ui.im;

import java.util.Set;

import org.alrenor.ui.im.model.Messageable;

public class Tip implements Messageable{

    /**
     * Kinds of room notice; revokeMsg is the one tested by isRevokeMsg.
     */
    public enum TipType{
        inviteToMuc,
        quitMuc,
        kickMember,
        destroyMuc,
        grantOwner,
        youAreKicked,
        revokeMsg
    }

    //撤回消息
    private String revokedOFMsgId;
    private String roomId;

    private String txt;
    private Set<String> inviteFriends;
    private TipType tipType;
    private String roomname;
    private String ownerId;
    /**
     * transient excludes this flag from Java serialization, so a deserialized tip always reads
     * false here.
     */
    private transient boolean enterUnreadMessageDividerLine;
    public boolean isEnterUnreadDivider(){
        return enterUnreadMessageDividerLine;
    }

    /**
     * Divider marker: text, type and room fields all stay null.
     */
    public Tip(boolean enterUnreadDivider){
        this.enterUnreadMessageDividerLine = enterUnreadDivider;
    }

    public Tip(String txt, TipType tipType, String roomname) {
        this.txt = txt;
        this.tipType = tipType;
        this.roomname = roomname;
    }

    public Tip(String txt) {
        this.txt = txt;
    }

    /**
     * Used when the tip lists the invited friends' ids.
     */
    public Tip(String txt, Set<String> inviteFriends, TipType tipType, String roomname) {
        this.txt = txt;
        this.inviteFriends = inviteFriends;
        this.tipType = tipType;
        this.roomname = roomname;
    }

    /**
     * Same argument types as the three-string constructor apart from an extra String; here ownerId
     * comes before roomname, so argument order decides which field each value fills.
     */
    public Tip(String txt, TipType tipType, String ownerId, String roomname) {
        this.txt = txt;
        this.tipType = tipType;
        this.ownerId = ownerId;
        this.roomname = roomname;
    }

    public String getRevokedMsgId() {
        return revokedOFMsgId;
    }

    public void setRevokedMsgId(String revokedOFMsgId) {
        this.revokedOFMsgId = revokedOFMsgId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomname;
    }

    public void setRoomName(String roomname) {
        this.roomname = roomname;
    }

    public String getTxt() {
        return txt;
    }

    public Set<String> getInviteFriends() {
        return inviteFriends;
    }

    public void setInviteFriends(Set<String> inviteFriends) {
        this.inviteFriends = inviteFriends;
    }

    public TipType getTipType() {
        return tipType;
    }

    public void setTipType(TipType tipType) {
        this.tipType = tipType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }


    public boolean isRevokeMsg() {
        // Calling equals on the constant makes this false, not a NullPointerException, when
        // tipType is null.
        return TipType.revokeMsg.equals(tipType);
    }
}
