/*
 * Concrete chat message table named im_chat_messages that reuses the schema and queries of
 * IMAbstractMessageTable and also keeps an in-memory list of IMMessage objects.
 */
package org.alrenor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.ui.im.model.IMMessage;

/**
 * @desc 聊天消息的持久化
 */
public class IMChatMessageTable extends IMAbstractMessageTable {
	
	private final String tableName = "im_chat_messages";
	
	private CopyOnWriteArrayList<IMMessage> messages;
	
	/**
	 * Builds an instance with no database manager, no table setup and no message list; only the
	 * no-argument constructor does that work.
	 */
	public IMChatMessageTable(String nullStr) {}
	
	public IMChatMessageTable() {
		this.databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		databaseManager.addTable(this);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		messages = new CopyOnWriteArrayList<IMMessage>();
	}
	
	@Override
	protected String getTableName() {
		return tableName;
	}
	
	/**
	 * 读取出消息类型，一对一消息或群聊消息
	 */
	@Override
	public IMMessage.ChatType readChatType(Cursor c) {
		// chat_type holds the ordinal of ChatType, so a stored 0 maps to the first constant, and
		// the schema default of 0 gives the same result.
		int value = c.getInt(c.getColumnIndex("chat_type"));
		IMMessage.ChatType[] types = IMMessage.ChatType.values();
		return types[value];
	}

	/**
	 * 替换列表中相同的消息, 不存在时加入列表
	 * @param msg
	 */
	public void addOrReplaceMessage(IMMessage msg) {
		// Looks for an existing entry through IMMessage's equals. A match is overwritten in place
		// and keeps its position; otherwise msg is appended.
		int index = messages.indexOf(msg);
		if (-1 != index) {
			messages.set(index, msg);
		} else {
			messages.add(msg);
		}
	}
		
	/**
	 * 删除指定消息
	 * @param msg
	 */
	public void removeMessage(IMMessage msg) {
		messages.remove(msg);
	}
	
	/**
	 * 获取消息列表
	 */
	public List<IMMessage> getMessages() {
		// Returns the live list, so callers see later changes and their own edits reach this
		// table.
		return messages;
	}
	
	/**
	 * 检测消息列表是否为空
	 */
	public boolean isMessageListEmpty() {
		return messages.isEmpty();
	}
	
	
}
