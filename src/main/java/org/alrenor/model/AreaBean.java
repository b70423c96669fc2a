/*
 * Immutable area node that is built through the constructor and read through getters. Its
 * equals/hashCode pair lets it serve as a set or map key, and compareTo lets it be sorted by name.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.text.Collator;

/**
 * One node of the organisation tree (province, city, district or school) from getOrgTree, as
 * stored in AreaTable and passed to and from AreaSelectActivity. Equality uses areaId only; the
 * order is by name with a Chinese-locale Collator.
 */
public class AreaBean implements Serializable, Comparable<AreaBean> {
	private static final long serialVersionUID = 1L;

	private String areaId;
	private String areaName;
	private String pId;
	private int level;

	/**
	 * The argument order differs from the field order: name comes first, then parent id, then area
	 * id.
	 */
	public AreaBean(String areaName, String pId, String areaId, int level) {
		this.areaName = areaName;
		this.pId = pId;
		this.areaId = areaId;
		this.level = level;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getpId() {
		return pId;
	}

	@Override
	public int hashCode() {
		// Matches equals: a null areaId hashes to 0, so all beans without an id share one hash
		// value.
		return areaId == null ? 0 : areaId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof AreaBean))
			return false;
		AreaBean other = (AreaBean) obj;
		return areaId == null ? other.areaId == null : areaId.equals(other.areaId);
	}

	@Override
	public int compareTo(AreaBean another) {
		// Null names sort before any named node, and two null names compare as equal.
		if (areaName == null)
			return another.areaName == null ? 0 : -1;
		if (another.areaName == null)
			return 1;
		// Collator.getInstance is called on every comparison rather than cached.
		return Collator.getInstance(java.util.Locale.CHINA).compare(areaName, another.areaName);
	}

	@Override
	public String toString() {
		return areaName;
	}
}
