/*
 * Holds a contact's display name, phone number and registration state (unregistered, stranger or
 * friend); toString prints all three values.
 */
package org.alrenor.ui.im.roster;

public class MyContact {
	
	String displayName;
	String number;
	
	public enum State{
		
		UNREGISTED, STRANGER, FRIEND
	}
	
	State state;

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public String toString() {
		return "MyContact [displayName=" + displayName + ", number=" + number
				+ ", state=" + state + "]";
	}

}
