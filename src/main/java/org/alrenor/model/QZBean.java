package org.alrenor.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.List;
import java.util.Locale;

import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;

/**
 * A circle with its groups, members and unread counters. The natural order puts pinned circles
 * first, then sorts by name.
 */
public class QZBean implements Serializable, Comparable<QZBean> {

	private String iconUrl;

	private String name;

	private String creatorName;

	private String creatorId;

	private String description;

	private String circleId;

	private long crtTime;

	private String teachSpace;

	private List<QzMucBean> groups;

	private List<QzMember> members;

	/**
	 * Groups serialized through JsonTools.listToJson.
	 */
	public String getGroupsJson()
	{
		return JsonTools.listToJson(groups);
	}

	public List<QzMucBean> getGroups()
	{
		return groups;
	}

	public void setGroups(List<QzMucBean> groups)
	{
		this.groups = groups;
	}

	private String iconUrlPre;

	private boolean toTop;

	private int[] unReadCnts;

	public int[] getUnReadCnts() {
		return unReadCnts;
	}

	public void setUnReadCnts(int[] unReadCnts) {
		this.unReadCnts = unReadCnts;
	}

	public List<QzMember> getMembers() {
		return members;
	}

	public void setMembers(List<QzMember> members) {
		this.members = members;
	}

	/**
	 * Returns 0 when members is null, and logs the count on every call.
	 */
	public int getMemberCount() {
		int len = 0;
		if (members != null) {
			LogUtils.debug(getClass().getName(),
					"QZBean member count:" + members.size());
			len = members.size();
		} else {
			LogUtils.debug(getClass().getName(), "QZBean member count: 0");
		}
		return len;
	}

	/**
	 * Derived lazily from iconUrl and cached. setIconUrl clears the cache, so the next call
	 * recomputes it.
	 */
	public String getIconUrlPre() {
		if (iconUrlPre == null) {
			iconUrlPre = BxStringUtil.toPreUrl(iconUrl);
		}
		return iconUrlPre;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		// Dropping the cached preview URL keeps it in step with the new iconUrl.
		this.iconUrlPre = null;
		this.iconUrl = iconUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getCircleId() {
		return circleId;
	}

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}

	public long getCrtTime() {
		return crtTime;
	}

	public void setCrtTime(long crtTime) {
		this.crtTime = crtTime;
	}

	public boolean isToTop() {
		return toTop;
	}

	public void setToTop(boolean toTop) {
		this.toTop = toTop;
	}

	@Override
	public String toString() {
		return "QZBean [iconUrl=" + iconUrl + ", name=" + name
				+ ", creatorName=" + creatorName + ", creatorId=" + creatorId
				+ ", description=" + description + ", circleId=" + circleId
				+ ", crtTime=" + crtTime + ", groups=" + groups + ", members="
				+ members + "]";
	}

	public QZBean(String iconUrl, String name, String creatorName,
			String creatorId, String description, String circleId, long crtTime, List<QzMucBean> groups) {
		super();
		this.iconUrl = iconUrl;
		this.name = name;
		this.creatorName = creatorName;
		this.creatorId = creatorId;
		this.description = description;
		this.circleId = circleId;
		this.crtTime = crtTime;
		this.groups = groups;
	}

	public QZBean(String iconUrl, String name, String creatorName,
			String creatorId, String description, String circleId, long crtTime) {
		super();
		this.iconUrl = iconUrl;
		this.name = name;
		this.creatorName = creatorName;
		this.creatorId = creatorId;
		this.description = description;
		this.circleId = circleId;
		this.crtTime = crtTime;
	}

	public QZBean() {
		super();
	}
	
	public QZBean(String circleId) {
		this.circleId = circleId;
	}

	/**
	 * The first call keeps the passed list itself. Later calls append into that same list, so the
	 * caller's list grows too.
	 */
	public void addMembers(List<QzMember> ms) {
		if (this.members == null) {
			this.members = ms;
		} else {
			this.members.addAll(ms);
		}
	}

	/**
	 * Pinned (toTop) circles come before unpinned ones. Within the same kind, names compare with a
	 * Chinese-locale Collator, and a null name sorts first. A null argument sorts after a pinned
	 * circle and before an unpinned one.
	 */
	@Override
	public int compareTo(QZBean another) {
		int result = -1;
		if (another == null) {
			result = isToTop() ? -1 : 1;
		} else {
			if (isToTop()) {
				if (another.isToTop()) {
					if (name != null) {
						if (another.name == null) {
							result = 1;
						} else {
							Collator c = Collator.getInstance(Locale.CHINA);
							result = c.compare(name, another.name);
						}
					}
				} else {
					result = -1;
				}
			} else {
				if (another.isToTop()) {
					result = 1;
				} else {
					if (name != null) {
						if (another.name == null) {
							result = 1;
						} else {
							Collator c = Collator.getInstance(Locale.CHINA);
							result = c.compare(name, another.name);
						}
					}
				}
			}
		}
		return result;
	}
	
	/***
	 * 有未读消息
	 */
	public boolean hasUnReadInfo(){
		boolean result = false;
		// True once any counter is positive. A null array means nothing is unread.
		if (unReadCnts != null) {
			for (int i : unReadCnts) {
				if (i > 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/***
	 * 公告未读+1
	 */
	public void setNoticeUnreadPlusOne() {
		// First use allocates four counters. Slot 0 is the notice counter that this method raises.
		if (null == unReadCnts) {
			unReadCnts = new int[4];
		}
		unReadCnts[0] += 1;
	}
	
	/**
	 * Relies on List.contains, so matching follows QzMucBean's equals. Null groups give false.
	 */
	public boolean containsGroup(QzMucBean mQzMucBean){
		boolean result = false;
		if (groups != null) {
			result = groups.contains(mQzMucBean);
		}
		return result;
	}

	public String getTeachSpace() {
		return teachSpace;
	}

	public void setTeachSpace(String teachSpace) {
		this.teachSpace = teachSpace;
	}

}
