/*
 * Read-only search result with no setters: clazzId identifies the space, and the other three
 * fields describe it.
 */
package org.alrenor.model;

/**
 * One class space found by the search for spaces that can be joined (classes/allow-join-spaces).
 */
public class SpaceBean {

	private String clazzId;

	private String clazzName;

	private String coverUrl;

	private String description;

	public String getClazzId() {
		return clazzId;
	}

	public String getClazzName() {
		return clazzName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getDescription() {
		return description;
	}
}
