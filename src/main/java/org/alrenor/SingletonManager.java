/*
 * Holds one instance of each local table helper, plus the notification manager and the increment
 * controller, as public fields that other code reads directly. createTables builds every helper
 * except imDatabaseManager, which is made when this object is constructed. releaseTables drops the
 * references again. The two calls bracket a session: releaseTables calls onClose on
 * bxNotificationManager, so createTables must have run first or that call throws a
 * NullPointerException.
 */
package org.alrenor;

import org.alrenor.controller.IncrementDataController;
import org.alrenor.database.BaseUserTable;
import org.alrenor.database.HtmlPushTable;
import org.alrenor.database.IMAddFriendRecordTable;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMDatabaseManager;
import org.alrenor.database.IMFriendTable;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.database.IMMucRoomInfoTable;
import org.alrenor.database.IMMucRoomTable;
import org.alrenor.database.IMRecentMessageTable;
import org.alrenor.database.MicrositePushTable;
import org.alrenor.database.OFContactTable;
import org.alrenor.database.QzCourseTable;
import org.alrenor.database.QzListTable;
import org.alrenor.database.QzMemberRelationTable;
import org.alrenor.database.QzMucsRelationTable;
import org.alrenor.database.QzToTopTable;
import org.alrenor.database.SysMsgListTable;
import org.alrenor.notification.BxNotificationManager;

public class SingletonManager {

	/**
	 * 本地数据库相关
	 */
	public IMDatabaseManager imDatabaseManager = new IMDatabaseManager();
	public IMAddFriendRecordTable addFriendRecordTable;
	public IMChatMessageTable chatMessageTable;
	public BaseUserTable baseUserTable;
	public IMFriendTable friendTable;
	public IMMucMessageTable mucMessageTable;
	public IMMucRoomTable mucRoomTable;
	public IMRecentMessageTable recentMessageTable;
	public OFContactTable ofContactTable;
	public QzCourseTable qzCourseTable;
	public QzListTable qzListTable;
	public QzMemberRelationTable qzMemberRelationTable;
	public BxNotificationManager bxNotificationManager;
	public IncrementDataController incrementDataController;
	public QzMucsRelationTable qzMucsRelationTable;
	public SysMsgListTable sysMsgListTable;
	public HtmlPushTable htmlPushTable;
	public QzToTopTable qzToTopTable;
	public IMMucRoomInfoTable mucRoomInfoTable;
	public MicrositePushTable micrositePushTable;
	
	/**
	 * 初始化所有数据库操作
	 */
	public void createTables() {
		// Each call replaces any earlier instance, so a second call gives out fresh helpers while
		// code holding the old ones keeps them.
		addFriendRecordTable = new IMAddFriendRecordTable();
		chatMessageTable = new IMChatMessageTable();
		baseUserTable = new BaseUserTable();
		friendTable = new IMFriendTable();
		mucMessageTable = new IMMucMessageTable();
		mucRoomTable = new IMMucRoomTable();
		recentMessageTable = new IMRecentMessageTable();
		ofContactTable = new OFContactTable();
		qzCourseTable = new QzCourseTable();
		qzListTable = new QzListTable();
		qzMemberRelationTable = new QzMemberRelationTable();
		bxNotificationManager = new BxNotificationManager();
		incrementDataController = new IncrementDataController();
		qzMucsRelationTable = new QzMucsRelationTable();
		sysMsgListTable = new SysMsgListTable();
		htmlPushTable = new HtmlPushTable();
		qzToTopTable = new QzToTopTable();
		mucRoomInfoTable = new IMMucRoomInfoTable();
		micrositePushTable = new MicrositePushTable();
	}
	
	/**
	 * 释放所有的通讯资源
	 */
	public void releaseTables() {
		// Only the fields are cleared here; code that copied a reference earlier keeps its object.
		// incrementDataController is left as it is, and createTables does not rebuild
		// imDatabaseManager, so that field stays null after this call.
		addFriendRecordTable = null;   
		chatMessageTable = null;
		imDatabaseManager = null;
		baseUserTable = null;
		friendTable = null;
		mucMessageTable = null;
		mucRoomTable = null;
		recentMessageTable = null;
		ofContactTable = null;
		qzCourseTable = null;
		qzListTable = null;
		qzMemberRelationTable = null;
		qzMucsRelationTable = null;
		sysMsgListTable = null;
		htmlPushTable = null;
		// The notification manager is closed instead of cleared, so this field still refers to it
		// afterwards.
		bxNotificationManager.onClose();
		qzToTopTable = null;
		mucRoomInfoTable = null;
		micrositePushTable = null;
	}
	
}
