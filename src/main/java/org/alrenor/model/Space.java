/*
 * Page wrapper holding only the list of joinable spaces under data.
 */
package org.alrenor.model;

import java.util.List;

/**
 * Answer of classes/allow-join-spaces: one page of the spaces that can be joined.
 */
public class Space {

	private List<SpaceBean> data;

	public List<SpaceBean> getData() {
		return data;
	}
}
