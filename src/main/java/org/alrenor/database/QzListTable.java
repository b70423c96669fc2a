/*
 * Stores circles in the "qzList" table of the shared IM database, one row per circleId, and
 * updates QzManager's in-memory cache as rows are written, read or deleted. saveAll and getAll
 * clear that cache and refill it with each circle they handle, save adds one entry, and delete
 * removes one. delete also sets QzManager's reload flag, and getAll clears it. Groups are stored
 * as JSON text, and saveAll and delete also pass them to QzMucsRelationTable. Reads add the to-top
 * flag from QzToTopTable and the members from QzMemberRelationTable.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMucBean;
import org.alrenor.ui.qz.QzManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class QzListTable extends AbstractTable {
	public QzListTable() {
		this.databaseManager = BxApplication
				.getInstance().getSingletonManager().imDatabaseManager;
		this.createTable(databaseManager.getWritableDatabase());
		this.databaseManager.addTable(this);
	}

	/**
	 * crtTime is declared LONG, which SQLite gives numeric affinity, so readCrtTime reads it back
	 * with getLong.
	 */
	public void createTable(SQLiteDatabase db) {
		enableWal(db);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(this.getTableName())
				.append(" ( ").append("circleId")
				.append(" TEXT PRIMARY KEY ,").append("name")
				.append(" TEXT , ").append("creatorName")
				.append(" TEXT , ").append("creatorId")
				.append(" TEXT , ").append("crtTime").append(" LONG , ")
				.append("description").append(" TEXT , ")
				.append("groups").append(" TEXT , ")
				.append("iconUrl").append(" TEXT ); ");
		this.databaseManager.executeSql(db, sb.toString());
	}

	@Override
	protected String getTableName() {
		return "qzList";
	}

	/**
	 * The cache is cleared and refilled inside the loop, so afterwards it holds the circles in
	 * list and not those cached before. It is not restored if the insert fails and rolls back.
	 * Rows for circles not in list stay in the table.
	 */
	public void saveAll(List<QZBean> list) {
		SQLiteDatabase db = this.databaseManager
				.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			QzManager.getInstance().clearCache();
			QzToTopTable mQzToTopTable = BxApplication
					.getInstance().getSingletonManager().qzToTopTable;
			for (QZBean qz : list) {

	              QzManager.getInstance().cacheQz(qz);
	              
				ContentValues cv = new ContentValues();
				cv.put("circleId", qz.getCircleId());
				cv.put("creatorName", qz.getCreatorName());
				cv.put("crtTime", qz.getCrtTime());
				cv.put("creatorId", qz.getCreatorId());
				cv.put("description", qz.getDescription());
				cv.put("iconUrl", qz.getIconUrl());
				cv.put("name", qz.getName());
				if (qz.getGroups() != null) {
					cv.put("groups", qz.getGroupsJson());
				} else {
					// A null group list is stored as an empty string, not SQL NULL.
					cv.put("groups", "");
				}
				db.insertWithOnConflict(this.getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
				qz.setToTop(mQzToTopTable.isToTop(qz.getCircleId()));
			}
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils4Exception.logException(getClass().getName(), t);
		} finally {
			db.endTransaction();
			// This is in the finally after endTransaction, so saveGroups runs for every circle in
			// list whether or not the circle rows committed.
			QzMucsRelationTable mQzMucsRelationTable = BxApplication
					.getInstance().getSingletonManager().qzMucsRelationTable;
			for (QZBean qz : list) {
				mQzMucsRelationTable.saveGroups(qz);
			}
		}
	}

	/**
	 * Caches the circle and replaces any row with the same circleId in its own transaction. Unlike
	 * saveAll, it does not pass groups to QzMucsRelationTable or set the to-top flag.
	 */
	public void save(QZBean qz) {
        QzManager.getInstance().cacheQz(qz);
		ContentValues cv = new ContentValues();
		cv.put("circleId", qz.getCircleId());
		cv.put("creatorName", qz.getCreatorName());
		cv.put("crtTime", qz.getCrtTime());
		cv.put("creatorId", qz.getCreatorId());
		cv.put("description", qz.getDescription());
		cv.put("iconUrl", qz.getIconUrl());
		cv.put("name", qz.getName());
		if (qz.getGroups() != null) {
			cv.put("groups", qz.getGroupsJson());
		} else {
			cv.put("groups", "");
		}
		SQLiteDatabase db = this.databaseManager
				.getWritableDatabase();
		this.beginWriteTransaction(db);
		try {
			db.insertWithOnConflict(this.getTableName(), null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils4Exception.logException(getClass().getName(), t);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears the reload flag first. Once a cursor is returned, it empties the cache and rebuilds
	 * it from every row, with one member lookup and one to-top lookup per circle. An empty table
	 * leaves an empty cache and returns an empty list.
	 */
	public List<QZBean> getAll() {
        QzManager.getInstance().setReGetQzFromLocale(false);
		List<QZBean> result = new ArrayList<QZBean>();
		SQLiteDatabase db = this.databaseManager
				.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(getTableName());
		Cursor c = db.rawQuery(sb.toString(), null);
		QZBean qzInfo;
		if (c != null) {
			QzManager.getInstance().clearCache();
			QzToTopTable mQzToTopTable = BxApplication
					.getInstance().getSingletonManager().qzToTopTable;
			QzMemberRelationTable mQzMemberRelationTable = BxApplication
					.getInstance().getSingletonManager().qzMemberRelationTable;
			while (c.moveToNext()) {
				qzInfo = new QZBean(readIconUrl(c), readName(c),
						readCreatorName(c), readCreatorId(c),
						readDescription(c), readCircleId(c), readCrtTime(c),
						readGroups(c));
				qzInfo.setMembers(mQzMemberRelationTable.getMembers(qzInfo
						.getCircleId()));
				qzInfo.setToTop(mQzToTopTable.isToTop(qzInfo.getCircleId()));
				QzManager.getInstance().cacheQz(qzInfo);
				result.add(qzInfo);
			}
			c.close();
		}
		return result;
	}

	/**
	 * Returns null when no row matches. This path uses the QZBean constructor without groups, so
	 * the groups column is not read, and the result is not added to QzManager's cache.
	 */
	public QZBean getByCircleId(String cid) {
		QZBean result = null;
		SQLiteDatabase db = this.databaseManager
				.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(getTableName()).append(" where ")
				.append("circleId").append(" =?");
		Cursor c = db.rawQuery(sb.toString(),
				new String[] { String.valueOf(cid) });
		if (c != null) {
			if (c.moveToNext()) {
				QzToTopTable mQzToTopTable = BxApplication
						.getInstance().getSingletonManager().qzToTopTable;
				QzMemberRelationTable mQzMemberRelationTable = BxApplication
						.getInstance().getSingletonManager().qzMemberRelationTable;
				result = new QZBean(readIconUrl(c), readName(c),
						readCreatorName(c), readCreatorId(c),
						readDescription(c), readCircleId(c), readCrtTime(c));
				result.setToTop(mQzToTopTable.isToTop(cid));
				result.setMembers(mQzMemberRelationTable.getMembers(result
						.getCircleId()));
			}
			c.close();
		}
		return result;
	}

	/**
	 * The cache entry is removed and the reload flag set before the row is deleted. The groups are
	 * deleted after the transaction ends, whether or not the row delete committed.
	 */
	public void delete(QZBean qzBean) {

        QzManager.getInstance().removeQz(qzBean);
        QzManager.getInstance().setReGetQzFromLocale(true);

		StringBuilder sb = new StringBuilder();
		sb.append("circleId").append("=?");
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();
		this.beginWriteTransaction(db);
		try {
			db.delete(getTableName(), sb.toString(),
					new String[] { qzBean.getCircleId() });
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils4Exception.logException(getClass().getName(), t);
		} finally {
			db.endTransaction();
		}

		BxApplication.getInstance().getSingletonManager().qzMucsRelationTable
				.deleteGroups(qzBean);
	}

	private String readCircleId(Cursor c) {
		return c.getString(c.getColumnIndex("circleId"));
	}

	private String readName(Cursor c) {
		return c.getString(c.getColumnIndex("name"));
	}

	private String readDescription(Cursor c) {
		return c.getString(c.getColumnIndex("description"));
	}

	private String readIconUrl(Cursor c) {
		return c.getString(c.getColumnIndex("iconUrl"));
	}

	private String readCreatorId(Cursor c) {
		return c.getString(c.getColumnIndex("creatorId"));
	}

	private String readCreatorName(Cursor c) {
		return c.getString(c.getColumnIndex("creatorName"));
	}

	private long readCrtTime(Cursor c) {
		return c.getLong(c.getColumnIndex("crtTime"));
	}

	private List<QzMucBean> readGroups(Cursor c) {
		return JsonTools.jsonToQzMucList(c.getString(c
				.getColumnIndex("groups")));
	}

	/**
	 * Deletes only the circle rows; QzManager's cache and the relation tables are left unchanged.
	 */
	public void clearAll() {
		SQLiteDatabase db = this.databaseManager
				.getWritableDatabase();
		this.beginWriteTransaction(db);
		try {
			db.delete(getTableName(), null, null);
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils.debug(getClass().getName(), Log.getStackTraceString(t));
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * If the cursor is null or has no row, cnt stays 0 and the table is reported empty.
	 */
	public boolean isEmpty() {
		SQLiteDatabase db = this.databaseManager
				.getReadableDatabase();
		int cnt = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from ").append(this.getTableName());
		Cursor c = db.rawQuery(sb.toString(), null);
		if (c != null) {
			if (c.moveToNext()) {
				cnt = c.getInt(0);
				c.close();
			}
		}
		if (cnt == 0) {
			return true;
		}
		return false;
	}

}
