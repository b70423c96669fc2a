/*
 * Read-only pair of user id and display name. It is Serializable so it can be passed along with
 * its discussion.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 赞过讨论的用户<br/>
 */
public class SupportUser implements Serializable {
	private String userId;
	private String fullName;

	public String getUserId() {
		return userId;
	}

	public String getFullName() {
		return fullName;
	}
}
