/*
 * Records which circles are pinned: the table has one key column, and a circle is pinned exactly
 * when its id has a row. setToTop adds or removes that row and isToTop tests for it. The
 * constructor creates the table before registering it with the shared database manager.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.alrenor.BxApplication;
import org.alrenor.utils.LogUtils4Exception;

/**
 * 置顶圈子数据表
 * 
 */
public class QzToTopTable extends AbstractTable {
	@Override
	protected String getTableName() {
		return "qzToTopList";
	}

	public QzToTopTable() {
		super.databaseManager = BxApplication.getInstance()
				.getSingletonManager().imDatabaseManager;
		createTable(super.databaseManager.getWritableDatabase());
		super.databaseManager.addTable(this);
	}

	public void createTable(SQLiteDatabase db) {
		enableWal(db);
		StringBuilder createTableSql = new StringBuilder();
		createTableSql.append("CREATE TABLE IF NOT EXISTS ")
				.append(getTableName()).append(" ( ").append("circleId")
				.append(" TEXT PRIMARY KEY );");
		super.databaseManager.executeSql(db,
				createTableSql.toString());
	}

	/**
	 * Returns true if any row matches; a null id is bound as the text "null" through
	 * String.valueOf.
	 */
	public boolean isToTop(String circleId) {
		boolean result = false;
		SQLiteDatabase db = super.databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ").append("circleId")
				.append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(circleId) });
		if (c != null) {
			if (c.moveToNext()) {
				result = true;
			}
			c.close();
		}
		return result;
	}

	/**
	 * Pinning upserts the id, so pinning a circle twice still leaves a single row. Unpinning
	 * deletes the id, and unpinning a circle that was never pinned changes nothing.
	 */
	public void setToTop(String circleId, boolean toTop) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		if (toTop) {
			ContentValues cv = new ContentValues();
			cv.put("circleId", circleId);
			beginWriteTransaction(db);
			try {
				db.insertWithOnConflict(getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				LogUtils4Exception.logException(getTableName(), e);
			} finally {
				db.endTransaction();
			}

		} else {

			StringBuilder where = new StringBuilder();
			where.append("circleId").append("=?");
			String[] whereArgs = { circleId };
			beginWriteTransaction(db);
			try {
				// This branch has no catch, so an exception reaches the caller after the
				// transaction is ended uncommitted.
				db.delete(getTableName(), where.toString(), whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
