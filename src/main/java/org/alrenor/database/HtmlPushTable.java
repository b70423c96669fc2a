/*
 * Stores one HTML push record per module type in the htmlPush table of the shared IM database, and
 * reads back the records flagged as pending. Constructing an instance creates the table on the
 * writable database if needed and registers it with the database manager, so an instance must
 * exist before its methods can be used. Writes run inside a write transaction that is always ended
 * in finally; a failure is logged and the transaction rolls back instead of throwing. Reads turn
 * the moduleType, content and status columns into HtmlPushBean objects.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.HtmlPushBean;
import org.alrenor.utils.LogUtils;

public class HtmlPushTable extends AbstractTable {

	public HtmlPushTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		this.createTable(databaseManager.getWritableDatabase());

		databaseManager.addTable(this);
	}

	/**
	 * moduleType is the INTEGER PRIMARY KEY, so it aliases the rowid and each module type holds at
	 * most one row; status falls back to 0 when an insert leaves it out.
	 */
	public void createTable(SQLiteDatabase db) {
		enableWal(db);
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(this.getTableName())
				.append(" ( ").append("moduleType")
				.append(" INTEGER PRIMARY KEY ,").append("content")
				.append(" TEXT , ").append("status")
				.append(" INTEGER DEFAULT '0' ")
				.append(" ); ");

		databaseManager.executeSql(db, sql.toString());
	}

	@Override
	protected String getTableName() {
		return "htmlPush";
	}

	/**
	 * CONFLICT_REPLACE overwrites any row with the same moduleType, so saving module 3 twice
	 * leaves one row holding the newer content and status.
	 */
	public void saveBean(HtmlPushBean model) {
		ContentValues cv = new ContentValues();
		cv.put("moduleType", model.getModuleType());
		cv.put("content", model.getContent());
		cv.put("status", Long.valueOf(model.getStatus()));

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		this.beginWriteTransaction(db);
		try {
			db.insertWithOnConflict(getTableName(), null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			// Reached only when the insert did not throw; if endTransaction runs without this
			// call, the insert is rolled back.
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils.debug(this.getClass().getName(), Log.getStackTraceString(e));
		} finally {
			db.endTransaction();
		}
	}

	public void resetModuleStatus(int moduleType) {
		ContentValues cv = new ContentValues();
		cv.put("moduleType", moduleType);
		cv.put("status", 0);

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		this.beginWriteTransaction(db);
		try {
			// IGNORE with only moduleType and status creates the row if it was missing and leaves
			// an existing row untouched; the update then sets status 0 on that same row.
			db.insertWithOnConflict(getTableName(), null, cv,
					SQLiteDatabase.CONFLICT_IGNORE);
			db.update(getTableName(), cv, "moduleType = ?",
					new String[] { String.valueOf(moduleType) });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils.debug(this.getClass().getName(), Log.getStackTraceString(e));
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Selects rows whose status is 1, since the column's integer affinity turns the '1' literal
	 * into a number for the comparison; returns an empty list when no row matches.
	 */
	public List<HtmlPushBean> getPendingBeans() {
		List<HtmlPushBean> list = new ArrayList<HtmlPushBean>();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ")
				.append(this.getTableName())
				.append(" where ")
				.append("status")
				.append(" = '1'");
		SQLiteDatabase db = databaseManager.getReadableDatabase();

		Cursor c = db.rawQuery(sql.toString(), null);

		if (c != null) {
			while (c.moveToNext()) {
				HtmlPushBean bean = new HtmlPushBean(readModuleType(c),
						readContent(c), readStatus(c));
				list.add(bean);
			}
			c.close();
		}
		return list;
	}

	/**
	 * The moduleType string is bound as a query argument; the method returns a bean for the first
	 * matching row, or null when no row matches.
	 */
	public HtmlPushBean getBeanByModuleType(String moduleType) {
		HtmlPushBean bean = null;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ")
				.append(this.getTableName())
				.append(" where ")
				.append("moduleType")
				.append(" = ?");

		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(moduleType) });

		if (c != null) {
			if (c.moveToNext()) {
				bean = new HtmlPushBean(readModuleType(c), readContent(c),
						readStatus(c));
			}
			c.close();
		}
		return bean;
	}

	/**
	 * Columns are looked up by name, so these readers work whatever column order select * returns.
	 */
	private int readModuleType(Cursor c) {
		return c.getInt(c.getColumnIndex("moduleType"));
	}

	private Long readStatus(Cursor c) {
		return c.getLong(c.getColumnIndex("status"));
	}

	private String readContent(Cursor c) {
		return c.getString(c.getColumnIndex("content"));
	}
}
