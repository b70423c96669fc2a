/*
 * Keeps system messages in the shared IM database, keyed by msgId, with a flag column that
 * defaults to 0; countUnread treats flag 0 as unread. Batch saves skip ids already stored, so
 * existing rows keep their content and flag. Single saves replace the whole row, including the
 * flag. getMsgList returns everything newest first by crtTime.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.model.SysMsgBean;
import org.alrenor.utils.LogUtils;

public class SysMsgListTable extends AbstractTable {

    public SysMsgListTable() {
        super.databaseManager = BxApplication.getInstance()
                .getSingletonManager().imDatabaseManager;
        createTable(super.databaseManager.getWritableDatabase());
        super.databaseManager.addTable(this);
    }

	/**
	 * The flag default matters because saveMsgList never puts a flag, so every message it inserts
	 * starts at 0 and is counted as unread.
	 */
	public void createTable(SQLiteDatabase db) {
        enableWal(db);
        StringBuilder createTableSql = new StringBuilder();
        createTableSql.append("CREATE TABLE IF NOT EXISTS ")
                .append(getTableName()).append(" ( ").append("msgId")
                .append(" TEXT PRIMARY KEY ,").append("msg").append(" TEXT , ")
                .append("schoolId").append(" TEXT , ")
                .append("flag").append(" INTEGER DEFAULT '0', ")
                .append("crtTime").append(" INTEGER ); ");
        super.databaseManager.executeSql(db,
                createTableSql.toString());
    }

    @Override
	protected String getTableName() {
        return "sysMsgList";
    }

    /**
     * With CONFLICT_IGNORE, a message already stored is left untouched. For example, if message
     * "m1" has flag 1 and is fetched again in a later batch, it keeps flag 1 and does not become
     * unread. A failure is only logged at debug level, and the batch rolls back.
     */
    public void saveMsgList(List<SysMsgBean> list) {
        SQLiteDatabase db = super.databaseManager.getWritableDatabase();
        beginWriteTransaction(db);
        try {
            for (SysMsgBean bean : list) {
                ContentValues cv = new ContentValues();
                cv.put("msgId", bean.getId());
                cv.put("msg", bean.getMsg());
                cv.put("schoolId", bean.getSchoolId());
                cv.put("crtTime", bean.getCrtTime());
                db.insertWithOnConflict(getTableName(), null, cv,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(e));
        } finally {
            db.endTransaction();
        }

    }

    /**
     * With CONFLICT_REPLACE, every column is overwritten, including flag from bean.getFlag().
     * Saving a bean with flag 1 therefore drops the message out of countUnread.
     */
    public void saveMsg(SysMsgBean bean) {
        ContentValues cv = new ContentValues();
        cv.put("msgId", bean.getId());
        cv.put("msg", bean.getMsg());
        cv.put("schoolId", bean.getSchoolId());
        cv.put("crtTime", bean.getCrtTime());
        cv.put("flag", Long.valueOf(bean.getFlag()));
        SQLiteDatabase db = super.databaseManager.getWritableDatabase();
        beginWriteTransaction(db);
        try {
            db.insertWithOnConflict(getTableName(), null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            LogUtils.debug(getClass().getName(), Log.getStackTraceString(e));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Newest first by crtTime; rows with equal crtTime come back in an order the query does not
     * fix.
     */
    public List<SysMsgBean> getMsgList() {
        List<SysMsgBean> result = new ArrayList<SysMsgBean>();
        SQLiteDatabase db = super.databaseManager.getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getTableName()).append(" ORDER BY ")
                .append("crtTime").append(" DESC");
        Cursor c = db.rawQuery(sql.toString(), null);
        if (c != null) {
            while (c.moveToNext()) {
                SysMsgBean bean = new SysMsgBean(readMsgId(c), readMsg(c),
                        readSchoolId(c), readCrtTime(c), readFlag(c));
                result.add(bean);
            }
            c.close();
        }
        return result;
    }

    /**
     * Loads all rows with flag 0 and returns the cursor's row count; it returns 0 when no cursor
     * is returned.
     */
    public int countUnread() {
        int count = 0;
        SQLiteDatabase db = super.databaseManager.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ").append(getTableName()).append(" where ")
                .append("flag").append(" = 0");
        Cursor c = db.rawQuery(sql.toString(), null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    private String readMsgId(Cursor c) {
        return c.getString(c.getColumnIndex("msgId"));
    }

    private String readMsg(Cursor c) {
        return c.getString(c.getColumnIndex("msg"));
    }

    private String readSchoolId(Cursor c) {
        return c.getString(c.getColumnIndex("schoolId"));
    }

    private Long readCrtTime(Cursor c) {
        return c.getLong(c.getColumnIndex("crtTime"));
    }

    private Long readFlag(Cursor c) {
        return c.getLong(c.getColumnIndex("flag"));
    }

}
