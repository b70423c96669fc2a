/*
 * Stores microsite subscription entries in the "micrositePush" table of the shared IM database,
 * one row per siteId, with an integer status column that starts at 0. save, updateStatus and
 * clearAll each run in their own write transaction, and a failure is logged and rolled back
 * instead of thrown. replaceAll combines them: it takes a snapshot through getAll, wipes the
 * table, saves the new list and copies each remaining siteId's old status back. updateStatusByIds
 * sets status 1 for each id in a JSON array.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.ui.school.microsite.model.MicrositeModel;
import org.alrenor.utils.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MicrositePushTable extends AbstractTable {
    /**
     * The table is created before addTable, so the schema exists as soon as the instance is built;
     * IF NOT EXISTS keeps existing rows when the class is built again.
     */
    public MicrositePushTable() {
        this.databaseManager = BxApplication.getInstance()
                .getSingletonManager().imDatabaseManager;
        this.createTable(databaseManager.getWritableDatabase());
        this.databaseManager.addTable(this);
    }

    /**
     * siteId is the primary key that save's upsert and replaceAll's status matching rely on.
     * status is the only column save never writes, so a newly inserted row reads back with its
     * default of 0.
     */
    public void createTable(SQLiteDatabase db) {
        enableWal(db);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(this.getTableName())
                .append(" ( ").append("siteId")
                .append(" TEXT PRIMARY KEY ,").append("siteTitle")
                .append(" TEXT , ").append("siteInfoUrl")
                .append(" TEXT , ").append("siteContentUrl")
                .append(" TEXT , ").append("siteIconUrl")
                .append(" TEXT , ").append("isSubscribed")
                .append(" TEXT , ").append("status")
                .append(" INTEGER DEFAULT '0' ").append(" ); ");
        this.databaseManager.executeSql(db, sb.toString());
    }

    @Override
    protected String getTableName() {
        return "micrositePush";
    }

    /**
     * An upsert by siteId: update first, and insert only when no row matched. Because status is
     * not in the values, an update keeps the row's current status and an insert leaves it at 0.
     */
    public void save(MicrositeModel bean) {
        ContentValues cv = new ContentValues();
        cv.put("isSubscribed", bean.getIsSubscribed());
        cv.put("siteContentUrl", bean.getSiteContentUrl());
        cv.put("siteIconUrl", bean.getSiteIconUrl());
        cv.put("siteId", bean.getSiteId());
        cv.put("siteInfoUrl", bean.getSiteInfoUrl());
        cv.put("siteTitle", bean.getSiteTitle());
        SQLiteDatabase db = this.databaseManager.getWritableDatabase();
        beginWriteTransaction(db);
        try {
            int result = db.update(getTableName(), cv, "siteId = ?",
                    new String[]{bean.getSiteId()});
            if (result == 0) {
                db.insertWithOnConflict(this.getTableName(), null, cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(t));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The snapshot is taken before clearAll because the old statuses can't be read after the wipe.
     * Each save and updateStatus commits separately, so the whole call is not one transaction. For
     * example, stored rows A:1 and B:0 with new list [A, C] end as A:1 and C:0, and B is dropped.
     */
    public void replaceAll(List<MicrositeModel> list) {
        List<MicrositeModel> lastList = getAll();
        // Every row is deleted before the loop, and save writes no status. Each entry saved below
        // therefore starts with status 0, and a siteId stored before gets its old status back.
        clearAll();
        for (MicrositeModel mMicrositeModel : list) {
            save(mMicrositeModel);
            for (MicrositeModel mLastMicrositeModel : lastList) {
                if (mMicrositeModel.getSiteId().equals(
                        mLastMicrositeModel.getSiteId())) {
                    // The status is also copied onto the caller's model, so the list passed in
                    // matches what was stored.
                    mMicrositeModel
                            .setStatus(mLastMicrositeModel.getStatus());
                    updateStatus(mMicrositeModel.getSiteId(),
                            mLastMicrositeModel.getStatus());
                }
            }
        }
    }

    /**
     * Changes only the status column. If no row has this siteId, nothing changes and no row is
     * created.
     */
    public void updateStatus(String siteId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        SQLiteDatabase db = this.databaseManager.getWritableDatabase();
        beginWriteTransaction(db);
        try {
            db.update(getTableName(), cv, "siteId = ?",
                    new String[]{siteId});
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(t));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each id gets its own updateStatus call and transaction. If reading an element throws
     * JSONException, the loop stops there, and ids already handled keep status 1.
     */
    public void updateStatusByIds(JSONArray ids) {
        try {
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                updateStatus(id, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no ORDER BY, so rows come back in the order SQLite returns them. An empty table
     * gives an empty list, never null.
     */
    public List<MicrositeModel> getAll() {
        List<MicrositeModel> list = new ArrayList<MicrositeModel>();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append(this.getTableName());
        SQLiteDatabase db = this.databaseManager.getReadableDatabase();
        Cursor c = db.rawQuery(sb.toString(), null);
        if (c != null) {
            MicrositeModel bean;
            while (c.moveToNext()) {
                bean = new MicrositeModel(readSiteId(c), readSiteTitle(c),
                        readSiteInfoUrl(c), readSiteContentUrl(c),
                        readSiteIconUrl(c), readIsSubscribed(c), readStatus(c));
                list.add(bean);
            }
            c.close();
        }
        return list;
    }

    /**
     * Each reader looks its column up by name, so column order in "select *" does not matter.
     */
    private String readIsSubscribed(Cursor c) {
        return c.getString(c.getColumnIndex("isSubscribed"));
    }

    private String readSiteContentUrl(Cursor c) {
        return c.getString(c.getColumnIndex("siteContentUrl"));
    }

    private String readSiteIconUrl(Cursor c) {
        return c.getString(c.getColumnIndex("siteIconUrl"));
    }

    private String readSiteId(Cursor c) {
        return c.getString(c.getColumnIndex("siteId"));
    }

    private String readSiteInfoUrl(Cursor c) {
        return c.getString(c.getColumnIndex("siteInfoUrl"));
    }

    private String readSiteTitle(Cursor c) {
        return c.getString(c.getColumnIndex("siteTitle"));
    }

    private int readStatus(Cursor c) {
        return c.getInt(c.getColumnIndex("status"));
    }

    /**
     * Deletes every row in one transaction; on error nothing is removed.
     */
    public void clearAll() {
        SQLiteDatabase db = this.databaseManager.getWritableDatabase();
        beginWriteTransaction(db);
        try {
            db.delete(getTableName(), null, null);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(t));
        } finally {
            db.endTransaction();
        }
    }
}
