/*
 * Plain holder for the error text, set through setMessage and read through getMessage.
 */
package org.alrenor.model;

/**
 * Error reply of the space server: only its message is shown.
 */
public class BaseError {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
