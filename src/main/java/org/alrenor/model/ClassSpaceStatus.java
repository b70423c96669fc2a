/*
 * Holds one string flag per class-space section. A section has news only when its flag is exactly
 * "1", and isNewPush is true when any of the six sections does.
 */
package org.alrenor.model;

import java.io.Serializable;

public class ClassSpaceStatus implements Serializable {
	public String NOTICE; //公告
	public String COURSE;
	public String HOMEWORK;
	public String HOMEWORKEX;
	public String TIMELINE;
	public String FEEDBACK;
	
	/**
	 * Only the exact string "1" counts, so null, "0" or any other value reads as false.
	 */
	private final String PUSH_NEW="1";
	private final String PUSH_NONE = "0";

	public boolean isNotice() {
		return PUSH_NEW.equals(NOTICE);
	}

	public boolean isCourse() {
		return PUSH_NEW.equals(COURSE);
	}

	public boolean isHomework() {
		return PUSH_NEW.equals(HOMEWORK);
	}
	
	public boolean isHomeworkEx() {
		return PUSH_NEW.equals(HOMEWORKEX);
	}

	public boolean isTimeLine() {
		return PUSH_NEW.equals(TIMELINE);
	}

	public boolean isFeedback() {
		return PUSH_NEW.equals(FEEDBACK);
	}
	
	public boolean isNewPush(){
		return (this.isNotice() || this.isCourse() || this.isHomework()||this.isHomeworkEx() || this.isTimeLine() || this.isFeedback());
	}
}
