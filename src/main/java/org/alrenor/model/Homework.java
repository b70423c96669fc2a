/*
 * Page wrapper in which count may exceed the size of data, so the two can be compared to tell
 * whether more pages remain.
 */
package org.alrenor.model;

import java.util.List;

/**
 * One page of a class space's homework list: count is the total number of homework matching the
 * filters, data the homework of the requested page.
 */
public class Homework {
	private int count;
	private List<HomeworkBean> data;

	public int getCount() {
		return count;
	}

	public List<HomeworkBean> getData() {
		return data;
	}
}
