/*
 * Read-only item data for the homework lists. It is Serializable so a whole item can be handed to
 * another screen as an extra. The times are long values, while costTime and the attachments stay
 * as raw text.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

import org.alrenor.model.QzCourseBean;

/**
 * 圈子作业列表item实体<br/>
 * One homework of a circle as the teacher and student lists show it. fileUrl holds the
 * attachments joined by ';'. state is the student's progress (0-3, see homework_submitState_*).
 */
public class HomeworkListModel implements Serializable {
	/** 作业ID */
	private String homeworkId;
	/** 圈子ID */
	private String circleId;
	/** 发布老师 */
	private String teacherId;
	private String teacherName;
	/** 科目 */
	private QzCourseBean circleCourse;
	/** 内容 */
	private String content;
	/** 用时(分钟) */
	private String costTime;
	/** 发布时间 */
	private long crtTime;
	/** 截止时间 */
	private long lastestFinish;
	/** 附件 */
	private String fileUrl;
	/** 回复数 */
	private int countNum;
	/** 状态 */
	private int state;
	/** 评价方式 */
	private int evaluationId;

	public String getHomeworkId() {
		return homeworkId;
	}

	public String getCircleId() {
		return circleId;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public QzCourseBean getCircleCourse() {
		return circleCourse;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Returns the minutes as the raw string, not a number, so callers must parse it before any
	 * arithmetic.
	 */
	public String getCostTime() {
		return costTime;
	}

	public long getCrtTime() {
		return crtTime;
	}

	public long getLastestFinish() {
		return lastestFinish;
	}

	/**
	 * Returns the joined string as it is; split it on ';' to get the single attachments.
	 */
	public String getFileUrl() {
		return fileUrl;
	}

	public int getCountNum() {
		return countNum;
	}

	/**
	 * Returns the raw progress code; display code maps it to a label.
	 */
	public int getState() {
		return state;
	}

	public int getEvaluationId() {
		return evaluationId;
	}
}
