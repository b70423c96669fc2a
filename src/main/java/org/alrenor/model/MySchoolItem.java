/*
 * Describes one module tile, parsed from a JSON object or built from explicit values. It holds an
 * id, name, icon, order position, trade interface string, and an app id and name. Identity for
 * equals and hashCode is the module id alone, while natural ordering uses orderIndex. Sorting and
 * duplicate checks therefore rest on different keys: two items with equal orderIndex compare as 0
 * without being equal.
 */
package org.alrenor.model;

import org.json.JSONObject;

public class MySchoolItem implements Comparable<MySchoolItem> {
	String tag="MySchoolItem";
	public static final int SCHOOLNOTICE=1;
	public static final int CLSNOTICE=2;
	public static final int CONTACT=3;
	public static final int COURSE=4;
	public static final int ZTC=5;
	public static final int MARK=6;
	public static final int EMAIL=7;
	public static final int SCHEDULE=8;
	public static final int DIGITALCOMPUS=9;
	public static final int CARD=10;
	public static final int DEVICES=11;
	public static final int FAMILYWORK=12;	
	public static final int SALARY=13;

	public static final int BXSMS=14;
	public static final int WEEKWORK=15;
	public static final int SMS=16;
	
	private int moudleId;
	private String moudleName;
	private int unreadNum;
	private String iconUrl;
	private int orderIndex;
	private String tradeInterface;
	private String appId;
	private String appName_android;
	private String download_android;

	public MySchoolItem(int moudleId, String moudleName, String iconUrl, int orderIndex, String tradeInterface, String appId, String appName_android, String download_android) {
		this.moudleId = moudleId;
		this.moudleName = moudleName;
		this.iconUrl = iconUrl;
		this.orderIndex = orderIndex;
		this.tradeInterface = tradeInterface;
		this.appId = appId;
		this.appName_android = appName_android;
		this.download_android = download_android;
	}

	/**
	 * The opt getters do not throw. A missing or unparsable moudleId or orderIndex becomes 0.
	 * unreadNum is not read from the JSON and stays 0 until setUnreadNum.
	 */
	public MySchoolItem(JSONObject jo) {
		this.moudleId=jo.optInt("moudleId");
		this.moudleName=jo.optString("moudleName");
		this.orderIndex=jo.optInt("orderIndex");
		this.iconUrl=jo.optString("iconUrl");
		this.appId = jo.optString("appId");
		this.appName_android = jo.optString("appName_android");
		this.tradeInterface=jo.optString("tradeInterface");

	}

	public String getTradeInterface() {
		return tradeInterface;
	}

	public int getMoudleId() {
		return moudleId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getName() {
		return moudleName;
	}

	public int getUnreadNum() {
		return unreadNum;
	}

	public void setUnreadNum(int unreadNum) {
		this.unreadNum = unreadNum;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName_android() {
		return appName_android;
	}

	public void setAppName_android(String appName_android) {
		this.appName_android = appName_android;
	}

	public String getDownload_android() {
		return download_android;
	}

	public void setDownload_android(String download_android) {
		this.download_android = download_android;
	}

	/**
	 * Orders ascending by orderIndex: an item at 2 against one at 5 gives -3, so it sorts first,
	 * and equal indexes give 0. A null argument yields -1.
	 */
	@Override
	public int compareTo(MySchoolItem another) {
		if (another != null && another instanceof MySchoolItem) {
			return (this.orderIndex - another.orderIndex);
		}
		return -1;
	}

	/**
	 * Two items are equal when their moudleId matches, whatever their names or order. MySchool
	 * relies on this to drop duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof MySchoolItem)) {
			return false;
		}
		return this.moudleId == ((MySchoolItem)o).moudleId;
	}
	
	/**
	 * Returns moudleId so equal items hash alike, keeping hash-based collections consistent with
	 * equals.
	 */
	@Override
	public int hashCode() {
		return this.moudleId;
	}
	
	/**
	 * Leaves out the app id, app name and download fields.
	 */
	@Override
	public String toString() {
		return "MySchoolItem [moudleId=" + moudleId + ", moudleName="
				+ moudleName + ", unreadNum=" + unreadNum + ", iconUrl="
				+ iconUrl + ", orderIndex=" + orderIndex + ", tradeInterface="
				+ tradeInterface + "]";
	}
	
	
	
	
	
}
