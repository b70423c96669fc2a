/*
 * Read-only reply. It is Serializable so a reply can travel with its discussion in an Intent or
 * Bundle, and it exposes no setters once loaded.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 讨论的一条回复<br/>
 * One reply under a discussion, with the board's short keys: i replier's user id, f replier's
 * full name, t reply time stamp (also the key for deleting it), c reply text.
 */
public class Reply implements Serializable {
	private String i;
	private String f;
	private String t;
	private String c;

	public String getI() {
		return i;
	}

	public String getF() {
		return f;
	}

	public String getT() {
		return t;
	}

	public String getC() {
		return c;
	}
}
