/*
 * Maps group chats to circles: each row ties one groupId to its circleId and group name in the
 * shared IM database. Groups are saved from a QZBean, looked up by group id, and deleted a whole
 * circle at a time. Before deleting rows, deleteGroups also tells QzManager to drop each listed
 * group. Because groupId alone is the primary key, a group maps to exactly one circle, and saving
 * it under another circle replaces the old mapping.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.LogUtils4Exception;

/**
 * 圈群关联
 * 
 */
public class QzMucsRelationTable extends AbstractTable {

	@Override
	protected String getTableName() {
		return "qzMucRelations";
	}

	private final String tableName = "qzMucRelations";

	public QzMucsRelationTable() {
		super.databaseManager = BxApplication.getInstance()
				.getSingletonManager().imDatabaseManager;
		super.databaseManager.addTable(this);
		createTable(super.databaseManager.getWritableDatabase());
	}

	public void createTable(SQLiteDatabase db) {
		enableWal(db);
		StringBuilder createTableSql = new StringBuilder();
		// groupId is the sole key; circleId is an ordinary column, so lookups by circle scan
		// rather than use the key.
		createTableSql.append("CREATE TABLE IF NOT EXISTS ")
				.append(getTableName()).append(" ( ").append("groupId").append(" TEXT PRIMARY KEY,")
				.append("circleId").append(" TEXT , ")
				.append("groupName").append(" TEXT ); ");
		super.databaseManager.executeSql(db,
				createTableSql.toString());
	}

	/**
	 * The circle id is read from each QzMucBean, not from the QZBean itself. Rows are upserted by
	 * groupId, and groups stored earlier but absent from this list stay in the table. A failure is
	 * logged and the batch rolls back.
	 */
	public void saveGroups(QZBean qzBean) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			for (QzMucBean mucBean : qzBean.getGroups()) {
				ContentValues cv = new ContentValues();
				cv.put("circleId", mucBean.getCircleId());
				cv.put("groupId", mucBean.getGroupId());
				cv.put("groupName", mucBean.getGroupName());
				db.insertWithOnConflict(getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Throwable e1) {
			LogUtils4Exception.logException(getClass().getName(), e1);
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * The QzManager removals run first and are not undone if the delete later fails. The delete
	 * matches qz.getCircleId(), so stored groups of that circle that are missing from the list
	 * lose their rows but are not passed to QzManager. A null group list skips only the QzManager
	 * step.
	 */
	public void deleteGroups(QZBean qz) {

		List<QzMucBean> mucs = qz.getGroups();
		if (mucs != null) {
			for (QzMucBean muc : mucs) {
				QzManager.getInstance().removeMuc(muc.getGroupId());
			}
		}

		StringBuilder where = new StringBuilder("circleId");
		where.append("=?");
		String[] whereArgs = { qz.getCircleId() };

		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			// No catch here: an exception propagates to the caller after endTransaction rolls the
			// delete back.
			db.delete(getTableName(), where.toString(), whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns null when no row has this groupId.
	 */
	public String findCircleIdByGroupId(String groupId) {
		String result = null;
		SQLiteDatabase db = super.databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
				.append("groupId").append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(groupId) });
		if (c != null) {
			if (c.moveToNext()) {
				result = readCircleId(c);
			}
			c.close();
		}

		return result;
	}

	private String readCircleId(Cursor c) {
		return c.getString(c.getColumnIndex("circleId"));
	}

	private String readGroupId(Cursor c) {
		return c.getString(c.getColumnIndex("groupId"));
	}

	private String readGroupName(Cursor c) {
		return c.getString(c.getColumnIndex("groupName"));
	}

	/**
	 * Returns null when the group is not stored; otherwise a new bean filled from all three
	 * columns.
	 */
	public QzMucBean getGroup(String groupId) {
		QzMucBean result = null;
		SQLiteDatabase db = super.databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
				.append("groupId").append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(groupId) });
		if (c != null) {
			if (c.moveToNext()) {
				result = new QzMucBean();
				result.setCircleId(readCircleId(c));
				result.setGroupId(readGroupId(c));
				result.setGroupName(readGroupName(c));
			}
			c.close();
		}
		return result;
	}

}
