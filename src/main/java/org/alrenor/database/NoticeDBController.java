/*
 * Keeps school notices in the "notice" table through its own DatabaseHelper, instead of the shared
 * IM database manager the table classes use. Every method opens the database from the helper, does
 * its work and closes it. insertNotices and saveNoticesFromJson write notices and return how many
 * they counted as unread, and saveNoticesFromJson also reports each counted notice to an
 * UnreadManager. getAll reads them back newest first, and markRead, markAllRead and deleteAll
 * change or clear the stored rows.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.controller.UnreadManager;
import org.alrenor.model.NoticeBean;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeDBController {

    private DatabaseHelper dbHelper;

    String tag = "NoticeDBController";

    public NoticeDBController(Context context) {
        // A single helper is created per controller and reused by every method.
        dbHelper = new DatabaseHelper(context, null, 1);
    }

    /**
     * Inserts all beans in one transaction and returns how many have viewFlag false. For example,
     * flags false, true, false return 2. Plain insert is used here, while saveNoticesFromJson
     * replaces rows on conflict.
     */
    public int insertNotices(List<NoticeBean> array) {
        int unReadCnt = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (NoticeBean bean : array) {
            ContentValues cv = new ContentValues();
            cv.put("sn", bean.sn);
            cv.put("title", bean.title);
            cv.put("releaseDate", bean.releaseDate);
            cv.put("releaseUnitName", bean.releaseUnitName);
            cv.put("releasePeopleName", bean.releasePeopleName);
            cv.put("importance", bean.importance);
            cv.put("content", bean.content);
            cv.put("viewFlag", bean.viewFlag);
            if (!bean.viewFlag) {
                unReadCnt++;
            }
            cv.put("accessoriesList", bean.accessoriesList);
            db.insert("notice", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return unReadCnt;
    }

    /**
     * Runs without an explicit transaction, so each insertWithOnConflict commits on its own and
     * replaces a row that clashes on the table's constraints. viewFlag is compared
     * case-insensitively, and any text other than "true" is stored as false.
     */
    public int saveNoticesFromJson(JSONArray array, UnreadManager um) {
        int unReadCnt = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int len = array.length();
        try {
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject notice = array.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    cv.put("sn", notice.getString("id"));
                    cv.put("title", notice.getString("title"));
                    cv.put("releaseDate", notice.getLong("releaseDate"));
                    cv.put("typName", notice.getString("typeName"));
                    cv.put("releaseUnitName", notice.getString("releaseUnitName"));
                    cv.put("releasePeopleName",
                            notice.getString("releasePeopleName"));
                    cv.put("importance", notice.getString("importance"));
                    cv.put("content", notice.getString("content"));
                    cv.put("viewFlag", "true".equalsIgnoreCase(notice
                            .getString("viewFlag")));

                    // Only text equal to "false" is counted, so a value such as "yes" is stored as
                    // read-false but not counted. The lookup runs before the replace below, so it
                    // sees the row as it was before this sync. A notice with no stored row is
                    // counted, and so is a stored one whose first column is 0 or less. For
                    // example, one new and one stored with first column 1 give 1 and one addUnread
                    // call.
                    if ("false".equalsIgnoreCase(notice.getString("viewFlag"))) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("select * from ")
                                .append("notice")
                                .append(" where sn = ?");
                        Cursor c = db.rawQuery(sb.toString(),
                                new String[]{notice.getString("id")});
                        if (c != null) {
                            if (c.moveToNext()) {
                                if (c.getInt(0) <= 0) {
                                    unReadCnt++;
                                    um.addUnread("UNREAD_FLAG_SCHOOL_NOTICE",
                                            1);
                                }
                            } else {
                                unReadCnt++;
                                um.addUnread("UNREAD_FLAG_SCHOOL_NOTICE", 1);
                            }
                            c.close();
                        }

                    }
                    cv.put("accessoriesList", notice.getString("accessories"));

                    db.insertWithOnConflict("notice", null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {
                    LogUtils.debug(tag, Log.getStackTraceString(e));
                    // stop at the first notice that cannot be stored
                    break;
                }
            }
        } finally {
            db.close();
        }
        return unReadCnt;
    }

    /**
     * Newest first by releaseDate. On a read error, the rows read so far are returned, and the
     * cursor and database are closed in every case.
     */
    public List<NoticeBean> getAll() {
        List<NoticeBean> data = new ArrayList<NoticeBean>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select * from notice order by releaseDate desc",
                    null);
            if (c != null) {
                while (c.moveToNext()) {
                    NoticeBean bean = new NoticeBean();
                    bean.sn = c.getString(c.getColumnIndex("sn"));
                    bean.title = c.getString(c.getColumnIndex("title"));
                    bean.releaseDate = c.getLong(c
                            .getColumnIndex("releaseDate"));
                    bean.releaseUnitName = c.getString(c
                            .getColumnIndex("releaseUnitName"));
                    bean.releasePeopleName = c.getString(c
                            .getColumnIndex("releasePeopleName"));
                    bean.importance = c.getString(c.getColumnIndex("importance"));
                    bean.content = c.getString(c.getColumnIndex("content"));
                    // viewFlag is read back as an integer: 1 maps to true and any other value to
                    // false.
                    bean.viewFlag = c.getInt(c.getColumnIndex("viewFlag")) == 1;
                    bean.accessoriesList = c.getString(c
                            .getColumnIndex("accessoriesList"));
                    data.add(bean);
                }
            }
        } catch (Exception e) {
            LogUtils.debug(tag, Log.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return data;
    }

    /**
     * Removes every notice as a single statement without an explicit transaction.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("notice", null, null);
        db.close();
    }

    /**
     * Sets viewFlag true on the row with this sn, and an unknown sn changes nothing. Neither this
     * nor markAllRead changes the UnreadManager counts.
     */
    public void markRead(String sn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("viewFlag", true);
        db.update("notice", cv, "sn=?", new String[]{sn});
        db.close();
    }

    public void markAllRead() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("viewFlag", true);
        db.update("notice", cv, null, null);
        db.close();
    }

}
