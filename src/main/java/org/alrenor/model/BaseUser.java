/*
 * Serializable user profile whose equality, and so its hash key, depends only on userId. Sorting
 * is by name under Chinese collation. avatarUrlPre is derived from avatarUrl on demand and cached,
 * and setAvatarUrl clears that cache so the two stay in step. copyFromBaseUser copies another
 * user's fields into this one through the setters.
 */
package org.alrenor.model;

import java.io.Serializable;
import java.text.Collator;

import org.alrenor.utils.BxStringUtil;

public class BaseUser implements Serializable,Comparable<BaseUser>{

	protected String userId;
	protected String name;
	protected String phoneNo;
	protected String scUserId;
 
	protected String avatarUrl;
	protected String schoolId;
	protected String schoolName;
	protected String url_adapter;
    protected String url_bxq;
	protected String childUserId;
	protected String childScUserId;
	/**
	 * Held as a string here. isTeacher matches the value "2".
	 */
	protected String role;
	protected String coverUrl;
	/**
	 * Cache of BxStringUtil.toPreUrl(avatarUrl). Null means it has not been computed yet.
	 */
	protected String avatarUrlPre;
	
	/**
	 * Comparing from the "2" literal makes a null role give false rather than throw.
	 */
	public boolean isTeacher(){		
		return "2".equals(role);
	}
	
	public BaseUser(){		
		
	}
	
	/**
	 * avatarUrlPre is not set here, so the first getAvatarUrlPre call derives it from avatarUrl.
	 */
	public BaseUser(String userId, String name, String phoneNo,
			String scUserId,String avatarUrl, String schoolId,
			String schoolName, String url_adapter, String url_bxq,
			String childUserId, String childScUserId, String role, String coverUrl) {
		super();
		this.userId = userId;
		this.name = name;
		this.phoneNo = phoneNo;
		this.scUserId = scUserId;
		this.avatarUrl = avatarUrl;
		this.schoolId = schoolId;
		this.schoolName = schoolName;
		this.url_adapter = url_adapter;
		this.url_bxq = url_bxq;
		this.childScUserId = childScUserId;
		this.childUserId = childUserId;
		this.role = role;
		this.coverUrl = coverUrl;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public String getScUserId() {
		return scUserId;
	}
	public void setScUserId(String scUserId) {
		this.scUserId = scUserId;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}
	/**
	 * Clears the cache before storing the new URL, so the next getAvatarUrlPre call derives from
	 * the new value.
	 */
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrlPre = null;
		this.avatarUrl = avatarUrl;
	}
	public String getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}
	public String getSchoolName() {
		return schoolName;
	}
	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
	public String getUrl_adapter() {
		return url_adapter;
	}
	public void setUrl_adapter(String url_adapter) {
		this.url_adapter = url_adapter;
	}
	public String getUrl_bxq() {
		return url_bxq;
	}
	public void setUrl_bxq(String url_bxq) {
		this.url_bxq = url_bxq;
	}
	 
	public String getChildUserId() {
		return childUserId;
	}
	public void setChildUserId(String childUserId) {
		this.childUserId = childUserId;
	}
	public String getChildScUserId() {
		return childScUserId;
	}
	public void setChildScUserId(String childScUserId) {
		this.childScUserId = childScUserId;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	/**
	 * A null result from toPreUrl is not kept, so it is computed again on the next call.
	 */
	public String getAvatarUrlPre() {
		if(avatarUrlPre==null){			
			avatarUrlPre= BxStringUtil.toPreUrl(this.avatarUrl);		
		}
		return avatarUrlPre;
	}
	/**
	 * The value set here stays in use until the next setAvatarUrl clears it.
	 */
	public void setAvatarUrlPre(String avatarUrlPre) {
		this.avatarUrlPre = avatarUrlPre;
	}
	/**
	 * Uses only userId, which matches equals. A null userId hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}
	/**
	 * Keyed on userId, while BaseContact is keyed on scUserId.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseUser other = (BaseUser) obj;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * A null name on this side gives -1 whatever the other holds. A non-null name against a null
	 * other or null other name gives 1. Otherwise the names are compared with a Chinese-locale
	 * Collator.
	 */
	@Override
	public int compareTo(BaseUser another) {
		return name==null?-1:(another==null||another.name==null)?1:Collator.getInstance(java.util.Locale.CHINA).compare(name, another.name);
	}
	
	/**
	 * A null argument leaves this user unchanged. Every field except avatarUrlPre is copied, and
	 * setAvatarUrl resets that cache. userId is copied too, which changes this object's hashCode,
	 * so it should not be sitting in a hash-based collection while this runs.
	 */
	public void copyFromBaseUser(BaseUser other) {
		 
		if(other==null)
			return;
		this.setAvatarUrl(other.getAvatarUrl());
		this.setName(other.getName());
		this.setPhoneNo(other.getPhoneNo());
		this.setSchoolId(other.getSchoolId());
		this.setSchoolName(other.getSchoolName());
		this.setScUserId(other.getScUserId());
		this.setUrl_adapter(other.getUrl_adapter());
		this.setUserId(other.getUserId());
		this.setUrl_bxq(other.getUrl_bxq());
	
		this.setChildScUserId(other.getChildScUserId());
		this.setChildUserId(other.getChildUserId());

		this.setRole(other.getRole());
		this.setCoverUrl(other.getCoverUrl());
	 
	}	
}
