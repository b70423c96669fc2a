/*
 * Contact entry that can be serialized and sorted, with identity based only on scUserId. setPinyin
 * derives sortLetters, the group key that compareTo uses first. Entries in lettered groups come
 * before the "#" group, and names within a group are ordered by Chinese collation. avatarUrlPre is
 * built from avatarUrl the first time it is asked for and then kept.
 */
package org.alrenor.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;

import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.Utils;

public class BaseContact implements Serializable, Comparable<BaseContact>{
	private String name;
	private String scUserId;
	private String department;
	private String mobiles;
	private String landline;
	private String pinyin;
	private String titles;	
	private int role;
	private int weight;
	private String orgId;
	private String avatarUrl;	
	private String userId;
	private String avatarUrlPre;
	private String sortLetters; //显示数据拼音的首字母
	private String coverUrl;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Computed with BxStringUtil.toPreUrl on the first call and cached. setAvatarUrl here does not
	 * clear the cache, so a URL set after that first call is not reflected. A null result is not
	 * cached, so it is computed again next time.
	 */
	public String getAvatarUrlPre() {
		if(avatarUrlPre==null){			
			avatarUrlPre= BxStringUtil.toPreUrl(this.avatarUrl);		
		}
		return avatarUrlPre;
	}	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	public String getCoverUrl() {
		return coverUrl;
	}
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public int getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role = role;
	}
	public String getTitles() {
		return titles;
	}
	public void setTitles(String titles) {
		this.titles = titles;
	}
	public String getPinyin() {
		return pinyin;
	}
	/**
	 * Also sets sortLetters. A non-empty pinyin accepted by Utils.isValidUsername gives its first
	 * character in upper case (for example, "zhang" gives "Z" if accepted). A null or empty
	 * pinyin, or one that is rejected, gives "#".
	 */
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
		if(!TextUtils.isEmpty(pinyin)&&Utils.isValidUsername(pinyin))
			setSortLetters(pinyin.substring(0, 1).toUpperCase());
		else
			setSortLetters("#");
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getScUserId() {
		return scUserId;
	}
	public void setScUserId(String scUserId) {
		this.scUserId = scUserId;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getMobiles() {
		return mobiles;
	}
	public void setMobiles(String mobiles) {
		this.mobiles = mobiles;
	}
	public String getLandline() {
		return landline;
	}
	public void setLandline(String landline) {
		this.landline = landline;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	/**
	 * Uses only scUserId, which matches equals. A null scUserId hashes to 31 (31 * 1 + 0).
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((scUserId == null) ? 0 : scUserId.hashCode());
		return result;
	}
	/**
	 * Two contacts are equal when they are the same concrete class and have the same scUserId,
	 * with two nulls counting as equal. All other fields are ignored, so contacts that share an
	 * scUserId collapse into one HashMap key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseContact other = (BaseContact) obj;
		if (scUserId == null) {
			if (other.scUserId != null)
				return false;
		} else if (!scUserId.equals(other.scUserId))
			return false;
		return true;
	}
	/**
	 * Orders by group first, then by name. "A" before "#" gives -1, "#" before "B" gives 1, and
	 * "B" against "D" gives -2 from String.compareTo. Within a group, names use Chinese collation,
	 * and a null name on this side always gives -1.
	 */
	@Override
	public int compareTo(BaseContact another) {
		
		int ret=-1;
		try {	
			if(sortLetters.equals("#")){
				if(another.sortLetters.equals("#")){
					if(name==null)
						ret= -1;
					else if (another==null||another.name==null)
						ret= 1;
					else
					ret= Collator.getInstance(java.util.Locale.CHINA).compare(name, another.name);
				}
				else
					ret= 1;
			}else{
				// This side is not "#", so a "#" on the other side puts this entry first.
				if(another.sortLetters.equals("#"))
					if(!sortLetters.equals("#")){
						ret= -1;
					}else{						
						if(name==null)
							ret= -1;
						else if (another==null||another.name==null)
							ret= 1;
						else
						ret= Collator.getInstance(java.util.Locale.CHINA).compare(name, another.name);
					}
				else
					if(sortLetters.equals(another.sortLetters)){
						if(name==null)
							ret= -1;
						else if (another==null||another.name==null)
							ret= 1;
						else
						ret= Collator.getInstance(java.util.Locale.CHINA).compare(name, another.name);
					}else{
						// Different letter groups are compared as plain strings.
						ret= sortLetters.compareTo(another.sortLetters);
					}
			}	
		} catch (Throwable e) {
			// Reached when sortLetters is null on either side (setPinyin was never called) or
			// another is null. Only names are compared then.
			if(name==null)
				ret= -1;
			else if (another==null||another.name==null)
				ret= 1;
			else
			ret= Collator.getInstance(java.util.Locale.CHINA).compare(name, another.name);
		}
		return ret;
	}
	@Override
	public String toString() {
		return "BaseContact [name=" + name + ", scUserId=" + scUserId
				+ ", department=" + department + ", mobiles=" + mobiles
				+ ", landline=" + landline + ", pinyin=" + pinyin + ", titles="
				+ titles + ", role=" + role + ", weight=" + weight
				+ ", orgId=" + orgId + ", avatarUrl=" + avatarUrl + ", userId="
				+ userId + "]";
	}
	
	/**
	 * True only when role equals 2.
	 */
	public boolean isTeacher(){			
		return this.role==2;
	}
	
}
