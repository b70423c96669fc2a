/*
 * Class member that can be sorted, grouped by the upper-case first letter of its pinyin and then
 * ordered by fullName under Chinese collation. setPinyin must run before compareTo can use the
 * groups, because sortLetters starts out null. The ordering works like BaseContact's, except that
 * two null fullNames compare as 0 in most branches.
 */
package org.alrenor.model;

import android.text.TextUtils;

import java.text.Collator;

import org.alrenor.utils.Utils;

public class ClassUser implements Comparable<ClassUser> {

	private String userId;

	private String roleInClazz;

	private String fullName;

	private String avatar;
	
	private String pinyin;
	private String sortLetters; //显示数据拼音的首字母

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getRoleInClazz() {
		return roleInClazz;
	}

	public void setRoleInClazz(String roleInClazz) {
		this.roleInClazz = roleInClazz;
	}
	
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
	public String getPinyin() {
		return pinyin;
	}
	/**
	 * Sets sortLetters to the upper-case first character when the pinyin is non-empty and
	 * Utils.isValidUsername accepts it. Otherwise it sets "#".
	 */
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
		if(!TextUtils.isEmpty(pinyin)&&Utils.isValidUsername(pinyin))
			setSortLetters(pinyin.substring(0, 1).toUpperCase());
		else
			setSortLetters("#");
	}
	/**
	 * Lettered groups come first, ordered as strings, then the "#" group, and entries within a
	 * group are ordered by fullName. For example, "C" against "#" gives -1 and "C" against "A"
	 * gives 2.
	 */
	@Override
	public int compareTo(ClassUser another) {
		int ret=-1;
		try {	
			if(sortLetters.equals("#")){
				if(another.sortLetters.equals("#")){
					// Two null fullNames give 0. A null fullName on this side against a named
					// entry gives -1.
					if(fullName==null)
						ret= another!=null&&another.fullName==null ? 0 : -1;
					else if (another==null||another.fullName==null)
						ret= 1;
					else
					ret= Collator.getInstance(java.util.Locale.CHINA).compare(fullName, another.fullName);
				}
				else
					ret= 1;
			}else{
				// This side is not "#", so a "#" on the other side puts this entry first.
				if(another.sortLetters.equals("#"))
					if(!sortLetters.equals("#")){
						ret= -1;
					}else{						
						if(fullName==null)
							ret= -1;
						else if (another==null||another.fullName==null)
							ret= 1;
						else
						ret= Collator.getInstance(java.util.Locale.CHINA).compare(fullName, another.fullName);
					}
				else
					if(sortLetters.equals(another.sortLetters)){
						if(fullName==null)
							ret= another!=null&&another.fullName==null ? 0 : -1;
						else if (another==null||another.fullName==null)
							ret= 1;
						else
						ret= Collator.getInstance(java.util.Locale.CHINA).compare(fullName, another.fullName);
					}else{
						ret= sortLetters.compareTo(another.sortLetters);
					}
			}	
		} catch (Throwable e) {
			// Reached when sortLetters is null on either side or another is null. Only fullName is
			// compared then.
			if(fullName==null)
				ret= another!=null&&another.fullName==null ? 0 : -1;
			else if (another==null||another.fullName==null)
				ret= 1;
			else
			ret= Collator.getInstance(java.util.Locale.CHINA).compare(fullName, another.fullName);
		}
		return ret;
	}
}
