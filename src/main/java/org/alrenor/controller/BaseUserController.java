/*
 * Turns contact and user collections into ID sets and fetches user records from the server for a
 * set of scUserIds, leaving out the signed-in user's own ID. Both fetch methods return an empty
 * list on an empty response, a false "status" or any parse error, and both can change the set
 * passed in.
 */
package org.alrenor.controller;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.model.BaseContact;
import org.alrenor.model.BaseUser;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class BaseUserController {

	private static String logTag = "BaseUserController";
	
	public static Set<String> collectScUserIds(Collection<BaseContact> recvs){
		// Because this is a HashSet, repeated IDs collapse into one entry.
		Set<String> scUserIds = new HashSet<String>(); 
		for(BaseContact model : recvs){
			String scUserId = model.getScUserId();
			scUserIds.add(scUserId);
		}
		return scUserIds;
	}
	
	public static Set<String> collectUserIds(Collection<BaseUser> users){
		Set<String> userIds = new HashSet<String>(); 
		for(BaseUser bu : users){
			userIds.add(bu.getUserId());
		}
		return userIds;
	}

	public static List<BaseUser> fetchBaseUsers(Set<String> scUserIds){
		List<BaseUser> result = new  ArrayList<BaseUser>();
		BxApplication bxApp = BxApplication.getInstance();
		String myScUserId = bxApp.userInfo.getData().getBxc_user().getScUserId_valid();
		// This removes the signed-in user's ID from the caller's own set, and the caller sees that
		// change. For {A, me} only A is requested; for {me} nothing is requested and an empty list
		// is returned.
		scUserIds.remove(myScUserId);
		if(!scUserIds.isEmpty()){
			String serverData = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(), scUserIds);
			if (!TextUtils.isEmpty(serverData)) {
				try {
					JSONObject obj = new JSONObject(serverData);
					boolean status = obj.getBoolean("status");
					if(status){
						// addAll runs only after the whole list is parsed, so a parse failure adds
						// nothing.
						result.addAll(JsonTools.jsonToBaseUserList(obj.getString("data")));
					}
				} catch (Throwable e) {
					LogUtils4Exception.logException(logTag, e);
				}
			}
		}
		return result;
	}
	
	public static List<BaseUser> fetchBaseUsersFiltered(Set<String> scUserIds){
		List<BaseUser> result = new  ArrayList<BaseUser>();
		BxApplication bxApp = BxApplication.getInstance();
		String myScUserId = bxApp.userInfo.getData().getBxc_user().getScUserId_valid();
		// When the set holds only the signed-in user's ID, nothing is requested and the set is
		// left unchanged, where fetchBaseUsers would empty it. Otherwise the own ID is removed and
		// getUsersByScUserIdList is called in place of getUsersByScUserIds.
		if(scUserIds.size()==1 && scUserIds.contains(myScUserId)){
			//doNothing
		}else{
			scUserIds.remove(myScUserId);
			if(!scUserIds.isEmpty()){
				String serverData = bxApp.getControllerNet().getUsersByScUserIdList(bxApp.getBaseContext(), scUserIds);
				if (!TextUtils.isEmpty(serverData)) {
					try {
						JSONObject obj = new JSONObject(serverData);
						boolean status = obj.getBoolean("status");
						if(status){
							result.addAll(JsonTools.jsonToBaseUserList(obj.getString("data")));
						}
					} catch (Throwable e) {
						LogUtils4Exception.logException(logTag, e);
					}
				}
			}
		}
		return result;
	}
	
}
