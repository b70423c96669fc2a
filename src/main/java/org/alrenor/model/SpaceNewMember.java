/*
 * Page wrapper holding only the list of join requests under data.
 */
package org.alrenor.model;

import java.util.List;

/**
 * Answer of classes/{id}/applicant: one page of the requests to join the space.
 */
public class SpaceNewMember {

	private List<SpaceNewMemberBean> data;

	public List<SpaceNewMemberBean> getData() {
		return data;
	}
}
