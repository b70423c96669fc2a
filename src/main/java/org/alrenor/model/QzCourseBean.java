/*
 * Describes a serializable course by name, circle id, course id, short name and study level.
 * Sorting puts courses with study level 0, which selfDefine reports, after all others, and orders
 * each group by name with a Chinese-locale Collator. equals and hashCode look only at courseName,
 * so two beans with the same name but different ids count as equal in sets and maps.
 */
package org.alrenor.model;

import java.text.Collator;
import java.util.Locale;

public class QzCourseBean implements Comparable<QzCourseBean>, java.io.Serializable {

	private String courseName;

	private String circleId;

	private String courseId;

	private String shortName;

	private int studyLevel;

	public QzCourseBean() {
	}

	public QzCourseBean(String courseName, String circleId, String courseId,
			String shortName, int studyLevel) {
		super();
		this.courseName = courseName;
		this.circleId = circleId;
		this.courseId = courseId;
		this.shortName = shortName;
		this.studyLevel = studyLevel;
	}

	public int getStudyLevel() {
		return studyLevel;
	}

	public void setStudyLevel(int studyLevel) {
		this.studyLevel = studyLevel;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	@Override
	public int compareTo(QzCourseBean another) {
		// Starts at -1, so any case that no branch sets, such as a null courseName on this bean,
		// sorts this bean first.
		int result = -1;
		if (selfDefine()) {
			// A self-defined course ranks after a null or non-self-defined one, so studyLevel 0
			// against studyLevel 2 returns 1.
			if (another == null || !another.selfDefine()) {
				result = 1;
			} else {
				if (courseName != null) {
					if (another.courseName == null) {
						result = 1;
					} else {
						Collator c = Collator.getInstance(Locale.CHINA);
						result = c.compare(courseName, another.courseName);
					}
				}
			}
		} else {
			// Here this course is not self-defined; against a null or self-defined course the
			// result stays -1, so this one comes first.
			if (another != null && !another.selfDefine()) {
				if (courseName != null) {
					if (another.courseName == null) {
						result = 1;
					} else {
						Collator c = Collator.getInstance(Locale.CHINA);
						result = c.compare(courseName, another.courseName);
					}
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((courseName == null) ? 0 : courseName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QzCourseBean other = (QzCourseBean) obj;
		if (courseName == null) {
			if (other.courseName != null)
				return false;
		} else if (!courseName.equals(other.courseName))
			return false;
		return true;
	}

	public boolean selfDefine() {
		return studyLevel == 0;
	}

}
