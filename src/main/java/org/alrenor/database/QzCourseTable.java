/*
 * Caches each circle's courses in the "qzCourse" table of the shared IM database, one row per
 * circleId and courseId pair. saveAll writes a batch in one write transaction and replaces rows
 * whose pair already exists. getByCircleId reads one circle's courses back, and deleteByCircleId
 * removes them.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzCourseBean;
import org.alrenor.utils.LogUtils4Exception;

public class QzCourseTable extends AbstractTable {
	private final String tableName = "qzCourse";

	public QzCourseTable() {
		this.databaseManager = BxApplication
				.getInstance().getSingletonManager().imDatabaseManager;
		this.databaseManager.addTable(this);
		this.createTable(databaseManager.getWritableDatabase());
	}

	/**
	 * Because the key is the pair, CONFLICT_REPLACE in saveAll overwrites a course only within its
	 * own circle: the same courseId under two circleIds gives two rows.
	 */
	public void createTable(SQLiteDatabase db) {
		this.enableWal(db);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(this.getTableName())
				.append(" ( ").append("courseName")
				.append(" TEXT ,").append("circleId")
				.append(" TEXT , ").append("studyLevel")
				.append(" INTEGER, ").append("courseId")
				.append(" TEXT, ").append("shortName")
				.append(" TEXT, ").append(" PRIMARY KEY(")
				.append("circleId").append(",")
				.append("courseId").append(" )); ");
		this.databaseManager.executeSql(db, sb.toString());
	}

	@Override
	protected String getTableName() {
		return tableName;
	}

	/**
	 * If any item throws, the whole batch rolls back and the error is logged, not rethrown. Rows
	 * of a circle that are missing from the list are kept, so an exact replacement needs
	 * deleteByCircleId first.
	 */
	public void saveAll(List<QzCourseBean> list) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			for (QzCourseBean mQzCourseBean : list) {
				ContentValues cv = new ContentValues();
				cv.put("circleId", mQzCourseBean.getCircleId());
				cv.put("courseId", mQzCourseBean.getCourseId());
				cv.put("courseName",
						mQzCourseBean.getCourseName());
				cv.put("studyLevel",
						mQzCourseBean.getStudyLevel());
				cv.put("shortName",
						mQzCourseBean.getShortName());
				db.insertWithOnConflict(getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils4Exception.logException(getClass().getName(), t);
		} finally {
			db.endTransaction();
		}
	}

	public void removeCourses(QZBean qz, List<QzCourseBean> deleteCourses) {

	}

	/**
	 * Returns an empty list, never null, when nothing matches. String.valueOf turns a null
	 * circleId into the text "null", which is then matched literally.
	 */
	public List<QzCourseBean> getByCircleId(String circleId) {
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		List<QzCourseBean> data = new ArrayList<QzCourseBean>();
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(getTableName()).append(" where ")
				.append("circleId").append(" =?");
		Cursor c = db.rawQuery(sb.toString(),
				new String[] { String.valueOf(circleId) });
		if (c != null) {
			while (c.moveToNext()) {
				QzCourseBean b = new QzCourseBean(readCourseName(c),
						readCircleId(c), readCourseId(c), readShortName(c),
						readStudyLevel(c));
				data.add(b);
			}
			c.close();
		}
		return data;
	}

	private String readCourseName(Cursor c) {
		return c.getString(c.getColumnIndex("courseName"));
	}

	private String readCourseId(Cursor c) {
		return c.getString(c.getColumnIndex("courseId"));
	}

	private String readCircleId(Cursor c) {
		return c.getString(c.getColumnIndex("circleId"));
	}

	private String readShortName(Cursor c) {
		return c.getString(c.getColumnIndex("shortName"));
	}

	private int readStudyLevel(Cursor c) {
		return c.getInt(c.getColumnIndex("studyLevel"));
	}

	/**
	 * Removes all of one circle's courses in a single transaction; on error nothing is deleted.
	 */
	public void deleteByCircleId(String id) {
		StringBuilder sb = new StringBuilder();
		sb.append("circleId").append("=?");
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), sb.toString(), new String[] { id });
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			LogUtils4Exception.logException(getClass().getName(), t);
		} finally {
			db.endTransaction();
		}
	}

}
