/*
 * Stores the set of friend user ids in im_friends, a single TEXT primary-key column. Profile data
 * is not stored here: reads rebuild each IMFriendBean from BaseUserManager and skip ids with no
 * known user. Each write runs inside a write transaction. After the write, the method updates the
 * BxIMManager friend cache, the add-friend request records and, for single adds and manual
 * removals, the chat observers. Failed writes are logged and swallowed, and the follow-up updates
 * still run.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.account.ChatObserverManager;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.LogUtils4Exception;

public class IMFriendTable extends AbstractTable {
	
	/**
	 * Obtained once in the constructor; notified by addFriend and by removeFriend when isManual is
	 * true.
	 */
	private ChatObserverManager chatObserver;
	
	/**
	 * databaseManager must be assigned before the database is opened, and the table is created
	 * before registration so later calls find it.
	 */
	public IMFriendTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		databaseManager.addTable(this);
		chatObserver = ChatObserverManager.getInstance();
	}
	
	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" ( ").append("friend_id").append(" TEXT PRIMARY KEY );");
		databaseManager.executeSql(db, sql.toString());
	}
	
	@Override
	protected String getTableName() {
		return "im_friends";
	}
	
	/**
	 * A null or empty list returns without touching the database or caches. Each id is upserted
	 * with CONFLICT_REPLACE, so a duplicate id in the list leaves a single row. Unlike addFriend,
	 * no observer is notified.
	 */
	public void addFriends(List<IMFriendBean> friends) {
		if (friends == null || friends.isEmpty()) {
			return;
		}
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		
		try {
			BxIMManager mBxIMManager = BxIMManager.getInstance();
			for (IMFriendBean friend : friends) {
				ContentValues cv = new ContentValues();
				cv.put("friend_id", friend.getUserId());
				// The cache is updated before the insert, so a rolled-back transaction still
				// leaves these friends cached.
				friend.setType(IMFriendBean.Type.FRIEND);
				mBxIMManager.cacheFriend(friend);
				db.insertWithOnConflict(getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		// Runs after the transaction regardless of whether it committed, marking every request in
		// the list as accepted.
		for (IMFriendBean friend : friends) {
			friend.setSubscriptionResult(IMFriendBean.SubscriptionResult.yes);
			BxApplication.getInstance().getSingletonManager().addFriendRecordTable.updateRequestState(friend);
		}
	}
	
	/**
	 * Upserts one id, then caches the friend, notifies observers and marks the request accepted.
	 * These follow-up steps run even if the insert failed and was logged.
	 */
	public void addFriend(IMFriendBean friend) {
		ContentValues cv = new ContentValues();
		cv.put("friend_id", friend.getUserId());
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		
		try {
			db.insertWithOnConflict("im_friends", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		friend.setType(IMFriendBean.Type.FRIEND);
		BxIMManager.getInstance().cacheFriend(friend);
		
		chatObserver.notifyFriendStatusChanged(friend);
		friend.setSubscriptionResult(IMFriendBean.SubscriptionResult.yes);
		BxApplication.getInstance().getSingletonManager().addFriendRecordTable.updateRequestState(friend);
	}
	
	/**
	 * Deletes the row and drops the friend from the cache. isManual true also deletes the
	 * session's chat messages and the recent-message entry, and notifies observers. The pending
	 * request record is deleted in both cases.
	 */
	public void removeFriend(String id, boolean isManual) {
		StringBuilder con = new StringBuilder();
		con.append("friend_id").append("=?");
		String[] args = { id };
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		
		try {
			db.delete(getTableName(), con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		BxIMManager.getInstance().removeFriendFromCache(id);
		if (isManual) {
			BxApplication.getInstance().getSingletonManager().chatMessageTable.deleteSessionMessages(id);
			BxApplication.getInstance().getSingletonManager().recentMessageTable.deleteRecentMessage(id);
			chatObserver.notifyFriendRemoved(id);
		}
		BxApplication.getInstance().getSingletonManager().addFriendRecordTable.deleteRequest(id);
	}
	
	/**
	 * Returns null only if the cursor is null; otherwise it returns a list, empty when no row has
	 * a known BaseUser. For example, three stored ids with one unknown user yield two friends.
	 */
	public List<IMFriendBean> getFriends() {
		List<IMFriendBean> result = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("im_friends");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			BxIMManager mBxIMManager = BxIMManager.getInstance();
			BaseUserManager mBaseUserManager = BaseUserManager.getInstance();
			result = new ArrayList<IMFriendBean>();
			while (c.moveToNext()) {
				String userId = getFriendId(c);				
				BaseUser bu = mBaseUserManager.getUser(userId);
				if(null != bu){
					IMFriendBean friend = new IMFriendBean();
					friend.copyFromBaseUser(bu);
					
					friend.setType(IMFriendBean.Type.FRIEND);
					mBxIMManager.cacheFriend(friend);
					result.add(friend);
				}
			}
			c.close();
			// Ordering comes from IMFriendBean's natural ordering.
			Collections.sort(result);
		}
		return result;
	}
	
	/**
	 * Returns null when the id has no row or when BaseUserManager has no user for it.
	 */
	public IMFriendBean getFriend(String id) {
		IMFriendBean result = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append("im_friends").append(" where ").append("friend_id").append(" = ?");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		// String.valueOf turns a null id into the text "null", so the query then matches only a
		// friend literally stored under that id.
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(id) });
		if (c != null) {
			if(c.moveToNext()){
				BxIMManager mBxIMManager = BxIMManager.getInstance();
				BaseUserManager mBaseUserManager = BaseUserManager.getInstance();
				String userId = getFriendId(c);
				BaseUser bu = mBaseUserManager.getUser(userId);
				if(null != bu){
					IMFriendBean friend = new IMFriendBean();
					friend.copyFromBaseUser(bu);
					
					mBxIMManager.cacheFriend(friend);
					result = friend;
				}
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * Because getFriend needs a BaseUser, a stored id without a known profile reports false.
	 */
	public boolean isFriend(String id) {
		return getFriend(id) != null;
	}	
	
	private String getFriendId(Cursor c) {
		return c.getString(c.getColumnIndex("friend_id"));
	}

	/**
	 * No catch here: an exception rolls back through endTransaction and then propagates. The
	 * BxIMManager cache is not cleared.
	 */
	public void clear() {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
