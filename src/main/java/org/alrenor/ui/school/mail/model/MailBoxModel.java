/*
 * Read-only mailbox entry. name identifies the box and unread holds the count to show beside it.
 */
package org.alrenor.ui.school.mail.model;

/**
 * One mailbox of the school mail (inbox, draft, sendbox, trash) with its unread count, as listed
 * by the mailBoxes request.
 */
public class MailBoxModel {

	private int id;
	/**
	 * The box's key: "inbox", "draft", "sendbox" or "trash".
	 */
	private String name;
	private int unread;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getUnread() {
		return unread;
	}
}
