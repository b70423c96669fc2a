/*
 * Mutable attachment record: each of the three fields has a getter and setter, and the class is
 * Serializable with a fixed version id.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * An attachment of a homework, notice or feed: its URL, file name and category ("image" for
 * pictures).
 */
public class FileBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String name;
	/**
	 * Compare with "image" to tell pictures from other files.
	 */
	private String category;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
