package org.alrenor.controller;

import android.content.Context;

import org.alrenor.BxApplication;
import org.alrenor.database.BxPreferences;

/**
 * Unread counters and flags of the signed-in user, kept in a preferences file named after the
 * user's id: counts per module key (e.g. UNREAD_FLAG_SCHOOL_NOTICE, UNREAD_BXSMS), and per circle
 * a homework flag and a join-request flag ("1" set, "" clear).
 */
public class UnreadManager {

	private static UnreadManager instance;

	private boolean unreadStateChanged;

	private UnreadManager() {
	}

	public static synchronized UnreadManager getInstance() {
		if (instance == null) {
			instance = new UnreadManager();
		}
		return instance;
	}

	private String currentAccNo() {
		return BxApplication.getInstance().getDecryptedUserId();
	}

	public synchronized int getUnreadCount(Context cxt, String accNo, String key) {
		return (int) BxPreferences.getLong(cxt, accNo, key, 0);
	}

	public synchronized void removeUnread(Context cxt, String accNo, String key) {
		BxPreferences.putLong(cxt, accNo, key, 0);
	}

	public synchronized void setUnreadCount(Context cxt, String key, int count) {
		BxPreferences.putLong(cxt, currentAccNo(), key, count);
	}

	public synchronized void addUnread(String key, int count) {
		Context cxt = BxApplication.getInstance();
		String accNo = currentAccNo();
		long old = BxPreferences.getLong(cxt, accNo, key, 0);
		BxPreferences.putLong(cxt, accNo, key, old + count);
	}

	/**
	 * Never goes below 0.
	 */
	public synchronized void subtractUnread(Context cxt, String key, int count) {
		String accNo = currentAccNo();
		long left = BxPreferences.getLong(cxt, accNo, key, 0) - count;
		BxPreferences.putLong(cxt, accNo, key, left > 0 ? left : 0);
	}

	public void setUnreadStateChanged(boolean changed) {
		unreadStateChanged = changed;
	}

	/**
	 * The homework flag of a circle; "" when none.
	 */
	public String getCircleUnread(Context cxt, String circleId) {
		return BxPreferences.getString(cxt, currentAccNo(), "circle_" + circleId);
	}

	public void setCircleUnread(Context cxt, String circleId, String flag) {
		BxPreferences.putString(cxt, currentAccNo(), "circle_" + circleId, flag);
	}

	/**
	 * The pending join-request flag of a circle; "" when none.
	 */
	public String getBbsUnread(Context cxt, String circleId) {
		return BxPreferences.getString(cxt, currentAccNo(), "bbs_" + circleId);
	}

	public void setBbsUnread(Context cxt, String circleId, String flag) {
		BxPreferences.putString(cxt, currentAccNo(), "bbs_" + circleId, flag);
	}
}
