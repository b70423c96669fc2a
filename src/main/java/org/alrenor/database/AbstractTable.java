/*
 * Base for IM database tables that turns on WAL and uses non-exclusive write transactions on SDK
 * 11 and above, and plain transactions below that.
 */
package org.alrenor.database;

import android.annotation.TargetApi;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class AbstractTable {

	protected IMDatabaseManager databaseManager;

	protected abstract String getTableName();

	protected void enableWal(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT > 10) {
			db.enableWriteAheadLogging();
		}
	}

	protected void beginWriteTransaction(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT > 10) {
			db.beginTransactionNonExclusive();
		} else {
			db.beginTransaction();
		}
	}
}
