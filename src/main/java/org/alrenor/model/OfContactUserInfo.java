/*
 * Carries no fields, and toString always returns the same fixed text.
 */
package org.alrenor.model;

/**
 * User details the chat server keeps for a contact (OfContactBean.userinfos).
 */
public class OfContactUserInfo {

	@Override
	public String toString() {
		return "OfContactUserInfo []";
	}
}
