/*
 * Lazily created singleton that opens common.db at version 1 and tracks registered tables. When
 * the application reports close, it releases each table and empties the list. onCreate and
 * onUpgrade do nothing because tables such as AreaTable create their own schema with CREATE TABLE
 * IF NOT EXISTS.
 */
package org.alrenor.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.OnCloseListener;

public class CommonDatabaseManager extends SQLiteOpenHelper implements
        OnCloseListener {
    private static final String DATABASE_NAME = "common.db";
    private static final int DATABASE_VERSION = 1;

    private List<CommonAbstractTable> tables = new CopyOnWriteArrayList<>();

    private static CommonDatabaseManager instance;

    public static synchronized CommonDatabaseManager getInstance() {
        if (instance == null) {
            instance = new CommonDatabaseManager();
        }
        return instance;
    }

    public void registerTable(CommonAbstractTable table) {
        // The contains check keeps a table from being released twice.
        if (!tables.contains(table)) {
            tables.add(table);
        }
    }

    private CommonDatabaseManager() {
        super(BxApplication.getInstance(), DATABASE_NAME, null,
                DATABASE_VERSION);
        // Registering with the application here lets the application call onClose.
        BxApplication.getInstance().addListener(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onClose() {
        for (CommonAbstractTable table : tables) {
            table.release();
        }
        tables.clear();
    }


}
