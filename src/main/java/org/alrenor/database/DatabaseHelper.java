/*
 * Opens a per-user SQLite database through SQLiteOpenHelper and keeps the schema of its cached
 * tables as CREATE statements held in fields. On first open the framework calls onCreate, which
 * runs every statement through createAllTable. When a stored file's version is older than
 * DATABASE_VERSION, onUpgrade drops all thirteen tables and rebuilds them empty, so rows are never
 * migrated. The open methods are synchronized, so threads sharing one helper take turns opening
 * the database.
 */
package org.alrenor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.alrenor.BxApplication;
import org.alrenor.utils.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Log tag that LogUtils prints with the create and drop messages.
	 */
	String tag = "DatabaseHelper";

	String bxVersionSql = "CREATE TABLE IF NOT EXISTS bx_version (blockId VARCHAR(50) PRIMARY KEY,cv VARCHAR(50));";

	String contactsBlockSql = "CREATE TABLE IF NOT EXISTS contactsBlock (blockId VARCHAR(50) PRIMARY KEY,name VARCHAR(50),version INTEGER,type INTEGER);";
	/**
	 * Rows here are keyed only by an autoincrement _id, so the same scUserId can be stored more
	 * than once; usualInfo below uses scUserId itself as the key instead.
	 */
	String contactsInfoSql = "CREATE TABLE IF NOT EXISTS contactsInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,orgId VARCHAR(50),orgName VARCHAR(50),orgOrderCode VARCHAR(50),orgJob VARCHAR(50),scUserId VARCHAR(50), usercode VARCHAR(50),userName VARCHAR(50),fullname VARCHAR(50),namep VARCHAR(50),mobilephone VARCHAR(50),email VARCHAR(50),userType VARCHAR(50),refKidId VARCHAR(50),weight INTEGER DEFAULT '0', avatarUrl TEXT , jid TEXT);";
	String usualInfoSql = "CREATE TABLE IF NOT EXISTS usualInfo (scUserId VARCHAR(50) PRIMARY KEY,orgId VARCHAR(50),orgName VARCHAR(50),orgOrderCode VARCHAR(50),orgJob VARCHAR(50), usercode VARCHAR(50),userName VARCHAR(50),fullname VARCHAR(50),namep VARCHAR(50),mobilephone VARCHAR(50),email VARCHAR(50),userType VARCHAR(50),refKidId VARCHAR(50),weight INTEGER DEFAULT '0');";

	/**
	 * publicWindow has no primary key, so inserting the same id twice leaves two rows.
	 */
	String publicWindowSql = "CREATE TABLE IF NOT EXISTS publicWindow (id VARCHAR(50) ,name VARCHAR(50),phone VARCHAR(50),namep VARCHAR(50),userType VARCHAR(50) , type VARCHAR(50) ,avatarUrl TEXT , jid TEXT);";
	
	String schoolztcSql = "CREATE TABLE IF NOT EXISTS schoolztc ( id VARCHAR(50) PRIMARY KEY,subject TEXT , question TEXT, answer TEXT , publisher VARCHAR(50) , publisherName VARCHAR(50), replier VARCHAR(50) , replierName VARCHAR(50) , state BOOLEAN , sendToSn VARCHAR(50) , sendTolabel VARCHAR(50) , sendToFlag BOOLEAN , publishDate LONG , replyDate LONG )";

	String ztcSql = "CREATE TABLE IF NOT EXISTS ztc ( id VARCHAR(50) PRIMARY KEY,subject TEXT , question TEXT, answer TEXT , publisher VARCHAR(50) , publisherName VARCHAR(50), replier VARCHAR(50) , replierName VARCHAR(50) , state BOOLEAN , sendToSn VARCHAR(50) , sendTolabel VARCHAR(50) , sendToFlag BOOLEAN , publishDate LONG , replyDate LONG )";

	String noticeSql = "CREATE TABLE IF NOT EXISTS notice ( sn VARCHAR(50) PRIMARY KEY, title TEXT, releaseDate LONG, typName VARCHAR(50), releaseUnitName VARCHAR(50),releasePeopleName VARCHAR(50),importance VARCHAR(50),content TEXT,viewFlag BOOLEAN, accessoriesList TEXT)";

	String clsNoticeSql = "CREATE TABLE IF NOT EXISTS clsNotice ( sn VARCHAR(50) PRIMARY KEY, readFlag BOOLEAN,"
			+ "blockSn VARCHAR(50),title TEXT, content TEXT, releaseUser VARCHAR(50),releaseUserName VARCHAR(50),"
			+ "releaseTime LONG, fileName TEXT, reply Text)";

	String semesterSql = "CREATE TABLE IF NOT EXISTS semester (_id VARCHAR(50) PRIMARY KEY,name VARCHAR(50),"
			+ "type VARCHAR(50),weekmetas TEXT,select_flag INTEGER);";

	/**
	 * week has no key either; its _id is a plain integer column, not a rowid alias.
	 */
	String weekSql = "CREATE TABLE IF NOT EXISTS week (_id INTEGER,json TEXT,ownobjid VARCHAR(50),startdate INTEGER,enddate INTEGER);";
	
	/**
	 * AUTOINCREMENT keeps _id values rising and never reuses the id of a deleted row.
	 */
	String smsRecentSql = "CREATE TABLE IF NOT EXISTS smsRecent (sessionId VARCHAR(50),name VARCHAR(50),content TEXT, sendDate LONG , _id INTEGER PRIMARY KEY AUTOINCREMENT , unReadCnt INTEGER);";
	
	String smsMsgsSql = "CREATE TABLE IF NOT EXISTS smsMsgs (sessionId VARCHAR(50),msgId VARCHAR(50), content TEXT, sendDate LONG , viewFlag BOOLEAN, sendByMe BOOLEAN , insertDate LONG , _id INTEGER PRIMARY KEY AUTOINCREMENT);";
	
	/**
	 * Raising this value makes onUpgrade run on the next open of an existing file, which wipes
	 * every table defined here.
	 */
	static final int DATABASE_VERSION = 9;

	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		// The database file takes its name from the decrypted user id, so each distinct id opens
		// its own file with its own tables.
		super(context, BxApplication.getInstance().getDecryptedUserId(),
				factory, DATABASE_VERSION);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so this method can run on a database that already has
	 * some or all of the tables without failing.
	 */
	public void createAllTable(SQLiteDatabase db) {
		LogUtils.verbose(tag, "createAllTable");

		execSql(db, bxVersionSql);

		execSql(db, ztcSql);

		execSql(db, schoolztcSql);

		execSql(db, noticeSql);

		execSql(db, clsNoticeSql);

		execSql(db, semesterSql);

		execSql(db, weekSql);

		execSql(db, smsMsgsSql);
		
		execSql(db, smsRecentSql);

		execSql(db, contactsBlockSql);

		execSql(db, contactsInfoSql);
		
		execSql(db, usualInfoSql);
		
		execSql(db, publicWindowSql);

	}

	/**
	 * Drops the same thirteen tables that createAllTable builds, so an upgrade leaves no table
	 * with an old schema behind.
	 */
	private void dropAllTable(SQLiteDatabase db) {
		LogUtils.verbose(tag, "dropAllTable");

		dropTable(db, "bx_version");

		dropTable(db, "schoolztc");

		dropTable(db, "ztc");

		dropTable(db, "notice");

		dropTable(db, "clsNotice");

		dropTable(db, "semester");

		dropTable(db, "week");

		dropTable(db, "smsMsgs");

		dropTable(db, "smsRecent");

		dropTable(db, "contactsBlock");

		dropTable(db, "contactsInfo");
		
		dropTable(db, "publicWindow");
		
		dropTable(db, "usualInfo");
	}

	/**
	 * Synchronized on the helper so two threads cannot open the file at the same moment; the
	 * superclass returns its cached database once the file is open.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTable(db);
	}

	/**
	 * Stored rows are discarded, not carried over; for example, a file at version 8 opened with
	 * version 9 comes back with empty tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropAllTable(db);
		createAllTable(db);
	}

	/**
	 * IF EXISTS makes a missing table a no-op, so an upgrade still succeeds when the old file
	 * lacks one of the tables; the name is appended directly into the SQL, so only fixed table
	 * names belong here.
	 */
	private void dropTable(SQLiteDatabase db, String tabName) {
		StringBuilder sql = new StringBuilder();
		sql.append("DROP TABLE IF EXISTS ").append(tabName);
		db.execSQL(sql.toString());
	}

	private void execSql(SQLiteDatabase db, String sql) {
		db.execSQL(sql);
	}
}
