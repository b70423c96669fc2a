/*
 * Builds a school's module list from a JSON array, skipping entries that fail to parse and any
 * duplicate module id, then orders it by orderIndex. setAccNo derives richName from the current
 * schoolName and the application's name for the account. existModule finds a module's position in
 * the sorted list.
 */
package org.alrenor.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.alrenor.BxApplication;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MySchool {
	String tag = "MySchool";
	private String id;
	private String schoolName;
	private String accNo;
	private String richName;
	private int unreadNum;
	private ArrayList<MySchoolItem> list = new ArrayList<MySchoolItem>();

	public MySchool() {

	}

	/**
	 * contains uses MySchoolItem.equals, so a repeated moudleId keeps only its first entry.
	 * Entries whose getJSONObject throws are logged and skipped. Collections.sort is stable, so
	 * equal orderIndex values keep their array order.
	 */
	public MySchool(JSONArray ja) {
    	for(int i=0;i<ja.length();i++){
			try {
				MySchoolItem item= new MySchoolItem(ja.getJSONObject(i));
				if (!list.contains(item)) {
					list.add(item);
				}
			} catch (JSONException e) {
				LogUtils.debug(tag, Log.getStackTraceString(e));
			}
    		
    	}
		Collections.sort(list);
	}

	public String getRichName() {
		return richName;
	}

	public ArrayList<MySchoolItem> getlist() {
		return list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public int getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	public String getAccNo() {
		return accNo;
	}

	/**
	 * Reads schoolName at call time, so setSchoolName must come first; otherwise richName begins
	 * with the text null.
	 */
	public void setAccNo(String accNo, BxApplication baseApp) {
		this.accNo = accNo;
		this.richName = schoolName + "-" + baseApp.getRichName(accNo);
	}

	/**
	 * Returns the position in the sorted list, not the id, or -1 when no item has that moudleId.
	 */
	public int existModule(int moduleId) {
		ArrayList<MySchoolItem> model = getlist();
		for (int i = 0; i < model.size(); i++) {
			if (moduleId == model.get(i).getMoudleId()) {
				return i;
			}
		}
		return -1;
	}

}
