package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.ui.im.model.IMRecentMessage;
import org.alrenor.utils.LogUtils4Exception;

/**
 * 最近会话: one row per chat or group chat with its latest message and its unread count. The
 * message tables always report messages as read, so the unread count is kept here.
 */
public class IMRecentMessageTable extends AbstractTable {

	/**
	 * Told when a conversation leaves the list or an unread count changes.
	 */
	public interface RecentMsgListener {
		void onRecentMessageRemoved(String sessionId);

		void onUnreadCountChanged();
	}

	private final String tableName = "im_recent_messages";
	private RecentMsgListener listener;

	public IMRecentMessageTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		enableWal(db);
		createTable(db);
		databaseManager.addTable(this);
	}

	/**
	 * No database set-up: for use on a database handed in, e.g. while it is being upgraded.
	 */
	public IMRecentMessageTable(String unused) {
	}

	public void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (")
		.append("session_id").append(" TEXT PRIMARY KEY, ")
		.append("message_id").append(" LONG, ")
		.append("chat_type").append(" INTEGER DEFAULT '0', ")
		.append("unread_count").append(" INTEGER DEFAULT '0', ")
		.append("insert_timestamp").append(" LONG, ")
		.append("from_qz_muc").append(" BOOLEAN default '0'")
		.append("); ");
		databaseManager.executeSql(db, sql.toString());
	}

	@Override
	protected String getTableName() {
		return tableName;
	}

	public void setListener(RecentMsgListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the stored rows (without their messages) from db.
	 */
	public List<IMRecentMessage> loadRecentMessagesFromDb(SQLiteDatabase db) {
		List<IMRecentMessage> result = new ArrayList<IMRecentMessage>();
		Cursor c = db.rawQuery("select * from " + getTableName(), null);
		if (c != null) {
			while (c.moveToNext()) {
				result.add(readRow(c));
			}
			c.close();
		}
		return result;
	}

	/**
	 * Writes rows read by loadRecentMessagesFromDb back into db, inside the caller's transaction.
	 */
	public void restoreRecentMessages(List<IMRecentMessage> msgs, SQLiteDatabase db) {
		if (msgs == null) {
			return;
		}
		for (IMRecentMessage m : msgs) {
			db.insertWithOnConflict(getTableName(), null, toValues(m), SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * The conversations, newest first, each with its latest message, its unread count and its
	 * friend or room. Each is handed to its message table, which reports its sending state.
	 */
	public List<IMRecentMessage> loadRecentMessages(BxIMManager imManager,
			IMChatMessageTable chatMessageTable, IMMucMessageTable mucMessageTable) {
		List<IMRecentMessage> rows = loadRecentMessagesFromDb(databaseManager.getReadableDatabase());
		List<IMRecentMessage> result = new ArrayList<IMRecentMessage>();
		chatMessageTable.clearRecentMessages();
		mucMessageTable.clearRecentMessages();
		for (IMRecentMessage row : rows) {
			IMAbstractMessageTable table = row.isMUCChat() ? mucMessageTable : chatMessageTable;
			IMMessage msg = table.getMessage(row.id);
			if (msg == null) {
				continue;
			}
			IMRecentMessage recent = toRecent(msg, row.unReadCnt);
			if (recent.isMUCChat()) {
				recent.mucBean = imManager.getMucBean(recent.sessionId);
				if (recent.msgSenderId != null) {
					recent.msgSender = imManager.getFriendBean(recent.msgSenderId);
				}
			} else {
				recent.msgSender = imManager.getFriendBean(recent.sessionId);
			}
			table.addRecentMessage(recent);
			result.add(recent);
		}
		Collections.sort(result, new Comparator<IMRecentMessage>() {
			@Override
			public int compare(IMRecentMessage a, IMRecentMessage b) {
				return a.insertStamp == b.insertStamp ? 0 : (a.insertStamp > b.insertStamp ? -1 : 1);
			}
		});
		return result;
	}

	/**
	 * The conversation's entry with its latest message, or null.
	 */
	public IMMessage getRecentMessage(String sessionId) {
		IMRecentMessage row = getRow(sessionId);
		if (row == null) {
			return null;
		}
		BxApplication bxApp = BxApplication.getInstance();
		IMAbstractMessageTable table = row.isMUCChat() ? bxApp.getSingletonManager().mucMessageTable
				: bxApp.getSingletonManager().chatMessageTable;
		IMMessage msg = table.getMessage(row.id);
		if (msg == null) {
			return null;
		}
		IMRecentMessage recent = toRecent(msg, row.unReadCnt);
		if (recent.isMUCChat()) {
			recent.mucBean = BxIMManager.getInstance().getMucBean(sessionId);
		}
		return recent;
	}

	/**
	 * A message was stored: it becomes its conversation's latest, and an incoming unread one
	 * counts as unread.
	 */
	public void updateRecentMessage(IMMessage msg) {
		IMRecentMessage row = getRow(msg.sessionId);
		int unread = row == null ? 0 : row.unReadCnt;
		if (msg.incoming && !msg.read) {
			unread++;
		}
		write(msg, unread);
		if (msg.incoming && !msg.read) {
			notifyUnreadCountChanged();
		}
	}

	/**
	 * Points the conversation at msg, its latest message; with readUnreadCount the unread count
	 * is taken from msg (its unReadCnt), else it stays.
	 */
	public void refreshRecentMessage(IMMessage msg, boolean readUnreadCount) {
		IMRecentMessage row = getRow(msg.sessionId);
		int unread = row == null ? 0 : row.unReadCnt;
		if (readUnreadCount) {
			unread = msg.unReadCnt;
		}
		write(msg, unread);
	}

	public void clearUnreadCount(String sessionId) {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, "session_id=?", new String[] { sessionId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
		notifyUnreadCountChanged();
	}

	/**
	 * Removes the conversation from the list (its messages stay) and tells the listener.
	 */
	public void removeRecentMessage(String sessionId) {
		deleteRow(sessionId);
		if (listener != null) {
			listener.onRecentMessageRemoved(sessionId);
		}
	}

	/**
	 * Removes the conversation from the list together with its messages.
	 */
	public void deleteRecentMessage(String sessionId) {
		IMRecentMessage row = getRow(sessionId);
		deleteRow(sessionId);
		if (row != null) {
			BxApplication bxApp = BxApplication.getInstance();
			IMAbstractMessageTable table = row.isMUCChat() ? bxApp.getSingletonManager().mucMessageTable
					: bxApp.getSingletonManager().chatMessageTable;
			table.deleteSessionMessages(sessionId);
		}
		if (listener != null) {
			listener.onRecentMessageRemoved(sessionId);
		}
	}

	private void notifyUnreadCountChanged() {
		if (listener != null) {
			listener.onUnreadCountChanged();
		}
	}

	private void write(IMMessage msg, int unread) {
		IMRecentMessage row = new IMRecentMessage();
		row.sessionId = msg.sessionId;
		row.id = msg.id;
		row.chatType = msg.chatType;
		row.unReadCnt = unread;
		row.insertStamp = msg.insertStamp;
		row.mucBean = msg.mucBean;
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.insertWithOnConflict(getTableName(), null, toValues(row), SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	private void deleteRow(String sessionId) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), "session_id=?", new String[] { sessionId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	private IMRecentMessage getRow(String sessionId) {
		IMRecentMessage row = null;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery("select * from " + getTableName() + " where session_id =?",
				new String[] { String.valueOf(sessionId) });
		if (c != null) {
			if (c.moveToNext()) {
				row = readRow(c);
			}
			c.close();
		}
		return row;
	}

	private IMRecentMessage toRecent(IMMessage msg, int unread) {
		IMRecentMessage recent = new IMRecentMessage();
		recent.id = msg.id;
		recent.sessionId = msg.sessionId;
		recent.txt = msg.getShowText();
		recent.msgSenderId = msg.msgSenderId;
		recent.insertStamp = msg.insertStamp;
		recent.read = unread == 0;
		recent.incoming = msg.incoming;
		recent.sendState = msg.sendState;
		recent.bxFile = msg.bxFile;
		recent.tip = msg.tip;
		recent.chatType = msg.chatType;
		recent.openFireMsgId = msg.openFireMsgId;
		recent.unReadCnt = unread;
		recent.relatedMsg = msg;
		return recent;
	}

	private ContentValues toValues(IMRecentMessage m) {
		ContentValues cv = new ContentValues();
		cv.put("session_id", m.sessionId);
		cv.put("message_id", m.id);
		cv.put("chat_type", m.chatType.ordinal());
		cv.put("unread_count", m.unReadCnt);
		cv.put("insert_timestamp", m.insertStamp);
		cv.put("from_qz_muc", m.mucBean != null && !m.mucBean.isPublicRoom());
		return cv;
	}

	private IMRecentMessage readRow(Cursor c) {
		IMRecentMessage m = new IMRecentMessage();
		m.sessionId = c.getString(c.getColumnIndex("session_id"));
		m.id = c.getLong(c.getColumnIndex("message_id"));
		m.chatType = IMMessage.ChatType.values()[c.getInt(c.getColumnIndex("chat_type"))];
		m.unReadCnt = c.getInt(c.getColumnIndex("unread_count"));
		m.insertStamp = c.getLong(c.getColumnIndex("insert_timestamp"));
		return m;
	}
}
