/*
 * Extends BaseUser with an online state string, a privilege level, a duty string and a selection
 * flag, and answers role and online checks from them.
 */
package org.alrenor.model;

import java.io.Serializable;

import org.alrenor.ui.im.model.IMFriendBean;

public class QzMember extends BaseUser implements Serializable {
	private String onLineState;

	/**
	 * True only when onLineState equals ONLINE ("5"); null, OFFLINE or any other string counts as
	 * offline.
	 */
	public boolean isOnLine() {
		return ONLINE.equals(onLineState);
	}
	
	public QzMember(){}
	
	/**
	 * Passes the friend bean to copyFromBaseUser; onLineState stays null and privilege stays
	 * MEMBER until they are set.
	 */
	public QzMember(IMFriendBean member){
		copyFromBaseUser(member);
	}

	public void setOnLineState(String onLineState) {
		this.onLineState = onLineState;
	}

	public static final String ONLINE = "5";
	public static final String OFFLINE = "6";
	/**
	 * Defaults to MEMBER (3). isOwner, isAdmin, isCustomMember and isSuperUser compare against 1
	 * to 4, so any other value makes all four false.
	 */
	private int privilege = MEMBER; // 身份
	public static final int OWNER = 1;
	public static final int ADMIN = 2;
	public static final int MEMBER = 3;
	public static final int SUPER_USER = 4;
	private String duty;
	private boolean isSelect;

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	public boolean isCustomMember() {
		return MEMBER == privilege;
	}

	public boolean isAdmin() {
		return ADMIN == privilege;
	}

	public boolean isOwner() {
		return OWNER == privilege;
	}
	
	public boolean isSuperUser() {
		return SUPER_USER == privilege;
	}
	
	public boolean isAdminOrOwner() {
		return isAdmin() || isOwner();
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
}
