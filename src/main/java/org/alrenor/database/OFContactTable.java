/*
 * Declares the "ofContact" table in the shared IM database: text columns for name, phone number,
 * avatar URL and scUserId, with userId as the primary key. The constructor registers the table,
 * enables WAL on the connection and creates the table if it is absent.
 */
package org.alrenor.database;

import android.database.sqlite.SQLiteDatabase;

import org.alrenor.BxApplication;

public class OFContactTable extends AbstractTable {

	public OFContactTable() {
		databaseManager = BxApplication.getInstance().getSingletonManager().imDatabaseManager;
		databaseManager.addTable(this);
		SQLiteDatabase db = databaseManager
				.getWritableDatabase();
		this.enableWal(db);
		this.createTable(db);
	}

	public void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append(this.getTableName())
				.append(" (").append("name").append(" TEXT , ")
				.append("phoneNo").append(" TEXT ,")
				.append("avatarUrl").append(" TEXT ,")
				.append("scUserId").append(" TEXT , ")
				.append("userId").append(" TEXT PRIMARY KEY ")
				.append(");");
		databaseManager.executeSql(db, sb.toString());
	}

	@Override
	protected String getTableName() {
		return "ofContact";
	}
}
