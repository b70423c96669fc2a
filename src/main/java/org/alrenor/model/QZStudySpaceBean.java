/*
 * Read-only course record with two nested types, which together form a tree of course, lessons and
 * topics. The same class is built from both the list reply and the detail reply, so either lesson
 * list can be null depending on which reply built the bean. All three types are Serializable, so
 * the whole tree can travel as one object.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.util.List;

/**
 * One course of a class's study space, as listed by {clazzId}/courses and read by courses/{id}.
 * openTime is in milliseconds, 0 when the course has not been opened. The list shows the latest
 * lessons, the course detail all of them.
 */
public class QZStudySpaceBean implements Serializable {

	private String id;

	private String ownerId;

	private String courseName;

	private String fullName;

	private String coverUrl;

	private String userAvatar;

	private String description;

	/**
	 * A value of zero means the course is not opened, so test for 0 before formatting the value as
	 * a date.
	 */
	private long openTime;

	/**
	 * A count reported by the server, not derived from either lesson list.
	 */
	private int recordNum;

	private List<LessonBean> latestLessons;

	private List<LessonBean> allLessons;

	public String getId() {
		return id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getDescription() {
		return description;
	}

	public long getOpenTime() {
		return openTime;
	}

	public int getRecordNum() {
		return recordNum;
	}

	public List<LessonBean> getLatestLessons() {
		return latestLessons;
	}

	public List<LessonBean> getAllLessons() {
		return allLessons;
	}

	/**
	 * One lesson of a course. status "1" means the lesson is closed to the class, "0" open. The
	 * topics are the pages of the lesson.
	 */
	public static class LessonBean implements Serializable {

		private String id;

		private String lessonName;

		/**
		 * A text code, so compare it with "1" rather than parsing it.
		 */
		private String status;

		private String description;

		private List<TopicBean> topicList;

		public String getId() {
			return id;
		}

		public String getLessonName() {
			return lessonName;
		}

		public String getStatus() {
			return status;
		}

		public String getDescription() {
			return description;
		}

		public List<TopicBean> getTopicList() {
			return topicList;
		}
	}

	/**
	 * One topic (page) of a lesson, opened as a web page by its id.
	 */
	public static class TopicBean implements Serializable {

		private String id;

		private String topicName;

		public String getId() {
			return id;
		}

		public String getTopicName() {
			return topicName;
		}
	}
}
