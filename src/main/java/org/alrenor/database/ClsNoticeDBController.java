/*
 * Reads and writes class notices in the clsNotice table, opened through its own DatabaseHelper.
 * saveNotices and saveNotice upsert notices, from beans or from a JSON object, inside a
 * transaction. queryNotices and queryLatestNotice map rows back into QzNoticeBean, and countUnread
 * counts rows with readFlag 0. The delete methods remove notices by circle or by notice id. The
 * circle id is stored in the blockSn column and the notice id in sn.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.controller.UnreadManager;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.model.QzNoticeReply;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONObject;

public class ClsNoticeDBController {
    String tag = "ClsNoticeDBController";
    private DatabaseHelper databaseHelper;

    /**
     * Each controller builds a separate DatabaseHelper from the given context.
     */
    public ClsNoticeDBController(Context context) {
        databaseHelper = new DatabaseHelper(context, null, 1);
    }

    /**
     * Removes every notice of one circle.
     */
    public void deleteByBlockSn(String blockSn) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("clsNotice", "blockSn=?", new String[]{blockSn});
    }

    /**
     * Returns how many notices in the given list are unread, counted as they are written; it is
     * not the table's unread total. Example: flags false, true, false give 2. The count is
     * returned even if a failure rolls the transaction back.
     */
    public int saveNotices(List<QzNoticeBean> notices) {
        int unReadCnt = 0;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (QzNoticeBean notice : notices) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("blockSn", notice.getCircleId());
                // The boolean is stored as 1 or 0, which is why the reads compare readFlag with 1.
                contentValues.put("readFlag", notice.isReadFlg());
                if (!notice.isReadFlg())
                    unReadCnt++;
                contentValues.put("content", notice.getContent());
                contentValues.put("fileName", notice.getFileUrl());
                contentValues.put("sn", notice.getNoticeId());
                contentValues.put("releaseTime", notice.getReleaseTime());
                contentValues.put("releaseUser", notice.getReleaseUserId());
                contentValues.put("releaseUserName", notice.getReleaseUserName());
                contentValues.put("title", notice.getTitle());
                // A notice without a reply leaves the column out, and the row gets the column
                // default.
                if(notice.getReply()!= null)
                    contentValues.put("reply", notice.getReply().toJson());

                db.insertWithOnConflict("clsNotice", null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtils4Exception.logException(getClass().getName(), e);
        } finally {
            db.endTransaction();
        }

        return unReadCnt;


    }

    /**
     * Each incoming notice is stored as unread. getString and getLong throw JSONException when a
     * required key is missing; the throwable is logged and endTransaction rolls the insert back.
     */
    public void saveNotice(JSONObject notice, UnreadManager um) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues contentValues = new ContentValues();
            contentValues.put("sn", notice.getString("noticeId"));
            String circleId = notice.getString("circleId");
            contentValues.put("blockSn", circleId);

            contentValues.put("title", notice.getString("title"));
            contentValues.put("content", notice.getString("content"));
            contentValues.put("readFlag", false);
            contentValues.put("releaseUser", notice.getString("releaseUserId"));
            contentValues.put("releaseUserName", notice.getString("releaseUserName"));

            // A releaseTime of 0 is replaced by the current time in milliseconds, so the notice
            // still sorts as recent.
            if (0 != notice.getLong("releaseTime")) {
                contentValues.put("releaseTime", notice.getLong("releaseTime"));
            } else {
                contentValues.put("releaseTime", System.currentTimeMillis());
            }
            // fileUrl is optional: an absent or JSON-null value leaves fileName unset.
            if (!notice.isNull("fileUrl"))
                contentValues.put("fileName", notice.getString("fileUrl"));

            db.insertWithOnConflict("clsNotice", null, contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtils4Exception.logException(getClass().getName(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * SQL returns the rows newest first, then Collections.sort reorders them by QzNoticeBean's
     * natural ordering, which decides the final order.
     */
    public List<QzNoticeBean> queryNotices(String orgId) {
        List<QzNoticeBean> notices = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from clsNotice where blockSn =?"
                + " order by releaseTime desc", new String[]{String.valueOf(orgId)});
        if (c != null) {
            while (c.moveToNext()) {
                QzNoticeBean notice = new QzNoticeBean();
                notice.setCircleId(c.getString(c
                        .getColumnIndex("blockSn")));
                notice.setReadFlg(c.getInt(c
                        .getColumnIndex("readFlag")) == 1);
                notice.setContent(c.getString(c
                        .getColumnIndex("content")));
                notice.setFileUrl(c.getString(c
                        .getColumnIndex("fileName")));
                notice.setReleaseTime(c.getLong(c
                        .getColumnIndex("releaseTime")));
                notice.setReleaseUserId(c.getString(c
                        .getColumnIndex("releaseUser")));
                notice.setReleaseUserName(c.getString(c.getColumnIndex("releaseUserName")));
                notice.setNoticeId(c.getString(c
                        .getColumnIndex("sn")));
                notice.setTitle(c.getString(c
                        .getColumnIndex("title")));
                // The reply column holds the JSON written by saveNotices, which JsonTools parses
                // back here.
                notice.setReply((QzNoticeReply) JsonTools.jsonToObj(c.getString(c.getColumnIndex("reply")), QzNoticeReply.class));
                notices.add(notice);
            }
            Collections.sort(notices);
            c.close();
        }
        return notices;
    }

    /**
     * Returns the newest notice for the circle by releaseTime, or null if the circle has none;
     * unlike queryNotices, no further sort is applied.
     */
    public QzNoticeBean queryLatestNotice(String orgId) {
        QzNoticeBean notice = null;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from clsNotice where blockSn =?"
                + " order by releaseTime desc limit 1", new String[]{String.valueOf(orgId)});
        if (c != null) {
            if (c.moveToNext()) {
                notice = new QzNoticeBean();
                notice.setCircleId(c.getString(c
                        .getColumnIndex("blockSn")));
                notice.setReadFlg(c.getInt(c
                        .getColumnIndex("readFlag")) == 1);
                notice.setContent(c.getString(c
                        .getColumnIndex("content")));
                notice.setFileUrl(c.getString(c
                        .getColumnIndex("fileName")));
                notice.setReleaseTime(c.getLong(c
                        .getColumnIndex("releaseTime")));
                notice.setReleaseUserId(c.getString(c
                        .getColumnIndex("releaseUser")));
                notice.setReleaseUserName(c.getString(c.getColumnIndex("releaseUserName")));
                notice.setNoticeId(c.getString(c
                        .getColumnIndex("sn")));
                notice.setTitle(c.getString(c
                        .getColumnIndex("title")));
                notice.setReply((QzNoticeReply)JsonTools.jsonToObj(c.getString(c.getColumnIndex("reply")), QzNoticeReply.class));
            }
            c.close();
        }

        return notice;
    }

    /**
     * count(*) always yields one row, so moveToFirst lands on the count; 0 is returned when the
     * cursor is null.
     */
    public int countUnread(String circleId) {
        int result = 0;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from "
                + "clsNotice" + " where "
                + "blockSn" + " =? and  "
                + "readFlag" + " = 0", new String[]{String.valueOf(circleId)});
        if (c != null) {
            c.moveToFirst();
            result = c.getInt(0);
            c.close();
        }


        return result;
    }

    /**
     * Deletes the notice whose sn equals this id.
     */
    public void deleteByNoticeId(String noticeId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("clsNotice", "sn=?", new String[]{noticeId});
    }

}
