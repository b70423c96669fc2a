/*
 * Serializable data holder read through getters. Only clazzId has a setter, so the class id is the
 * one field that code can change after the bean is built.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * One class space of the logged-in user, as listed by classes/myspaces. Screens of the space get
 * it as the "bean" extra and read the class id, the user's own id and his role in the class
 * ("6" space admin, "1" teacher, "3" parent, "4" student). status "0" means the space is open.
 * bubbleList tells which sections of the space have something new.
 */
public class ClazzBean implements Serializable {

	private String clazzId;

	private String clazzName;

	private String coverUrl;

	private String userId;

	/**
	 * Kept as a String, so role checks must compare text such as "6", not ints.
	 */
	private String roleInClazz;

	private String status;

	/**
	 * Null unless it has been filled in, so check it before reading.
	 */
	private ClassSpaceStatus bubbleList;

	public String getClazzId() {
		return clazzId;
	}

	public void setClazzId(String clazzId) {
		this.clazzId = clazzId;
	}

	public String getClazzName() {
		return clazzName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoleInClazz() {
		return roleInClazz;
	}

	public String getStatus() {
		return status;
	}

	public ClassSpaceStatus getBubbleList() {
		return bubbleList;
	}
}
