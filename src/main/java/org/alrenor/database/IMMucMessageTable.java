/*
 * Represents group-chat messages in im_muc_messages. Message storage comes from
 * IMAbstractMessageTable, and every row read is typed MUC. It also keeps an in-memory list of
 * messages whose state changed. The no-argument constructor opens the shared database, creates the
 * table and registers it. The String constructor assigns nothing, so only methods given a database
 * handle work on that instance.
 */
package org.alrenor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.ui.im.model.IMMessage;

public class IMMucMessageTable extends IMAbstractMessageTable {
	
	private final String tableName = "im_muc_messages";
	/**
	 * Copy-on-write so callers of getMessages can iterate while other calls add or replace
	 * entries.
	 */
	private CopyOnWriteArrayList<IMMessage> messages;
	
	public IMMucMessageTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		messages = new CopyOnWriteArrayList<IMMessage>();
		databaseManager.addTable(this);
	}
	
	public IMMucMessageTable(String nullStr) {
	}
	
	/**
	 * Takes the row with the highest _id for the room and returns its insert_timestamp, or 0 when
	 * the room has no rows.
	 */
	public long getLastMessageTime(String roomJid) {
		long result = 0;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select  ").append("insert_timestamp").append(" from ").append(getTableName()).append(" where ")
		.append("session_id").append(" = ?").append(" order by ").append("_id").append(" desc");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(roomJid) });
		if (c != null) {
			if(c.moveToNext()){
				result = readInsertTimestamp(c);
			}
			c.close();
		}
		return result;
	}
	
	@Override
	protected String getTableName() {
		return tableName;
	}

	@Override
	public IMMessage.ChatType readChatType(Cursor c) {
		return IMMessage.ChatType.MUC;
	}
	
	/**
	 * Matching uses IMMessage.equals: a match is replaced in place, otherwise the message is
	 * appended.
	 */
	public void notifyMessageStateChanged(IMMessage msg){
		int index = messages.indexOf(msg);
		if(-1 != index){
			messages.set(index, msg);
		}else{
			messages.add(msg);
		}		
	}
	
	public void removeMessage(IMMessage msg){
		messages.remove(msg);
	}
	
	/**
	 * Returns the live list, not a copy, so later changes show through it.
	 */
	public List<IMMessage> getMessages() {
		return messages;
	}

	public boolean isCacheEmpty() {
		return messages.isEmpty();
	}
}
