/*
 * Manages one SQLite database per signed-in user, named "IM_" followed by the decrypted user id,
 * at schema version 3. Table classes create their own tables and register through addTable, so
 * onCreate does nothing. onUpgrade acts only when the old version is 1. In that case it drops
 * legacy tables, adds two columns and rewrites the recent, chat and group-chat message data inside
 * one transaction. If any step throws, it drops all of these IM tables instead and still commits.
 */
package org.alrenor.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.OnClearListener;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;

public class IMDatabaseManager extends SQLiteOpenHelper implements OnClearListener{

	/**
	 * Filled in registration order by each table constructor through addTable.
	 */
	private ArrayList<AbstractTable> tables;
	
	public IMDatabaseManager() {
		// The file name includes the user id, so switching accounts opens a separate database; the
		// version 3 passed here is the target handed to onUpgrade.
		super(BxApplication.getInstance(), "IM_" + BxApplication.getInstance().getDecryptedUserId(), null, 3);
		LogUtils.debug(getClass().getName(),BxApplication.getInstance().getDecryptedUserId());
		tables = new ArrayList<AbstractTable>();
	}
	
	public void addTable(AbstractTable table) {
		tables.add(table);
	}
	
	/**
	 * Left empty because each table class issues its own CREATE TABLE IF NOT EXISTS when
	 * constructed, so a new file holds no tables until those constructors run.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtils.verbose("IM数据库升级", "oldVersion:" + oldVersion + " , newVersion:" + newVersion);
		int curVer = oldVersion;
		// Only version 1 is migrated; an old version of 2 falls through and nothing is changed.
		if (1 == curVer) {
			db.beginTransaction();
			try {
				db.execSQL("drop TABLE if exists im_tmp_friends");
				db.execSQL("drop TABLE if exists im_friends");
				db.execSQL("drop TABLE if exists im_muc_rooms");
				db.execSQL("drop TABLE if exists qzList");
				db.execSQL("drop TABLE if exists im_addfriend_records");
				// An ALTER TABLE on a missing table or an existing column throws, which sends
				// control to the catch block below.
				db.execSQL("ALTER TABLE baseUsers ADD COLUMN coverUrl TEXT ");
				db.execSQL("ALTER TABLE im_recent_messages ADD COLUMN from_qz_muc BOOLEAN default '0' ");
				IMRecentMessageTable mIMRecentMessageTable = new IMRecentMessageTable(null);
				// Old rows are read into memory before the delete on the next line; reversing the
				// order would restore an empty list.
				List<IMRecentMessage> oldData = mIMRecentMessageTable.loadRecentMessagesFromDb(db);
				db.delete("im_recent_messages", null, null);
				mIMRecentMessageTable.restoreRecentMessages(oldData,db);
				if(null != oldData){
					oldData.clear();
				}
				IMChatMessageTable mIMChatMessageTable = new IMChatMessageTable(null);
				List<IMMessage> oldChatMessages = mIMChatMessageTable.loadAllMessages(db);
				mIMChatMessageTable.importMessages(oldChatMessages,db);
				if(null != oldChatMessages){
					oldChatMessages.clear();
				}
				// The String constructor sets up nothing, so this instance relies only on methods
				// that take db as an argument.
				IMMucMessageTable mIMMucMessageTable = new IMMucMessageTable(null);
				List<IMMessage> oldMucChatMessages = mIMMucMessageTable.loadAllMessages(db);
				mIMMucMessageTable.importMessages(oldMucChatMessages,db);
				if(null != oldMucChatMessages){
					oldMucChatMessages.clear();
				}
				db.setTransactionSuccessful();
			} catch(Throwable e) {
				LogUtils4Exception.logException("IM数据库升级", e);
				db.execSQL("drop TABLE if exists im_tmp_friends");
				db.execSQL("drop TABLE if exists im_friends");
				db.execSQL("drop TABLE if exists im_muc_rooms");
				db.execSQL("drop TABLE if exists qzList");
				db.execSQL("drop TABLE if exists im_addfriend_records");
				db.execSQL("drop TABLE if exists im_recent_messages");
				db.execSQL("drop TABLE if exists im_chat_messages");
				db.execSQL("drop TABLE if exists im_muc_messages");
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Pass-through used by table classes to run their CREATE statements on the given handle.
	 */
	public void executeSql(SQLiteDatabase db, String sql) {
		db.execSQL(sql);
	}	
	
}
