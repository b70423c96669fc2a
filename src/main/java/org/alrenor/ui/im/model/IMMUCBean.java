/*
 * Group chat room model holding a room ID, a display name, an owner, a set of member names, and
 * notification, voice and public-room flags. Member and owner identifiers given as full addresses
 * are cut to their local part with Smack's StringUtils.parseName before storing, so the set holds
 * bare names. Attaching a QZBean through setName(QZBean, QzMucBean) makes the room report itself
 * as non-public from then on. Equality and hashing use only the room ID, while compareTo orders
 * rooms by name using the default-locale Collator.
 */
package org.alrenor.ui.im.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.HashSet;
import java.util.Set;

import org.alrenor.Constants;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.utils.LogUtils;
import org.jivesoftware.smack.util.StringUtils;

public class IMMUCBean implements  Serializable,Comparable<IMMUCBean>{
	public static final String MEMBER_JID_DEVIDER=",";
	public static final int NAME_MAXLENGTH=20;
	private String name;
	private String id;
	private Set<String> memberJids;
	private String ownerId;
	private boolean msgNotifiy=true;
	private boolean voice=true;
	private boolean publicRoom=true;
	private QZBean  qzBean;
	
	public IMMUCBean() {}
	public IMMUCBean(String roomId) {
		id=roomId;
	}
	public IMMUCBean(String name, String id, Set<String> memberJids) {
		super();
		this.name = name;
		this.id = id;
		this.memberJids = memberJids;
	}
	public IMMUCBean(String name, String id, Set<String> memberJids,boolean msgNotifiy,String ownerId,boolean voiceOk) {
		super();
		this.name = name;
		this.id = id;
		this.msgNotifiy = msgNotifiy;
		this.ownerId=ownerId;
		this.memberJids = memberJids;
		this.voice=voiceOk;
	}
	
	/**
	 * Once a QZBean is attached this returns false, and it also overwrites the stored flag with
	 * false as a side effect.
	 */
	public boolean isPublicRoom() {
		if(qzBean!=null){
			publicRoom=false;
		}
		return publicRoom;
	}
	public void setPublicRoom(boolean publicRoom) {
		// Calls are ignored while a QZBean is attached, so that room cannot be made public.
		if(qzBean==null){
			this.publicRoom = publicRoom;	
		}
	}
	
	public String getShowName() {
		return name!=null?name:id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Names the room from the group name alone; the public setName uses it when no QZBean is
	 * given.
	 */
	private void setName(QzMucBean qzMuc){
		if(Constants.QZ.visible){
			name = qzMuc.getGroupName();
		}else{
			name = qzMuc.getGroupName();
		}
	}
	/**
	 * With a non-null qz and the visible flag on, the name is qz's name, then
	 * Constants.QZ.emptyText, then the group name. A null qz delegates to the private overload and
	 * leaves qzBean unset.
	 */
	public void setName(QZBean qz,QzMucBean qzMuc) {
		if(qz==null){
			setName(qzMuc);
			return;
		}
		qzBean=qz;
		if(Constants.QZ.visible){	
			name = qz.getName()+Constants.QZ.emptyText+qzMuc.getGroupName();
		}else{
			name = qzMuc.getGroupName();	
		}
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean isVoice() {
		return voice;
	}
	public void setVoice(boolean voice) {
		this.voice = voice;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		// A null owner is ignored and the previous value is kept. An address such as
		// "alice@host/res" is stored as "alice" so it matches the bare names in the member set.
		if (ownerId!=null) {
			if (ownerId.contains("@")) {
				this.ownerId = StringUtils.parseName(ownerId);
			}else {
				this.ownerId = ownerId;
			}
		}
	}
	public void removeMember(String removedMemberJid){
		if(memberJids!=null){
			// Addresses are reduced to their local part, the same way appendMembers stores them,
			// so that a full address still removes the stored name.
			if(removedMemberJid.contains("@")){
				memberJids.remove(StringUtils.parseName(removedMemberJid));
			}else{
				memberJids.remove(removedMemberJid);
			}
		}
		
	}
	public String getMemberJidString(){
		if (memberJids!=null && !memberJids.isEmpty()) {
			// Returns the set's own toString form, e.g. "[a, b]". A null or empty set gives an
			// empty string.
			return memberJids.toString();
		}
		return "";
	}
	public int getMemberCount(){
		int memberCnt=0;
		if (memberJids!=null) {
			LogUtils.debug(getClass().getName(), " muc member count:"+memberJids.size());
			// Adds the owner to the member set permanently, so the owner is counted even when
			// absent from the set. Because it is a set, the owner is never counted twice: members
			// {a,b} with owner c gives 3, and with owner a gives 2.
			if (ownerId!=null) {
				memberJids.add(ownerId);
			}
			memberCnt=memberJids.size();
		}else{
			LogUtils.debug(getClass().getName(), " muc member count: 0");
		}
		return memberCnt;
	}

	public Set<String> getMemberJids() {
		return memberJids;
	}
	public void setMemberJids(Set<String> memberJids) {
		this.memberJids = memberJids;
	}
	public void appendMembers(Set<String> addedMemberJids){
		// Creates the set on first use. Null entries are skipped and addresses are stored as their
		// local part.
		if(memberJids==null){
			memberJids=new HashSet<String>();
		}
		for(String addMemberJid:addedMemberJids){
			if (addMemberJid != null) {
				if(addMemberJid.contains("@")){
					memberJids.add(StringUtils.parseName(addMemberJid));	
				}else{
					memberJids.add(addMemberJid);
				}
			}
		}
	}
	public boolean isMsgNotifiy() {
		return msgNotifiy;
	}
	public void setMsgNotifiy(boolean msgNotifiy) {
		this.msgNotifiy = msgNotifiy;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IMMUCBean other = (IMMUCBean) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "IMMUCBean [name=" + name + ", id=" + id + ", memberJids=" + memberJids + ", ownerId=" + ownerId
				+ ", msgNotifiy=" + msgNotifiy + "]";
	}
	@Override
	public int compareTo(IMMUCBean another) {
		// A null argument sorts this room after it. When both names are null the IDs are compared,
		// and a room with no name sorts before one with a name.
		int result=1;
		if(another!=null){
			 if (name == null && another.name == null) {
				 result=id.compareTo(another.getId());
			 } else if (name == null) {
				 result=-1;
			 } else if (another.name == null) {
				result=1;
			 }else{
			    Collator c = Collator.getInstance();
			    result=c.compare(name, another.name);
			 }
		}
		return result;
	}
	
}
