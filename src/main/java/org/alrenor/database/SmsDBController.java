/*
 * Manages SMS-style messages in two tables opened through its own DatabaseHelper. smsMsgs keeps
 * every message of every session. smsRecent keeps one summary row per session with the latest
 * content, date, contact name and unread count. Sending and receiving both append to smsMsgs and
 * then delete and re-insert the session's summary row. Every public method is synchronized, so
 * calls through one instance never overlap.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.BaseContact;
import org.alrenor.model.SmsBean;

public class SmsDBController {

	String tag = "SmsDBController";

	private DatabaseHelper dbHelper;

	public SmsDBController(Context context) {
		dbHelper = new DatabaseHelper(context, null, 1);
	}

	/**
	 * Counts rows in smsMsgs only; an empty smsRecent does not affect the result. It also returns
	 * true when the query yields no cursor.
	 */
	public synchronized boolean isEmpty() {
		boolean flg = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from smsMsgs");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			c.moveToFirst();
			if (c.getInt(0) > 0) {
				flg = false;
			}
			c.close();
		}
		db.close();
		return flg;
	}

	/**
	 * Stores one outgoing copy of the same text per recipient, with viewFlag 1 and sendByMe 1 so
	 * it never counts as unread. The new summary row puts no unReadCnt, so any count from the
	 * deleted row is not carried over. All recipients are written in one transaction.
	 */
	public synchronized void sendMessageToSessions(List<BaseContact> sessions,
												   String content, long sendDate) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		for (BaseContact recv : sessions) {
			ContentValues cv = new ContentValues();
			cv.put("sessionId", recv.getScUserId());
			cv.put("content", content);
			cv.put("sendDate", sendDate);
			cv.put("viewFlag", 1);
			cv.put("sendByMe", 1);
			db.insert("smsMsgs", null, cv);

			db.delete("smsRecent", "sessionId=?",
					new String[] { recv.getScUserId() });

			ContentValues cv2 = new ContentValues();
			cv2.put("sessionId", recv.getScUserId());
			cv2.put("name", recv.getName());
			cv2.put("content", content);
			cv2.put("sendDate", sendDate);

			db.insertWithOnConflict("smsRecent", null, cv2,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		db.setTransactionSuccessful();
		db.endTransaction();

		db.close();
	}

	/**
	 * Stores an incoming message with viewFlag 0 and sendByMe 0. When the user is not inside this
	 * session, the unread count is the stored count plus one: 3 becomes 4, and a session with no
	 * summary row yet becomes 1. When the user is inside it, the count written is 0.
	 */
	public synchronized void saveMessage(SmsBean recv, boolean isInCurSmsSession) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int oldUnreadCnt = 0;

		if (!isInCurSmsSession) {
			// 如果不是指定会话，未读消息数加一
			Cursor cursor = db.query("smsRecent", null, "sessionId=?",
					new String[] { recv.sessionId }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					oldUnreadCnt = cursor.getInt(cursor
							.getColumnIndex("unReadCnt"));
				}
				cursor.close();
			}
			oldUnreadCnt += 1;
		}

		db.beginTransaction();

		ContentValues cv = new ContentValues();
		cv.put("msgId", recv.msgId);
		cv.put("sessionId", recv.sessionId);
		cv.put("content", recv.content);
		cv.put("sendDate", recv.sendDate);
		cv.put("viewFlag", 0);
		cv.put("sendByMe", 0);
		db.insert("smsMsgs", null, cv);

		// The old summary row is removed and a new one inserted instead of updated, so the unread
		// count computed above and the latest content replace it together.
		db.delete("smsRecent", "sessionId=?",
				new String[] { recv.sessionId });

		ContentValues cv2 = new ContentValues();
		cv2.put("sessionId", recv.sessionId);
		cv2.put("name", recv.name);
		cv2.put("content", recv.content);
		cv2.put("sendDate", recv.sendDate);
		cv2.put("unReadCnt", oldUnreadCnt);

		db.insertWithOnConflict("smsRecent", null, cv2,
				SQLiteDatabase.CONFLICT_REPLACE);

		db.setTransactionSuccessful();
		db.endTransaction();

	}

	/**
	 * Lists summaries in descending _id order, attaching an avatar to each. A role value of 2 uses
	 * ContactDBController.getContactAvatarUrl; any other role uses getPublicAvatarUrl. A new
	 * ContactDBController is created on each call.
	 */
	public synchronized ArrayList<SmsBean> getRecentSessions() {

		ContactDBController mContactDBController = new ContactDBController(
				BxApplication.getInstance().getBaseContext());

		ArrayList<SmsBean> list = new ArrayList<SmsBean>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from smsRecent order by _id desc ");

		Cursor c = db.rawQuery(sql.toString(), null);

		int role = BxApplication.getInstance().userInfo.getData()
				.getBxc_user().getRole();
		boolean isTeacher = (2 == role);

		if (c != null) {
			while (c.moveToNext()) {
				SmsBean sms = new SmsBean();

				String sessionId = c.getString(c.getColumnIndex("sessionId"));
				String avatarUrl = isTeacher ? mContactDBController
						.getContactAvatarUrl(sessionId) : mContactDBController
						.getPublicAvatarUrl(sessionId);

				sms.avatarUrl = avatarUrl;
				sms.sessionId = sessionId;
				sms.content = c.getString(c.getColumnIndex("content"));
				sms.name = c.getString(c.getColumnIndex("name"));
				sms.sendDate = c.getLong(c.getColumnIndex("sendDate"));
				sms.unReadCnt = c.getInt(c.getColumnIndex("unReadCnt"));
				list.add(sms);
			}
			c.close();
		}

		db.close();
		return list;
	}

	/**
	 * page starts at 1. Page 2 with pageSize 20 skips the 20 newest rows and returns the next 20;
	 * skip more of the newest rows are passed over first (those received since paging began).
	 * Rows are fetched newest first, then reversed, so the caller gets the page oldest first.
	 */
	public synchronized ArrayList<SmsBean> getMessages(int page, int pageSize, int skip,
													   String sessionId) {
		ArrayList<SmsBean> list = new ArrayList<SmsBean>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from smsMsgs where sessionId = ?")
				.append(" order by _id desc limit '")
				.append(pageSize)
				.append("' offset '")
				.append((page - 1)
						* pageSize + skip)
				.append("'");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(sessionId) });
		if (c != null) {
			while (c.moveToNext()) {
				SmsBean sms = new SmsBean();
				sms.sessionId = sessionId;
				sms.msgId = c.getString(c.getColumnIndex("msgId"));
				sms.content = c.getString(c.getColumnIndex("content"));
				sms.sendDate = c.getLong(c.getColumnIndex("sendDate"));
				// Flags are stored as integers: only 1 maps to true, and 0 or any other value maps
				// to false.
				sms.viewFlag = (c.getInt(c.getColumnIndex("viewFlag")) == 1);
				sms.sendByMe = (c.getInt(c.getColumnIndex("sendByMe")) == 1);
				list.add(sms);
			}
			c.close();
		}
		db.close();
		Collections.reverse(list);
		return list;
	}

	/**
	 * Marks every message of the session as seen and sets its unread count to 0. The two updates
	 * run without a transaction, and a session with no rows is a no-op.
	 */
	public synchronized void markSessionRead(String sessionId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("viewFlag", 1);
		db.update("smsMsgs", cv, "sessionId=?", new String[] { sessionId });

		ContentValues cv2 = new ContentValues();
		cv2.put("unReadCnt", 0);
		db.update("smsRecent", cv2, "sessionId=?", new String[] { sessionId });
		db.close();
	}
}
