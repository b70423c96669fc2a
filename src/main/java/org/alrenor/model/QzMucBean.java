/*
 * Mutable room record whose identity is groupId alone. Both equals and hashCode use it, so a room
 * stays the same set or map entry even if its name or circle changes.
 */
package org.alrenor.model;

import java.io.Serializable;

/**
 * A group chat room belonging to a circle. Two beans are equal when their groupId is equal.
 */
public class QzMucBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String circleId;

	private String groupId;

	private String groupName;

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof QzMucBean)) {
			return false;
		}
		String other = ((QzMucBean) o).groupId;
		// Null-safe: two beans whose groupId is null are equal.
		return groupId == null ? other == null : groupId.equals(other);
	}

	@Override
	public int hashCode() {
		// Must stay in step with equals. Changing the groupId of a bean already held in a HashSet
		// would change its hash, and the set could no longer find it.
		return groupId == null ? 0 : groupId.hashCode();
	}

	@Override
	public String toString() {
		return "QzMucBean [circleId=" + circleId + ", groupId=" + groupId
				+ ", groupName=" + groupName + "]";
	}
}
