/*
 * Keeps one row per friend request in the im_addfriend_records table, keyed by the requesting
 * user's id. Each row holds the request text, the accept or ignore state as an enum ordinal, and a
 * read flag. The constructor binds the table to the application's IM database manager, enables WAL
 * and creates the table, so an instance is ready as soon as it is built. Inserting a request and
 * marking all requests read notify the registered observers; state updates and deletions do not.
 * Loading rebuilds IMFriendBean objects only for users that BaseUserManager can supply.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.model.BaseUser;
import org.alrenor.ui.im.model.IMFriendBean;
import org.alrenor.utils.LogUtils4Exception;

/**
 * @desc 好友申请记录的持久化
 */
public class IMAddFriendRecordTable extends AbstractTable {
	
	/**
	 * A copy-on-write list, so an observer can unregister during a notification loop without
	 * disturbing it.
	 */
	private List<ObserverListener> listeners;
	
	public interface ObserverListener {
		public void onRequestAdded();
		
		public void onRequestsRead();
	}

	public void addObserver(ObserverListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeObserver(ObserverListener listener) {
		listeners.remove(listener);
	}

	private void notifyRequestAdded() {
		for (ObserverListener listener : listeners) {
			listener.onRequestAdded();
		}
	}

	private void notifyRequestsRead() {
		for (ObserverListener listener : listeners) {
			listener.onRequestsRead();
		}
	}
	
	/**
	 * Runs a count query on every call; nothing is cached.
	 */
	public int getUnreadCount() {
		return queryUnreadCount();
	}
	
	/**
	 * Opens a writable database, enables WAL on it and creates the table if it is absent, all
	 * before any observer can register.
	 */
	public IMAddFriendRecordTable() {
		this.databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		databaseManager.addTable(this);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		listeners = new CopyOnWriteArrayList<ObserverListener>();
	}
	
	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append("im_addfriend_records")
				.append(" (").append("friend_id")
				.append(" TEXT PRIMARY KEY ,")
				.append("message").append(" TEXT , ")
				.append("add_state").append(" INTEGER , ")
				.append("isRead").append(" BOOLEAN ); ");
		databaseManager.executeSql(db, sql.toString());
	}

	@Override
	protected String getTableName() {
		return "im_addfriend_records";
	}
	
	/**
	 * 插入好友请求
	 */
	public void insertRequest(IMFriendBean friend) {
		// A repeated request from the same user replaces the earlier row through the friend_id
		// primary key, which resets it to unread with the new message and state. Observers are
		// notified even when the insert throws.
		ContentValues cv = new ContentValues();
		cv.put("friend_id", friend.getUserId());
		cv.put("isRead", 0);
		cv.put("message", friend.getRequestMsg());
		cv.put("add_state", friend.getSubscriptionResult().ordinal());
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.insertWithOnConflict("im_addfriend_records", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		notifyRequestAdded();
	}

	/**
	 * 删除请求
	 */
	public void deleteRequest(String id) {
		StringBuilder con = new StringBuilder();
		con.append("friend_id").append("=?");
		String[] args = { id };
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete("im_addfriend_records", con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * 更新请求接受或忽略状态
	 * @param friend
	 */
	public void updateRequestState(IMFriendBean friend) {
		// Changes only add_state; the read flag and the message stay as they were. No observer is
		// notified.
		ContentValues cv = new ContentValues();
		cv.put("add_state", friend.getSubscriptionResult().ordinal());
		StringBuilder con = new StringBuilder();
		con.append("friend_id").append("=?");
		String[]  args = {friend.getUserId()};
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update("im_addfriend_records", cv, con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * 全部设置为已读
	 */
	public void markAllRead() {
		// Observers are told before the rows are updated, so a count they query synchronously in
		// the callback still includes the old unread rows.
		notifyRequestsRead();
		ContentValues cv = new ContentValues();
		cv.put("isRead", 1);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update("im_addfriend_records", cv, null, null);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * 获取未读请求的数量
	 */
	public int queryUnreadCount() {
		int result = 0;
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from ").append("im_addfriend_records").append(" where ").append("isRead").append(" = 0");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			if (c.moveToNext()) {
				result = c.getInt(0);
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 获取所有的请求
	 */
	public List<IMFriendBean> loadRequests() {
		// Returns null only when no cursor is produced; otherwise it returns a list, which may be
		// empty. Rows whose user BaseUserManager cannot return are skipped, so the list can be
		// shorter than the table.
		List<IMFriendBean> result = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ")
		.append("im_addfriend_records");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			result = new ArrayList<IMFriendBean>();
			BaseUserManager mBaseUserManager = BaseUserManager.getInstance();
			while (c.moveToNext()) {
				String userId = readUserId(c);
				BaseUser bu = mBaseUserManager.getUser(userId);
				if (bu != null) {
					IMFriendBean friend = new IMFriendBean(bu);
					friend.setRequestMsg(readRequestMsg(c));
					friend.setSubscriptionResult(readAddState(c));
					result.add(friend);
				}
			}
			c.close();
		}
		return result;
	}
	
	private String readUserId(Cursor c) {
		return c.getString(c.getColumnIndex("friend_id"));
	}
	
	private String readRequestMsg(Cursor c) {
		return c.getString(c.getColumnIndex("message"));
	}

	/**
	 * Returns the stored enum ordinal as written by insertRequest and updateRequestState.
	 */
	private int readAddState(Cursor c) {
		return c.getInt(c.getColumnIndex("add_state"));
	}
}
