/*
 * Stores circle membership rows in the shared IM database, one per circle and user pair, holding
 * the member's duty, phone number and privilege. The constructor registers the table with the
 * database manager and creates it if absent, so an instance can be used at once. Each write runs
 * inside beginWriteTransaction and is committed only if every statement succeeds. Any Throwable is
 * logged and the transaction ends uncommitted, which rolls back the whole batch. Reads join each
 * stored row with the profile that BaseUserManager holds for that user id, so a member without
 * such a profile is left out.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.controller.BaseUserManager;
import org.alrenor.model.BaseUser;
import org.alrenor.model.QzMember;
import org.alrenor.utils.LogUtils4Exception;

public class QzMemberRelationTable extends AbstractTable {
	@Override
	protected String getTableName() {
		return "qzMemberRelations";
	}

	private final String tableName = "qzMemberRelations";

	public QzMemberRelationTable() {
		super.databaseManager = BxApplication.getInstance()
				.getSingletonManager().imDatabaseManager;
		super.databaseManager.addTable(this);
		// Runs at construction with the writable handle; because the DDL uses IF NOT EXISTS,
		// building a second instance does not fail or wipe existing rows.
		createTable(super.databaseManager.getWritableDatabase());
	}

	public void createTable(SQLiteDatabase db) {
		enableWal(db);
		StringBuilder createTableSql = new StringBuilder();
		// The composite key (circleId, userId) lets one user sit in many circles but appear only
		// once per circle, which is what lets saveMembers overwrite instead of duplicate.
		createTableSql.append("CREATE TABLE IF NOT EXISTS ")
				.append(getTableName()).append(" ( ").append("userId").append(" TEXT ,")
				.append("circleId").append(" TEXT , ")
				.append("duty").append(" TEXT, ")
				.append("phoneNo").append(" TEXT, ")
				.append("privilege").append(" INTEGER, ")
				.append(" PRIMARY KEY(").append("circleId")
				.append(",").append("userId")
				.append(" )); ");
		super.databaseManager.executeSql(db,
				createTableSql.toString());
	}

	/**
	 * The circleId argument is written on every row, whatever circle the member object might
	 * carry. Each member is upserted with CONFLICT_REPLACE, so saving a member with duty "a" and
	 * then again with duty "b" leaves one row with "b". Members already stored but missing from
	 * the list are not removed.
	 */
	public void saveMembers(List<QzMember> data, String circleId) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			for (QzMember user : data) {
				ContentValues cv = new ContentValues();
				cv.put("circleId", circleId);
				cv.put("userId",
						user.getUserId());
				cv.put("duty", user.getDuty());
				cv.put("phoneNo", user.getPhoneNo());
				cv.put("privilege", user.getPrivilege());
				db.insertWithOnConflict(getTableName(), null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Reached only after all inserts succeed; an exception, including a null list, jumps
			// to the catch so endTransaction discards every row of the batch.
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();

		}
	}

	/**
	 * Returns null only when the query yields no cursor; otherwise it returns a list, empty if no
	 * rows match. Duty and privilege come from this table; the other member fields come from
	 * copyFromBaseUser.
	 */
	public List<QzMember> getMembers(String circleId) {
		List<QzMember> data = null;
		SQLiteDatabase db = super.databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ").append("circleId")
				.append(" =?");
		// String.valueOf turns a null circleId into the text "null", so the query binds that text
		// instead of failing.
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(circleId) });
		if (c != null) {
			data = new ArrayList<QzMember>();
			BaseUserManager mBaseUserManager = BaseUserManager.getInstance();
			while (c.moveToNext()) {
				String userId = c.getString(c.getColumnIndex("userId"));
				// One profile lookup per row; rows whose user is unknown to BaseUserManager are
				// skipped silently rather than returned half-filled.
				BaseUser user = mBaseUserManager.getUser(userId);
				if (user != null) {
					QzMember member = new QzMember();
					member.copyFromBaseUser(user);
					member.setDuty(c.getString(c.getColumnIndex("duty")));
					member.setPrivilege(c.getInt(c.getColumnIndex("privilege")));
					data.add(member);
				}
			}
			c.close();
		}
		return data;
	}

	/**
	 * The composite key means at most one row can match, so only the first cursor row is read. The
	 * result is null when the row is absent or the user has no BaseUser profile.
	 */
	public QzMember getMember(String circleId, String userId) {
		QzMember member = null;
		SQLiteDatabase db = super.databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ").append("circleId")
				.append(" =? and ");
		sql.append("userId").append(" =?");
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(circleId), String.valueOf(userId) });
		if (c != null) {
			BaseUserManager mBaseUserManager = BaseUserManager.getInstance();
			if (c.moveToNext()) {
				// Uses the userId argument rather than the cursor column; the where clause makes
				// them equal.
				BaseUser user = mBaseUserManager.getUser(userId);
				if (user != null) {
					member = new QzMember();
					member.copyFromBaseUser(user);
					member.setDuty(c.getString(c.getColumnIndex("duty")));
					member.setPhoneNo(c.getString(c.getColumnIndex("phoneNo")));
					member.setPrivilege(c.getInt(c.getColumnIndex("privilege")));
				}
			}
			c.close();
		}
		return member;
	}

	/**
	 * Issues one delete per member inside a single transaction; a member with no stored row is a
	 * no-op. If any delete throws, none of them take effect.
	 */
	public void deleteMembers(String circleId, List<QzMember> users) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			for (QzMember user : users) {
				StringBuilder where = new StringBuilder();
				where.append("circleId").append(
						"=? and ");
				where.append("userId").append(
						" =?");
				String[] whereArgs = { circleId, user.getUserId() };
				db.delete(getTableName(), where.toString(), whereArgs);
			}
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes every member row of the circle in one statement.
	 */
	public void deleteMembersByCircle(String circleId) {
		StringBuilder where = new StringBuilder();
		where.append("circleId").append("=?");
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), where.toString(),
					new String[] { circleId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Changes only an existing row; if the circle and user pair is not stored, no row is created
	 * and the call does nothing.
	 */
	public void updateDuty(String circleId, String userId, String duty) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		StringBuilder where = new StringBuilder();
		where.append("circleId").append(
				"=? and ");
		where.append("userId").append(" =?");
		String[] whereArgs = { circleId, userId };
		ContentValues cv = new ContentValues();
		cv.put("duty", duty);

		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, where.toString(), whereArgs);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same matching as updateDuty: only an existing pair is changed, and a missing pair is left
	 * absent.
	 */
	public void updatePrivilege(String circleId, String userId, int privilege) {
		SQLiteDatabase db = super.databaseManager.getWritableDatabase();
		StringBuilder where = new StringBuilder();
		where.append("circleId").append(
				"=? and ");
		where.append("userId").append(" =?");
		String[] whereArgs = { circleId, userId };
		ContentValues cv = new ContentValues();
		cv.put("privilege", privilege);
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, where.toString(), whereArgs);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

}
