/*
 * Stores BaseUser records in the IM database's baseUsers table, keyed by userId, and keeps
 * BaseUserManager's in-memory users in step. The constructor takes the database manager from the
 * application's singleton manager, adds itself to it and creates the table. insertUsers and
 * insertUser upsert rows inside a write transaction, and queryUser reads one row back by userId.
 * insertUser and a queryUser that finds a row both hand the user to BaseUserManager.putUser.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.model.BaseUser;
import org.alrenor.utils.LogUtils4Exception;

public class BaseUserTable extends AbstractTable {

	private final String tableName = "baseUsers";

	/**
	 * The manager must be assigned before addTable and createTable, since both go through it.
	 */
	public BaseUserTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		databaseManager.addTable(this);
		createTable(databaseManager.getWritableDatabase());
	}

	public void createTable(SQLiteDatabase db) {
		// WAL is turned on each time the table is built; on SDK 10 and below enableWal does
		// nothing.
		enableWal(db);

		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName())
				.append(" ( ").append("userId")
				.append(" TEXT PRIMARY KEY ,").append("phoneNo")
				.append(" TEXT , ").append("name").append(" TEXT ,")
				.append("scUserId").append(" TEXT ,")
				.append("avatarUrl").append(" TEXT , ")
				.append("coverUrl").append(" TEXT , ")
				.append("schoolId").append(" TEXT , ")
				.append("schoolName").append(" TEXT, ").append("url_bxq")
				.append(" TEXT, ").append("childUserId").append(" TEXT, ")
				.append("childScUserId").append(" TEXT, ").append("role")
				.append(" TEXT , ").append("url_adapter")
				.append(" TEXT ); ");

		databaseManager.executeSql(db, sb.toString());
	}

	@Override
	protected String getTableName() {
		return tableName;
	}

	/**
	 * All users go in one transaction. If any throwable occurs, it is logged,
	 * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch, so no
	 * partial list is kept. A null list also throws inside the try and is only logged.
	 */
	public void insertUsers(List<? extends BaseUser> users) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			for (BaseUser user : users) {
				ContentValues cv = new ContentValues();
				cv.put("avatarUrl", user.getAvatarUrl());
				cv.put("name", user.getName());
				cv.put("phoneNo", user.getPhoneNo());
				cv.put("scUserId", user.getScUserId());
				cv.put("schoolId", user.getSchoolId());
				cv.put("schoolName", user.getSchoolName());
				cv.put("url_adapter", user.getUrl_adapter());
				cv.put("userId", user.getUserId());
				cv.put("url_bxq", user.getUrl_bxq());
				cv.put("childUserId", user.getChildUserId());
				cv.put("childScUserId", user.getChildScUserId());
				cv.put("role", user.getRole());
				// An empty or null cover URL leaves the column out. Because REPLACE deletes the
				// conflicting row and inserts a new one, the stored coverUrl then takes the column
				// default instead of keeping the previous value.
				if (!TextUtils.isEmpty(user.getCoverUrl())) {
					cv.put("coverUrl", user.getCoverUrl());
				}

				// A row with the same userId is replaced.
				db.insertWithOnConflict(getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	public void insertUser(BaseUser bu) {
		// The cache is updated first, so it holds the user even if the database write below fails.
		BaseUserManager.getInstance().putUser(bu);

		ContentValues cv = new ContentValues();
		cv.put("avatarUrl", bu.getAvatarUrl());
		cv.put("name", bu.getName());
		cv.put("phoneNo", bu.getPhoneNo());
		cv.put("scUserId", bu.getScUserId());
		cv.put("schoolId", bu.getSchoolId());
		cv.put("schoolName", bu.getSchoolName());
		cv.put("url_adapter", bu.getUrl_adapter());
		cv.put("userId", bu.getUserId());
		cv.put("url_bxq", bu.getUrl_bxq());
		cv.put("childUserId", bu.getChildUserId());
		cv.put("childScUserId", bu.getChildScUserId());
		cv.put("role", bu.getRole());
		if (!TextUtils.isEmpty(bu.getCoverUrl())) {
			cv.put("coverUrl", bu.getCoverUrl());
		}

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.insertWithOnConflict(getTableName(), null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns null when no row has this userId; String.valueOf turns a null uid into the text
	 * "null".
	 */
	public BaseUser queryUser(String uid) {
		BaseUser bu = null;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(getTableName()).append(" where ")
				.append("userId").append(" =?");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sb.toString(), new String[]{String.valueOf(uid)});
		if (c != null) {
			if (c.moveToNext()) {
				// The argument order must match BaseUser's constructor, not the table's column
				// order.
				bu = new BaseUser(readUserId(c), readName(c), readPhoneNo(c),
						readScUserId(c), readAvatarUrl(c), readSchoolId(c),
						readSchoolName(c), readAdapterUrl(c), readBxqUrl(c),
						readChildUserId(c), readChildScUserId(c), readRole(c),
						readCoverUrl(c));
				// A row found in the database is also put into BaseUserManager's cache.
				BaseUserManager.getInstance().putUser(bu);
			}
			c.close();
		}
		return bu;
	}

	private String readUserId(Cursor c) {
		return c.getString(c.getColumnIndex("userId"));
	}

	private String readPhoneNo(Cursor c) {
		return c.getString(c.getColumnIndex("phoneNo"));
	}

	private String readName(Cursor c) {
		return c.getString(c.getColumnIndex("name"));
	}

	private String readScUserId(Cursor c) {
		return c.getString(c.getColumnIndex("scUserId"));
	}

	private String readAvatarUrl(Cursor c) {
		return c.getString(c.getColumnIndex("avatarUrl"));
	}

	private String readCoverUrl(Cursor c) {
		return c.getString(c.getColumnIndex("coverUrl"));
	}

	private String readSchoolId(Cursor c) {
		return c.getString(c.getColumnIndex("schoolId"));
	}

	private String readSchoolName(Cursor c) {
		return c.getString(c.getColumnIndex("schoolName"));
	}

	private String readAdapterUrl(Cursor c) {
		return c.getString(c.getColumnIndex("url_adapter"));
	}

	private String readBxqUrl(Cursor c) {
		return c.getString(c.getColumnIndex("url_bxq"));
	}

	private String readChildUserId(Cursor c) {
		return c.getString(c.getColumnIndex("childUserId"));
	}

	private String readChildScUserId(Cursor c) {
		return c.getString(c.getColumnIndex("childScUserId"));
	}

	private String readRole(Cursor c) {
		return c.getString(c.getColumnIndex("role"));
	}

}
