/*
 * Keeps a name, description, avatar id and unread count in private fields.
 */
package org.alrenor.model;

public class QZFunBean {
	private String name;
	private String desc;
	private int avatarId;
	private int unReadCnt;
}
