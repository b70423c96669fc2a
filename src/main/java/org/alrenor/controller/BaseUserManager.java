/*
 * Caches BaseUser records by user ID in memory in front of baseUserTable. The shared instance is
 * created on the first getInstance call and registers itself with BxApplication, whose close and
 * low-memory callbacks empty the cache.
 */
package org.alrenor.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.database.BaseUserTable;
import org.alrenor.model.BaseUser;

public class BaseUserManager implements OnCloseListener, OnLowMemoryListener {

	private static BaseUserManager instance;
	private Map<String, BaseUser> userCache = new HashMap<String, BaseUser>();

	public BaseUserManager() {
		BxApplication.getInstance().addListener(this);
	}

	public static BaseUserManager getInstance() {
		if (instance == null) {
			instance = new BaseUserManager();
		}
		return instance;
	}

	@Override
	public void onClose() {
		userCache.clear();
	}

	public void putUser(BaseUser bu) {
		// Writes only to the cache; the table is not updated.
		userCache.put(bu.getUserId(), bu);
	}

	public BaseUser getUser(String userId) {
		BaseUser user;
		// A cache miss falls back to the table. Users found there are cached, but unknown IDs are
		// not, so each later lookup of such an ID queries the table again.
		if (userCache.containsKey(userId)) {
			user = userCache.get(userId);
		} else {
			BaseUserTable mBaseUserTable = BxApplication.getInstance().getSingletonManager().baseUserTable;
			user = mBaseUserTable.queryUser(userId);
			if (user != null) {
				userCache.put(userId, user);
			} else {
				user = null;
			}
		}
		return user;
	}

	public void addUsers(List<? extends BaseUser> users) {
		// Users with a null ID are kept out of the cache, yet the whole list is still passed to
		// insertUsers.
		if (users != null) {
			for (BaseUser user : users) {
				if (user.getUserId() != null) {
					userCache.put(user.getUserId(), user);
				}
			}
			BaseUserTable mBaseUserTable = BxApplication.getInstance().getSingletonManager().baseUserTable;
			mBaseUserTable.insertUsers(users);
		}
	}

	@Override
	public void onLowMemory() {
		onClose();
		System.gc();
	}

}
