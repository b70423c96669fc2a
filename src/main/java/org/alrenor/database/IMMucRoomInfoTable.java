/*
 * Stores a display name per group-chat room id in im_muc_room_info and mirrors changes into the
 * BxIMManager room cache. The constructor opens the shared database, creates the table and
 * registers it. saveRoom upserts a whole row and updateRoomName changes only the name. Write
 * failures are logged and swallowed.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.alrenor.BxApplication;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.LogUtils4Exception;

/**
 * 群聊名称
 */
public class IMMucRoomInfoTable extends AbstractTable {

	private final String tableName = "im_muc_room_info";
	public IMMucRoomInfoTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		databaseManager.addTable(this);
	}

	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (")
		.append("muc_id").append(" TEXT PRIMARY KEY , ")
		.append("muc_name").append(" TEXT ")
		.append("); ");
		databaseManager.executeSql(db, sql.toString());
	}
	
	@Override
	protected String getTableName() {
		return tableName;
	}
	
	/**
	 * The room is cached before the write, so the cache holds it even if the insert fails. With an
	 * empty name, muc_name is left out; CONFLICT_REPLACE then replaces any old row, so a saved
	 * name "Team" becomes NULL.
	 */
	public void saveRoom(IMMUCBean roomBean) {
		BxIMManager.getInstance().cacheRoom(roomBean);
		ContentValues cv = new ContentValues();
		cv.put("muc_id", roomBean.getId());
		if(!TextUtils.isEmpty(roomBean.getName())){
			cv.put("muc_name", roomBean.getName());
		}
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		
		try {
			db.insertWithOnConflict(getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();			
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}		
	}
	/**
	 * With an empty name the ContentValues stay empty; Android's update rejects empty values with
	 * an exception, which is caught and logged. An id with no row is not inserted.
	 */
	public void updateRoomName(String roomId,String name){
		ContentValues cv = new ContentValues();
		if(!TextUtils.isEmpty(name)){
			cv.put("muc_name", name);
		}
		StringBuilder con = new StringBuilder();
		con.append("muc_id").append("=?");
		String[] args = {roomId};
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);

		try {				
			db.updateWithOnConflict(getTableName(), cv,con.toString() ,args, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();			
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		IMMUCBean mucBean = BxIMManager.getInstance().getMucBean(roomId);
		// Only a public room already in the cache gets the new name, and it gets it even when the
		// database update did not happen.
		if(null != mucBean && mucBean.isPublicRoom()){
			mucBean.setName(name);
			BxIMManager.getInstance().cacheRoom(mucBean);
		}
	}
	
	/**
	 * Returns null when the room has no row or its stored name is NULL.
	 */
	public String getRoomName(String roomId) {
		String name = null;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
		.append("muc_id").append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(roomId) });
		if (c != null) {
			if(c.moveToNext()){
				name = c.getString(c.getColumnIndex("muc_name"));
			}
			c.close();
		}
		return name;
	}
}
