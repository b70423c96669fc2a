/*
 * Stores chat messages in a SQLite table and tells interested parties when messages change; each
 * subclass supplies the table name and the decoding of the chat type. Writes run inside a write
 * transaction opened by beginWriteTransaction, and errors are logged instead of thrown. Several
 * writes then push the newest state into the shared recent-message table held by the application's
 * singleton manager. Upload observers, download listeners and a single recent-message state
 * listener are called after the matching update; the state listener fires only when a finished
 * send matches a tracked recent message. Every read goes through readMessage, which rebuilds an
 * IMMessage from one cursor row and decodes the file and tip columns from JSON.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.jivesoftware.smack.util.StringUtils;

/**
 * @desc 聊天消息的持久化基类, 更新消息状态以及通知相关观察者
 */
public abstract class IMAbstractMessageTable extends AbstractTable {

	/** 文件上传的观察者 */
	private List<IMFileUploadObserver> fileUploadObservers;

	/** 文件下载的监听者 */
	private List<IMFileDownloadListener> fileDownloadListeners;

	/** 最近消息关联的消息 */
	private Set<IMRecentMessage> recentMessages;

	/**
	 * The single receiver of final send-state changes. It stays null until
	 * setRecentMsgStateListener is called, and while it is null notifyMessageStateChanged logs and
	 * does nothing.
	 */
	private IMRecentMsgStateListener recentMsgStateListener;

	/**
	 * An observer already in the list is ignored, so each listener gets one callback per download.
	 */
	public void addDownloadListener(IMFileDownloadListener observer) {
		if (!fileDownloadListeners.contains(observer)) {
			fileDownloadListeners.add(observer);
		}
	}

	public void removeDownloadListener(IMFileDownloadListener observer) {
		fileDownloadListeners.remove(observer);
	}

	/**
	 * The observer lists are copy-on-write, so a callback that adds or removes an observer does
	 * not disturb a running loop. The recent-message set is a plain HashSet, which is why
	 * notifyMessageStateChanged copies it before iterating.
	 */
	public IMAbstractMessageTable() {
		fileUploadObservers = new CopyOnWriteArrayList<IMFileUploadObserver>();
		fileDownloadListeners = new CopyOnWriteArrayList<IMFileDownloadListener>();
		recentMessages = new HashSet<IMRecentMessage>();
	}

	/**
	 * Called from updateMessageReadState for incoming messages. It iterates over a copy, so
	 * listeners added or removed during a callback take effect from the next notification.
	 */
	public void notifyDownloadListeners(IMMessage msg) {
		List<IMFileDownloadListener> tmp = new ArrayList<IMFileDownloadListener>();
		tmp.addAll(fileDownloadListeners);
		for (IMFileDownloadListener ob : tmp) {
			ob.onFileDownloaded(msg);
		}
	}

	public void addUploadObserver(IMFileUploadObserver observer) {
		if (!fileUploadObservers.contains(observer)) {
			fileUploadObservers.add(observer);
		}
	}

	public void removeUploadObserver(IMFileUploadObserver observer) {
		fileUploadObservers.remove(observer);
	}

	/**
	 * Matching uses the equals and hashCode of IMRecentMessage, as HashSet requires. These entries
	 * are later compared against finished sends in notifyMessageStateChanged.
	 */
	public void addRecentMessage(IMRecentMessage msg) {
		if (!recentMessages.contains(msg)) {
			recentMessages.add(msg);
		}
	}

	public void clearRecentMessages() {
		recentMessages.clear();
	}
	
	public void setRecentMsgStateListener(IMRecentMsgStateListener listener) {
		recentMsgStateListener = listener;
	}
	
	/**
	 * The schema is shared by every subclass; only the table name differs. sent_state and
	 * chat_type hold enum ordinals, extension_json and tip hold JSON, and chat_type falls back to
	 * 0 when an insert omits it.
	 */
	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName())
				.append(" (").append("_id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
				.append("session_id").append(" TEXT,")
				.append("text").append(" TEXT,")
				.append("message_sender").append(" TEXT,")
				.append("insert_timestamp").append(" LONG,")
				.append("incoming").append(" BOOLEAN,")
				.append("read").append(" BOOLEAN,")
				.append("sent_state").append(" LONG,")
				.append("tip").append(" TEXT,")
				.append("openfire_id").append(" TEXT,")
				.append("chat_type")
				.append(" INTEGER DEFAULT '0' ,")
				.append("extension_json").append(" TEXT);");
		databaseManager.executeSql(db, sql.toString());
	}
	

	/**
	 * Returns the new row id, or -1 when the insert fails or throws. On success the id is written
	 * back into msg.id and, unless the message is a revoked one, the session's recent-message
	 * entry is refreshed. Some columns stay NULL: openfire_id when it is empty, message_sender
	 * unless the message is a group (MUC) chat, and sent_state, extension_json and tip when their
	 * fields are null.
	 */
	public long insertMessage(IMMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("session_id", msg.sessionId);
		cv.put("text", msg.txt);
		if (!TextUtils.isEmpty(msg.openFireMsgId)) {
			cv.put("openfire_id", msg.openFireMsgId);
		}
		cv.put("insert_timestamp", msg.insertStamp);
		cv.put("incoming", msg.incoming);
		cv.put("read", msg.read);
		cv.put("chat_type", msg.chatType.ordinal());
		if (msg.isMUCChat()) {
			cv.put("message_sender", msg.msgSenderId);
		}
		if (msg.sendState != null) {
			cv.put("sent_state", msg.sendState.ordinal());
		}
		if (msg.bxFile != null) {
			cv.put("extension_json", JsonTools.objToJson(msg.bxFile));
		}
		if (msg.tip != null) {
			cv.put("tip", JsonTools.objToJson(msg.tip));
		}
		
		// Starts at -1, so an exception inside the transaction reaches the caller the same way as
		// a failed insert.
		long id = -1;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			id = db.insertWithOnConflict(getTableName(), null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		// Only a stored message gets an id and updates the recent list; a failed insert leaves
		// msg.id untouched.
		if (-1 != id) {
			msg.id = id;
			if (!msg.isRevokedMsg()) { // 不是撤销消息需要刷新最近联系人
				BxApplication.getInstance().getSingletonManager().recentMessageTable.updateRecentMessage(msg);
			}
		}
		return id;
	}

	/**
	 * 根据openfire消息id,判断是否已经保存此消息
	 */
	public boolean hasOpenfireMessage(String openfireMsgId) {
		// Only the first row is checked: any row with this openfire id makes the result true,
		// however many duplicates exist.
		boolean result = false;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
				.append("openfire_id").append(" =?");
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(openfireMsgId) });
		if (c != null) {
			result = c.moveToNext();
			c.close();
		}
		return result;
	}

	/**
	 * 删除指定会话的所有消息
	 * 
	 * @param sessionJid
	 */
	public void deleteSessionMessages(String sessionJid) {
		LogUtils.debug("清空聊天记录", sessionJid);
		StringBuilder con = new StringBuilder();
		con.append("session_id").append("=?");
		String[] args = { sessionJid };
		
		// Removes every row of the session in one transaction; the recent-message table is not
		// updated here.
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除一条消息
	 * 
	 * @param id
	 */
	public void deleteMessage(long id) {
		StringBuilder con = new StringBuilder();
		con.append("_id").append("=?");
		String[] args = { String.valueOf(id) };
		
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 根据id查询出消息
	 * 
	 * @param id
	 */
	public IMMessage getMessage(long id) {
		// Returns null when no row has this id or the query yields no cursor.
		IMMessage msg = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
				.append("_id").append(" = '").append(id).append("'");
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			if (c.moveToNext()) {
				msg = readMessage(c);
			}
			c.close();
		}

		return msg;
	}
	
	/**
	 * Acts only once a send has ended, as sent or failed; pending states are ignored. The listener
	 * is called once for each tracked recent message whose equalsObservedMsg accepts msg, so two
	 * matching entries produce two callbacks.
	 */
	private void notifyMessageStateChanged(IMMessage msg) {
		if (recentMsgStateListener == null) {
			LogUtils.verbose(getClass().getName(),
					"mIMRecentMsgStateListener is null");
			return;
		}
		if (msg.isSent() || msg.isSendFail()) { // 消息发送成功或失败
			LogUtils.verbose(" abs message table: ",
					" my msg state comes to end");
			// Iterates over a copy, because addRecentMessage or clearRecentMessages called from
			// the listener would otherwise throw ConcurrentModificationException from the HashSet
			// iterator.
			Set<IMRecentMessage> msgs = new HashSet<IMRecentMessage>();
			msgs.addAll(recentMessages);
			for (IMRecentMessage m : msgs) {
				if (m.equalsObservedMsg(msg)) {
					recentMsgStateListener.onMessageStateChanged(msg);
				}
			}
		}
	}
	

	/**
	 * 更新消息为已读并更新发送状态和openfire_id
	 * 
	 * @param msg
	 */
	public void updateMessageSentState(IMMessage msg) {
		// The row is matched by msg.id, so the message must already be inserted, and msg.sendState
		// must be non-null because its ordinal is read unconditionally. An empty openFireMsgId
		// keeps the stored value. Listeners are notified after the transaction ends, whether or
		// not the write succeeded.
		StringBuilder con = new StringBuilder();
		con.append("_id").append("=?");
		String[] args = { String.valueOf(msg.id) };
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		if (!TextUtils.isEmpty(msg.openFireMsgId)) {
			cv.put("openfire_id", msg.openFireMsgId);
		}
		cv.put("sent_state", msg.sendState.ordinal());
		
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		notifyMessageStateChanged(msg);
	}

	/**
	 * 更新消息已读状态
	 */
	public void updateMessageReadState(IMMessage msg) {
		// Also rewrites extension_json from msg.bxFile, so file details reach the row together
		// with the read flag.
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		if (!TextUtils.isEmpty(msg.openFireMsgId)) {
			cv.put("openfire_id", msg.openFireMsgId);
		}
		cv.put("extension_json", JsonTools.objToJson(msg.bxFile));
		String[] args = { String.valueOf(msg.id) };
		StringBuilder con = new StringBuilder();
		con.append("_id").append("=?");
		
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, con.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		//接收的消息通知下载监听者
		if (msg.incoming) {
			notifyDownloadListeners(msg);
		} else {
			notifyMessageStateChanged(msg);
		}
	}

	/**
	 * 当文件上传完成
	 */
	public void onUploadComplete(IMMessage msg) {
		// Does nothing until the file reports at least 100 percent. Upload observers are called
		// before the row is updated, so they work with the message object, not the stored row.
		if (msg.bxFile != null && msg.bxFile.getProgress() >= 100) {
			for (IMFileUploadObserver observer : fileUploadObservers) {
				observer.onFileUploaded(msg);
			}

			ContentValues cv = new ContentValues();
			cv.put("read", 1);
			cv.put("extension_json", JsonTools.objToJson(msg.bxFile));
			String[] args = { String.valueOf(msg.id) };
			StringBuilder con = new StringBuilder();
			con.append("_id").append("=?");

			SQLiteDatabase db = databaseManager.getWritableDatabase();
			beginWriteTransaction(db);
			try {
				db.update(getTableName(), cv, con.toString(), args);
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				LogUtils4Exception.logException(this.getClass().getName(), e);
			} finally {
				db.endTransaction();
			}
			
			notifyMessageStateChanged(msg);
		}
	}

	/**
	 * 把一个会话的所有消息设置为已读
	 * 
	 * @param sessionId
	 */
	public void markSessionRead(String sessionId) {
		// Changes only the session's rows still marked unread. The session's unread counter in the
		// recent-message table is then cleared even if no row changed.
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		StringBuilder con = new StringBuilder();
		con.append("session_id");
		con.append("=?");
		con.append(" and ").append("read").append(" =0");

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, con.toString(),
					new String[] { sessionId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		
		BxApplication.getInstance().getSingletonManager().recentMessageTable
				.clearUnreadCount(sessionId);
	}

	/**
	 * 刷新最近消息
	 * 
	 * @param sessionId
	 */
	public void refreshLatestMessage(String sessionId) {
		// Leaves the unread count in the recent-message table as it is.
		refreshLatestMessageWithCount(sessionId, false);
	}

	/**
	 * @param sessionId
	 * @param isNeedToReadUnreadCnt 是否需要更新未读消息计数
	 */
	public void refreshLatestMessageWithCount(String sessionId, boolean isNeedToReadUnreadCnt) {
		// Picks the session's newest row (highest _id) and hands it to the recent-message table,
		// passing the unread-count flag through. A session with no rows gives no message and sends
		// nothing; only a null cursor removes the session's recent entry.
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
				.append("session_id").append(" = ?")
				.append(" order by ").append("_id").append(" desc limit 1 ");
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(sessionId) });
		if (c != null) {
			IMMessage msg = null;
			if (c.moveToNext()) {
				msg = readMessage(c);
			}
			c.close();
			if (msg != null) {
				BxApplication.getInstance().getSingletonManager().recentMessageTable
						.refreshRecentMessage(msg, isNeedToReadUnreadCnt);
			}
		} else {
			BxApplication.getInstance().getSingletonManager().recentMessageTable
					.removeRecentMessage(sessionId);
		}
	}

	/**
	 * 更新消息
	 */
	public void updateMessageByOpenfireId(IMMessage msg) {
		// Always asks the refresh to update the unread count.
		updateMessageByOpenfireIdNotify(msg, true);
	}
		
	public void updateMessageByOpenfireIdNotify(IMMessage msg,
			boolean isNeedToReadUnReadCnt) {
		// Blanks text and extension_json on every row with this openfire_id and stores msg.tip as
		// JSON, so the row stays in place with only the tip left to show. update returns the
		// number of changed rows, so id stays -1 only when the write throws. With 0 matching rows
		// id is 0, and the session's latest message is still refreshed.
		ContentValues cv = new ContentValues();
		cv.put("openfire_id", msg.openFireMsgId);
		cv.put("text", "");
		cv.put("extension_json", "");
		cv.put("tip", JsonTools.objToJson(msg.tip));
		long id = -1;
		StringBuilder sql = new StringBuilder("openfire_id");
		sql.append("=?");
		String[] args = { msg.openFireMsgId };

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			id = db.update(getTableName(), cv, sql.toString(), args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
		}

		if (-1 != id) {
			refreshLatestMessageWithCount(msg.sessionId, isNeedToReadUnReadCnt);
		}
	}

	/**
	 * 查询指定id之前的消息
	 * 
	 * @param startMsgId
	 * @param pageSize
	 * @param sessionId
	 */
	public List<IMMessage> loadMessagePage(long startMsgId, int pageSize,
			String sessionId) {
		// Returns up to pageSize messages of the session in ascending id order, or null when no
		// cursor is produced. Example with ids 1 to 50 and pageSize 20: startMsgId 0 selects 50
		// down to 31 and returns 31..50. Passing 31 next selects 30 down to 11 and returns 11..30.
		List<IMMessage> result = null;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
        if (0 >= startMsgId) { // 请求第一页消息时没有startMsgId
            sql.append("select * from ").append(getTableName())
            .append(" where ").append("session_id")
            .append(" = ?").append(" order by ")
            .append("_id").append(" desc limit '")
            .append(pageSize).append("'");
        } else {
        	sql.append("select * from ").append(getTableName())
        	.append(" where ").append("_id").append("<'")
        	.append(startMsgId).append("' and ").append("session_id")
        	.append(" = ?").append(" order by ")
        	.append("_id").append(" desc limit '")
        	.append(pageSize).append("'");
        }
        
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(sessionId) });
		if (c != null) {
			result = new ArrayList<IMMessage>();
			while (c.moveToNext()) {
				result.add(readMessage(c));
			}
			c.close();
			// The query reads newest first so that the limit keeps the latest rows; reversing puts
			// them back in ascending order.
			Collections.reverse(result);
		}
		return result;
	}

	/**
	 * 加载表中所有聊天记录
	 */
	public List<IMMessage> loadAllMessages(SQLiteDatabase db) {
		// Uses the caller's database handle and applies no ordering, so rows come back in whatever
		// order SQLite scans them.
		List<IMMessage> result = null;
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName());
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			result = new ArrayList<IMMessage>();
			while (c.moveToNext()) {
				result.add(readMessage(c));
			}
			c.close();
		}
		return result;
	}

	/**
	 * 导入旧版的聊天记录
	 * 
	 * @param oldChatMessages
	 * @param db
	 */
	public void importMessages(List<IMMessage> oldChatMessages, SQLiteDatabase db) {
		// Writes straight through the given handle without opening a transaction of its own.
		// session_id is passed through Smack's parseName, which keeps the part before '@', so
		// user@host is stored as user. The first row that throws ends the loop; the remaining
		// messages are skipped and the error is logged.
		if (oldChatMessages == null || oldChatMessages.isEmpty()) {
			return;
		}
		try {
			for (IMMessage msg : oldChatMessages) {
				ContentValues cv = new ContentValues();
				cv.put("session_id", StringUtils.parseName(msg.sessionId));
				cv.put("text", msg.txt);
				cv.put("openfire_id", msg.openFireMsgId);
				cv.put("insert_timestamp", msg.insertStamp);
				cv.put("incoming", msg.incoming);
				cv.put("read", msg.read);
				cv.put("chat_type", msg.chatType.ordinal());
				// Unlike insertMessage, the sender is stored only for incoming group messages.
				if (msg.isMUCChat() && msg.incoming) {
					cv.put("message_sender", msg.msgSenderId);
				}
				if (msg.sendState != null) {
					cv.put("sent_state", msg.sendState.ordinal());
				}
				if (msg.bxFile != null) {
					cv.put("extension_json", JsonTools.objToJson(msg.bxFile));
				}
				if (msg.tip != null) {
					cv.put("tip", JsonTools.objToJson(msg.tip));
				}
				db.insertWithOnConflict(getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Throwable e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		}
	}
	

	/**
	 * Each column is read by name through the helpers below. The stored read flag plays no part in
	 * the result, because readRead ignores the cursor.
	 */
	private IMMessage readMessage(Cursor c) {
		return new IMMessage(readId(c), readSessionId(c), readText(c),
				readInsertTimestamp(c), readRead(c), readIncoming(c),
				readSentState(c),
				(BXFile) JsonTools.jsonToObj(readExtensionJson(c),
						BXFile.class), readChatType(c), readMessageSender(c),
				(Tip) JsonTools.jsonToObj(readTip(c), Tip.class),
				readOpenfireId(c));
	}

	private long readId(Cursor c) {
		return c.getLong(c.getColumnIndex("_id"));
	}

	private String readOpenfireId(Cursor c) {
		return c.getString(c.getColumnIndex("openfire_id"));
	}

	private String readSessionId(Cursor c) {
		return c.getString(c.getColumnIndex("session_id"));
	}

	private String readText(Cursor c) {
		return c.getString(c.getColumnIndex("text"));
	}

	/**
	 * 入库时间
	 * 
	 * @param c
	 */
	protected long readInsertTimestamp(Cursor c) {
		return c.getLong(c.getColumnIndex("insert_timestamp"));
	}

	/**
	 * 发出or接收
	 * @param c
	 */
	private boolean readIncoming(Cursor c) {
		return 0 != c.getInt(c.getColumnIndex("incoming"));
	}

	/**
	 * 已读状态, 始终视为已读
	 * @param c
	 */
	private boolean readRead(Cursor c) {
		return true;
	}

	private int readSentState(Cursor c) {
		return c.getInt(c.getColumnIndex("sent_state"));
	}

	private String readExtensionJson(Cursor c) {
		return c.getString(c.getColumnIndex("extension_json"));
	}
	
	private String readTip(Cursor c) {
		return c.getString(c.getColumnIndex("tip"));
	}

	private String readMessageSender(Cursor c) {
		return c.getString(c.getColumnIndex("message_sender"));
	}

	/**
	 * Turns the stored chat_type integer back into the enum. IMChatMessageTable does this by
	 * indexing ChatType.values() with it.
	 */
	protected abstract IMMessage.ChatType readChatType(Cursor c);

}
