/*
 * Fetches user profiles from the server by IM id, in bulk or one at a time, through the
 * application's network controller. Each reply is JSON with a boolean "status" and a "data" array.
 * Every entry that maps to a BaseUser is written to the shared base user table before it is
 * wrapped as an IMFriendBean. Both lookups return null when no network is available.
 */
package org.alrenor.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.database.BaseUserTable;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IMFriendInfoTransfer {

	/**
	 * Created eagerly at class load, so getInstance always returns this one object and no per-call
	 * state is kept.
	 */
	private static IMFriendInfoTransfer sInstance = new IMFriendInfoTransfer();

	private String logTag ="IMFriendInfoTransfer";
	private IMFriendInfoTransfer(){}
	
	public static IMFriendInfoTransfer getInstance(){

		return sInstance;
	}

	/**
	 * @description 根据imid 向服务器请求联系人信息
	 *  @param cxt context
	 *  @param datas 联系人 imID 列表
	 * @return List<IMFriendBean>
	 */
	public List<IMFriendBean> loadFriendBeans(Context cxt, List<String> datas) {
		
		
		if(!Utils.isNetworkAvailable()) {
			return null;
		}
		
		// Stays null when status is false, or when parsing fails before the list is created.
		List<IMFriendBean> members = null;
		BxApplication bxApp = BxApplication.getInstance();
		
		String info=bxApp.getControllerNet().getUsersByUserIds(cxt, datas);
		try {
			JSONObject obj = new JSONObject(info);
			boolean status = obj.getBoolean("status");
			if(status){
				members = new ArrayList<IMFriendBean>();
				
				JSONArray array = obj.getJSONArray("data");
				int len=array.length();
				BaseUserTable mBaseUserTable =bxApp.getSingletonManager().baseUserTable;
				// If an exception is thrown partway through, the catch logs it and the users
				// already added are still returned.
				for (int i=0;i<len;i++) {
					
					JSONObject curObj = array.getJSONObject(i);
					BaseUser bu=(BaseUser)JsonTools.jsonToObj(curObj.toString(), BaseUser.class);
					
					// Entries that fail to map are skipped, so the result can be shorter than the
					// data array.
					if(bu!=null){
						mBaseUserTable.insertUser(bu);
						members.add(new IMFriendBean(bu));
					}
				}
				
			}else {
				ErrorMessageManager.handleError(obj);
			}
		} catch (Exception e) {
			LogUtils4Exception.logException(logTag, e);
		}
		
		return members;
	}

	/**
	 * 根据imid 向服务器请求联系人信息
	 * @param id 联系人 imID
	 * @return IMFriendBean
	 */
	public IMFriendBean loadFriendBean(String id) {

		
		if(!Utils.isNetworkAvailable()) {
			return null;
		}
		
		IMFriendBean member = null;
		BxApplication bxApp = BxApplication.getInstance();
		
		String info= bxApp.getControllerNet().getUserByJid(bxApp, id);
		try {
			JSONObject obj = new JSONObject(info);
			boolean status = obj.getBoolean("status");

			if(status){
				
				JSONArray array = obj.getJSONArray("data");
				// Only the first user in the array is used, and an empty array leaves the result
				// null.
				if(array!=null&&array.length()!=0){
					JSONObject curObj = array.getJSONObject(0);
					BaseUser bu=(BaseUser)JsonTools.jsonToObj(curObj.toString(), BaseUser.class);
					if(bu!=null){
						BaseUserTable mBaseUserTable =bxApp.getSingletonManager().baseUserTable;
						mBaseUserTable.insertUser(bu);
						member=new IMFriendBean(bu);
					}					
				}

				
			}
		} catch (Throwable e) {

			LogUtils4Exception.logException(logTag, e);
		}
		
		return member;
	}



}
