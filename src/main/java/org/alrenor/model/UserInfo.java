/*
 * Mutable session record with a getter and setter for each field; all fields except the transient
 * currentSessionId travel with Java serialization.
 */
package org.alrenor.model;

import java.io.Serializable;

import org.alrenor.model.server.Data;

/**
 * The logged-in user as kept in user.dat: the login name and password, the login reply's data,
 * the difference between server and local clock, and the chat session now on screen.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String userPassword;
	/**
	 * The login reply's payload, which stays null until setData is called.
	 */
	private Data data;
	/**
	 * Server time minus local time at login, in milliseconds.
	 */
	private long scTimeDiff;
	/**
	 * Id of the chat or group chat on screen, or null. Not kept in user.dat.
	 */
	private transient String currentSessionId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public long getScTimeDiff() {
		return scTimeDiff;
	}

	public void setScTimeDiff(long scTimeDiff) {
		this.scTimeDiff = scTimeDiff;
	}

	public String getCurrentSessionId() {
		return currentSessionId;
	}

	public void setCurrentSessionId(String currentSessionId) {
		this.currentSessionId = currentSessionId;
	}
}
