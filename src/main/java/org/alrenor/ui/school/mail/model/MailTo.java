/*
 * Read-only recipient entry. It is Serializable so it can travel inside the mail that lists it.
 */
package org.alrenor.ui.school.mail.model;

import java.io.Serializable;

/**
 * One recipient of a mail: the receiver's scUserId and name.
 */
public class MailTo implements Serializable {

	private String uId;
	private String uName;

	public String getuId() {
		return uId;
	}

	public String getuName() {
		return uName;
	}
}
