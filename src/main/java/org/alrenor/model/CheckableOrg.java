/*
 * Tracks which contacts under one organisation node are selected. checkMap holds a checked flag
 * per contact. checkedCount and allChecked are counters kept beside the map rather than computed
 * from it, and they are changed by onClick, checkAll, selectAll and clear. initData has to be
 * given the contacts before selectAll or the counts mean anything. getRecvs then collects the
 * contacts flagged true.
 */
package org.alrenor.model;

import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CheckableOrg{    
	
	String orgId;
	String orgName;
    int childCount;
    /**
     * BaseContact keys compare by scUserId, so contacts sharing an scUserId share a single entry.
     */
    HashMap<BaseContact, Boolean> checkMap=new HashMap<BaseContact, Boolean>();
	int checkedCount;
    boolean allChecked;
    List<BaseContact> data;

	public CheckableOrg(String orgId, String orgName) {
		super();
		this.orgId = orgId;
		this.orgName = orgName;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getOrgName() {
		return orgName;
	}
	public int getChildCount() {
		return childCount;
	}
	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
	public int getCheckedCount() {
		return checkedCount;
	}
	public boolean isAllChecked() {
		return allChecked;
	}
	public void setAllChecked(boolean allChecked) {
		this.allChecked = allChecked;
	}
	public HashMap<BaseContact, Boolean> getCheckMap() {
		return checkMap;
	}
	@Override
	public String toString() {
		return "CheckableOrg [orgId=" + orgId + ", orgName=" + orgName
				+ ", childCount=" + childCount + ", checkedCount="
				+ checkedCount + ", allChecked=" + allChecked + "]";
	}
	
	/**
	 * Changes only the counters and the title checkbox, not checkMap. With childCount 3 and
	 * checkedCount 2, checking one more gives 3, sets allChecked and ticks the box. Unchecking
	 * always clears allChecked and the box, and the count never drops below 0.
	 */
	public void onClick(boolean isChecked, CheckBox titleBox){
		if(isChecked){
			checkedCount++;
			if(checkedCount>=childCount&&childCount>0){
				checkedCount=childCount;
				allChecked=true;
				titleBox.setChecked(true);
			}
		}else{
			allChecked=false;
			titleBox.setChecked(false);
			checkedCount--;
			if(checkedCount<0)
				checkedCount=0;
		}
	}
	
	public void clear(){
		checkMap.clear();
		allChecked=false;
		checkedCount =0;
	}
	
	/**
	 * Checking sets the count but leaves checkMap unchanged. allChecked becomes true only if
	 * childCount is above 0. Unchecking also clears the map.
	 */
	public void checkAll(boolean isChecked){
		if(isChecked){
			checkedCount=childCount;
			if(childCount>0)
				allChecked=true;
		}else{
			checkedCount =0;
			allChecked=false;
			checkMap.clear();
		}
	}
	
	/**
	 * Returns a new list of the contacts flagged true, in HashMap iteration order rather than
	 * insertion order. An empty map gives an empty list.
	 */
	public List<BaseContact> getRecvs() {
		List<BaseContact> recvs = new LinkedList<BaseContact>();
		if(!checkMap.isEmpty()){
			Iterator<Map.Entry<BaseContact, Boolean>> it= checkMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<BaseContact, Boolean> entry=it.next();
				if(entry.getValue()){
					recvs.add(entry.getKey());
				}
			}
		}
		return recvs;
	}
	/**
	 * If initData has not yet received a non-empty list, only allChecked is set, and the map and
	 * count stay as they were.
	 */
	public void selectAll() {
		allChecked=true;
		if(data!=null) {
			for (BaseContact bc:data) {
				checkMap.put(bc, true);
			}	
			checkedCount=childCount;
		}
	}
	public void disSelectAll() {
		clear();
		
	}
	/**
	 * A null or empty list is ignored, so earlier data stays. Each contact is flagged with the
	 * current allChecked value, and entries from earlier lists are not removed. For example, 5
	 * contacts with allChecked true give childCount 5 and checkedCount 5.
	 */
	public void initData(List<BaseContact> data) {
		if(data == null || data.isEmpty())
			return;
		this.data=data;		
			for (BaseContact bc:data) {
				checkMap.put(bc, allChecked);
			}	
			childCount=data.size();
			checkedCount=allChecked?childCount:0;			
	}
	public List<BaseContact> getData() {		
		return data;
	}		
    
}
