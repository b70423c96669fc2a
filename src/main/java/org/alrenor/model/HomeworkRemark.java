/*
 * Holds only the list under data, so callers should allow for it being null.
 */
package org.alrenor.model;

import java.util.List;

/**
 * The canned remarks a teacher can pick when correcting homework, as the server lists them.
 */
public class HomeworkRemark {
	private List<HomeworkRemarkBean> data;

	public List<HomeworkRemarkBean> getData() {
		return data;
	}
}
