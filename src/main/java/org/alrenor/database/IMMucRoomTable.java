package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.ui.im.BxIMManager;
import org.alrenor.ui.im.model.IMMUCBean;
import org.alrenor.utils.LogUtils4Exception;

/**
 * 群聊房间: the group chats the user belongs to, with members, owner, notification switch, whether
 * the user is still in the room (voice) and whether it is a user-made room or a circle's room.
 * Written rooms are also put in BxIMManager's room cache.
 */
public class IMMucRoomTable extends AbstractTable {

	private final String tableName = "im_muc_rooms";

	public IMMucRoomTable() {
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
		.append("name").append(" TEXT, ")
		.append("members").append(" TEXT, ")
		.append("owner_id").append(" TEXT, ")
		.append("msg_notify").append(" BOOLEAN default '1', ")
		.append("voice").append(" BOOLEAN default '1', ")
		.append("public_room").append(" BOOLEAN default '1'")
		.append("); ");
		databaseManager.executeSql(db, sql.toString());
	}

	@Override
	protected String getTableName() {
		return tableName;
	}

	/**
	 * Null when the room is not stored.
	 */
	public IMMUCBean getRoom(String roomId) {
		IMMUCBean room = null;
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
		.append("muc_id").append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(roomId) });
		if (c != null) {
			if (c.moveToNext()) {
				room = readRoom(c);
			}
			c.close();
		}
		return room;
	}

	/**
	 * Writes the room, replacing a stored one with the same id.
	 */
	public void insertRoom(IMMUCBean room) {
		if (room == null || TextUtils.isEmpty(room.getId())) {
			return;
		}
		BxIMManager.getInstance().cacheRoom(room);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.insertWithOnConflict(getTableName(), null, toValues(room), SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the room's current name, members, owner and switches.
	 */
	public void updateRoom(IMMUCBean room) {
		insertRoom(room);
	}

	/**
	 * Stores room details received from the server; voice says whether the user is in the room.
	 */
	public void updateRoomInfo(IMMUCBean room, boolean voice) {
		room.setVoice(voice);
		insertRoom(room);
	}

	/**
	 * The user is no longer in the room: it stays listed with its history but is inactive, and it
	 * is left and dropped from the cache.
	 */
	public void leaveRoom(IMMUCBean room) {
		room.setVoice(false);
		ContentValues cv = new ContentValues();
		cv.put("voice", false);
		update(room.getId(), cv);
		BxIMManager.getInstance().leaveRoom(room.getId());
	}

	/**
	 * Removes the room; with deleteMessages its messages and its recent-chat entry go too.
	 */
	public void deleteRoom(IMMUCBean room, boolean deleteMessages) {
		delete("muc_id=?", new String[] { room.getId() });
		BxIMManager.getInstance().leaveRoom(room.getId());
		if (deleteMessages) {
			BxApplication bxApp = BxApplication.getInstance();
			bxApp.getSingletonManager().mucMessageTable.deleteSessionMessages(room.getId());
			bxApp.getSingletonManager().recentMessageTable.deleteRecentMessage(room.getId());
		}
	}

	/**
	 * A circle's room the user was removed from: it is not kept as an inactive room.
	 */
	public void deleteClassRoom(IMMUCBean room) {
		deleteRoom(room, false);
	}

	/**
	 * Removes every active room, before the server's room list is stored again.
	 */
	public void deleteVoiceRooms() {
		delete("voice=?", new String[] { "1" });
	}

	/**
	 * The user-made rooms the user is still in.
	 */
	public List<IMMUCBean> getPublicVoiceRooms() {
		List<IMMUCBean> rooms = new ArrayList<IMMUCBean>();
		SQLiteDatabase db = databaseManager.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from ").append(getTableName()).append(" where ")
		.append("public_room").append(" =? and ").append("voice").append(" =?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { "1", "1" });
		if (c != null) {
			while (c.moveToNext()) {
				rooms.add(readRoom(c));
			}
			c.close();
		}
		return rooms;
	}

	/**
	 * Null when the room is not stored.
	 */
	public Set<String> getMemberJids(String roomId) {
		IMMUCBean room = getRoom(roomId);
		return room == null ? null : room.getMemberJids();
	}

	public void setRoomName(String roomId, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		update(roomId, cv);
		IMMUCBean cached = BxIMManager.getInstance().getMucBean(roomId);
		if (cached != null && cached.isPublicRoom()) {
			cached.setName(name);
		}
	}

	public void updateNotify(IMMUCBean room) {
		ContentValues cv = new ContentValues();
		cv.put("msg_notify", room.isMsgNotifiy());
		update(room.getId(), cv);
		BxIMManager.getInstance().cacheRoom(room);
	}

	private void update(String roomId, ContentValues cv) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.update(getTableName(), cv, "muc_id=?", new String[] { roomId });
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	private void delete(String where, String[] args) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		beginWriteTransaction(db);
		try {
			db.delete(getTableName(), where, args);
			db.setTransactionSuccessful();
		} catch (Throwable e) {
			LogUtils4Exception.logException(getClass().getName(), e);
		} finally {
			db.endTransaction();
		}
	}

	private ContentValues toValues(IMMUCBean room) {
		ContentValues cv = new ContentValues();
		cv.put("muc_id", room.getId());
		cv.put("name", room.getName());
		Set<String> members = room.getMemberJids();
		cv.put("members", members == null ? null : TextUtils.join(IMMUCBean.MEMBER_JID_DEVIDER, members));
		cv.put("owner_id", room.getOwnerId());
		cv.put("msg_notify", room.isMsgNotifiy());
		cv.put("voice", room.isVoice());
		cv.put("public_room", room.isPublicRoom());
		return cv;
	}

	private IMMUCBean readRoom(Cursor c) {
		Set<String> members = new HashSet<String>();
		String memberText = c.getString(c.getColumnIndex("members"));
		if (!TextUtils.isEmpty(memberText)) {
			for (String m : memberText.split(IMMUCBean.MEMBER_JID_DEVIDER)) {
				if (!TextUtils.isEmpty(m)) {
					members.add(m);
				}
			}
		}
		IMMUCBean room = new IMMUCBean(c.getString(c.getColumnIndex("name")),
				c.getString(c.getColumnIndex("muc_id")), members,
				0 != c.getInt(c.getColumnIndex("msg_notify")),
				c.getString(c.getColumnIndex("owner_id")),
				0 != c.getInt(c.getColumnIndex("voice")));
		room.setPublicRoom(0 != c.getInt(c.getColumnIndex("public_room")));
		return room;
	}
}
