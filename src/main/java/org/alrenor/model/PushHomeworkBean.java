/*
 * Read-only push payload with no setters: circleId picks the circle and msg is the text to show.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * Data of a $HOMEWORK$ push: the circle the homework was given in and the text to show.
 */
public class PushHomeworkBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String circleId;

	private String msg;

	public String getCircleId() {
		return circleId;
	}

	public String getMsg() {
		return msg;
	}
}
