/*
 * Read-only post body. It is Serializable so it can be passed in an Intent or Bundle together with
 * its post.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 讨论内容<br/>
 * The body of a discussion post as the board stores it: its text and photo URLs.
 */
public class Content implements Serializable {
	private String text;
	private ArrayList<String> photos;

	public String getText() {
		return text;
	}

	public ArrayList<String> getPhotos() {
		return photos;
	}
}
