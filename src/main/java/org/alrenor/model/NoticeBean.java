package org.alrenor.model;

import java.io.Serializable;

/**
 * Plain public fields with no accessors, so any holder can change them directly. toString prints
 * content in full.
 */
public class NoticeBean implements Serializable{

	public String sn;
	public String title;
	public long releaseDate; //the date of release
	public String releaseUnitName; //the name of release unit
	public String releasePeopleName; //the name of the releasing person
	public String importance;
	public String content; //the body of the notice
	public boolean viewFlag; //the flag that the notice has been viewed
	public String accessoriesList;
	@Override
	public String toString() {
		return "NoticeBean [sn=" + sn + ", title=" + title + ", releaseDate="
				+ releaseDate + ", releaseUnitName=" + releaseUnitName
				+ ", releasePeopleName=" + releasePeopleName + ", importance="
				+ importance + ", content=" + content + ", viewFlag="
				+ viewFlag + ", accessoriesList=" + accessoriesList + "]";
	}

	
	
}
