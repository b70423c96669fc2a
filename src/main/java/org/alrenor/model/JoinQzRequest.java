/*
 * Read-only join request whose int status uses the three codes above; it has no setters.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A request to join a circle. status: 0 pending, 1 agreed, 2 refused.
 */
public class JoinQzRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userName;

	/**
	 * Reads 0, meaning pending, when it has never been set.
	 */
	private int status;

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public int getStatus() {
		return status;
	}
}
