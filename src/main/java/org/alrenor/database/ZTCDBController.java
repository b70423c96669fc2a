/*
 * Stores question-and-answer records in one of two SQLite tables, "ztc" or "schoolztc", picked by
 * a boolean flag on the bulk methods, and reads them back newest first. Each call takes its own
 * connection from the shared helper and closes it when done, so no connection outlives a method.
 * Rows read back are turned into ZTCRecord objects, and avatar URLs are added from
 * ContactDBController and from the signed-in user held by BxApplication. updateRecord,
 * deleteRecord and updateAnswer work on the "ztc" table alone.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.ZTCRecord;
import org.alrenor.utils.LogUtils;

public class ZTCDBController {

	/**
	 * Built once per controller; every method opens and closes its own database through it.
	 */
	private DatabaseHelper dbHelper;
    /**
     * Log tag used when deleteRecord swallows an SQLException.
     */
    String tag="ZTCDBController";

	public ZTCDBController(Context context) {
        dbHelper = new DatabaseHelper(context, null, 1);
	}

	/**
	 * A null where clause deletes every row, so this empties the whole table: "schoolztc" when the
	 * flag is true, "ztc" otherwise.
	 */
	public void clearRecords(boolean isSchoolZTC) {
		SQLiteDatabase  db=dbHelper.getWritableDatabase();
		if(isSchoolZTC)
			db.delete("schoolztc", null, null);
		else
			db.delete("ztc", null, null);
		db.close();
	}

	/**
	 * Writes one row per record, all inside one transaction, so they are committed together when
	 * endTransaction runs. An empty list commits nothing. SQLiteDatabase.insert returns -1 instead
	 * of throwing when a row is rejected, so such a row is skipped and the loop goes on. state
	 * goes in as a boolean and is stored as 1 or 0, which getRecords turns back into true or
	 * false.
	 */
	public void insertRecords(List<ZTCRecord> array, boolean isSchoolZTC) {
		SQLiteDatabase  db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		String table=isSchoolZTC?"schoolztc":"ztc";
		for (ZTCRecord jobj : array) {
			ContentValues cv = new ContentValues();
			cv.put("id", jobj.id);
			cv.put("subject", jobj.subject);
			cv.put("question", jobj.question);
			cv.put("answer", jobj.answer);
			cv.put("publisher", jobj.publisher);
			cv.put("publisherName", jobj.publisherName);
			cv.put("replier", jobj.replier);
			cv.put("replierName", jobj.replierName);
			cv.put("state", jobj.state);
			cv.put("sendToSn", jobj.sendToSn);
			cv.put("sendTolabel", jobj.sendTolabel);
			cv.put("sendToFlag", jobj.sendToFlag);
			cv.put("publishDate", jobj.publishDate);
			cv.put("replyDate", jobj.replyDate);
			db.insert(table, null, cv);
		}
		// Must come before endTransaction, or endTransaction rolls back every insert.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Overwrites only subject, question and publisher on the "ztc" row whose id matches. Other
	 * columns are left as they are, and an unknown id updates no rows without raising an error.
	 */
	public void updateRecord(ZTCRecord rec){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("subject", rec.subject);
		cv.put("question", rec.question);
		cv.put("publisher", rec.publisher);
		db.update("ztc", cv, "id=?", new String[]{rec.id});
		db.close();
	}
	
	/**
	 * The id is bound as a parameter. An SQLException is logged and swallowed, and finally still
	 * closes the database.
	 */
	public void deleteRecord(String id){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		StringBuilder strSql = new StringBuilder();
		strSql.append("delete from ztc").append(" where id = ?");
		try{
			db.execSQL(strSql.toString(), new Object[]{id});
		} catch (SQLException e) {
			LogUtils.debug(tag, Log.getStackTraceString(e));
		} finally {
			db.close();
		}
	}

	/**
	 * Returns every row of the chosen table, ordered by publishDate descending, as ZTCRecord
	 * objects with avatar URLs filled in. An empty table gives an empty list. Any exception,
	 * including one from the userInfo getter chain, makes the method return null instead, so
	 * callers must check for null.
	 */
	public List<ZTCRecord> getRecords(boolean bIsSchoolZTC,boolean isTeacher) {
		List<ZTCRecord> array = new ArrayList<ZTCRecord>();
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		StringBuilder strSql = new StringBuilder();
		if(!bIsSchoolZTC)
			strSql.append("select * from ztc order by publishDate desc");
		else {
			
			strSql.append("select * from schoolztc order by publishDate desc");
		}
		Cursor c = null;
		try {
			c = db.rawQuery(strSql.toString(), null);
			if (c != null){
				// Fetched once before the loop. The current user's scUserId is compared with each
				// row's publisher or replier.
				BxApplication app=BxApplication.getInstance();
				ContactDBController mContactDBController=new ContactDBController(BxApplication.getInstance().getBaseContext());
				while (c.moveToNext()){
					ZTCRecord aZtc = new ZTCRecord();
					aZtc.id = c.getString(c.getColumnIndex("id"));
					aZtc.subject = c.getString(c.getColumnIndex("subject"));
					aZtc.question = c.getString(c.getColumnIndex("question"));
					aZtc.answer = c.getString(c.getColumnIndex("answer"));
					aZtc.publisher = c.getString(c.getColumnIndex("publisher"));
					aZtc.publisherName = c.getString(c.getColumnIndex("publisherName"));
					aZtc.publishDate=c.getLong(c.getColumnIndex("publishDate"));
					aZtc.replier = c.getString(c.getColumnIndex("replier"));
					aZtc.replierName = c.getString(c.getColumnIndex("replierName"));
					// Only a stored 1 counts as true. For example, 0 or NULL (which getInt reads
					// as 0) gives false.
					aZtc.state = (1==c.getInt(c.getColumnIndex("state")));
					aZtc.sendToSn=c.getString(c.getColumnIndex("sendToSn"));
					aZtc.sendTolabel=c.getString(c.getColumnIndex("sendTolabel"));
					aZtc.replyDate = c.getLong(c.getColumnIndex("replyDate"));
					// Teacher view: the publisher avatar comes from the contact table. The replier
					// avatar is the signed-in user's own URL when that user is the replier, and
					// otherwise comes from a contact lookup.
					if(isTeacher){
						aZtc.publisherAvatarUrl=mContactDBController.getContactAvatarUrl(aZtc.publisher);
						if(app.userInfo.getData().getBxc_user().getScUserId().equals(aZtc.replier)){
							aZtc.replierAvatarUrl=app.userInfo.getData().getBxc_user().getAvatarUrl();
						}else{
							aZtc.replierAvatarUrl=mContactDBController.getContactAvatarUrl(aZtc.replier);
						}
					}else{
						// Non-teacher view: the publisher avatar is set only when the signed-in
						// user is the publisher, and is otherwise left at the ZTCRecord default.
						// The replier avatar comes from getPublicAvatarUrl.
						if(app.userInfo.getData().getBxc_user().getScUserId().equals(aZtc.publisher)){
							aZtc.publisherAvatarUrl=app.userInfo.getData().getBxc_user().getAvatarUrl();
						}
						aZtc.replierAvatarUrl=mContactDBController.getPublicAvatarUrl(aZtc.replier);
					}
					array.add(aZtc);
				}
			}
		} catch(Exception e){
			// Drops any rows gathered so far. The finally block still closes the cursor and the
			// database.
			return null;
		} finally {
			if (c != null){
				c.close();
			}
			db.close();
		}
		return array;
	}

	/**
	 * Stores the reply on the matching "ztc" row and sets state to "1", which getRecords reads
	 * back as true. replyDate is the current time in epoch milliseconds.
	 */
	public void updateAnswer(String recId, String answer,
			String replier, String replierName) {
		SQLiteDatabase  db=dbHelper.getWritableDatabase();
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("answer", answer);
		cv.put("replier", replier);
		cv.put("replierName", replierName);
		cv.put("state", "1");
		cv.put("replyDate", System.currentTimeMillis());
		db.update("ztc", cv, "id=?", new String[]{recId});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

}
