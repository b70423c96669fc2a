/*
 * Base for common-database tables; clearTable deletes all rows and does nothing if no manager was
 * assigned.
 */
package org.alrenor.database;

public abstract class CommonAbstractTable {

    protected CommonDatabaseManager databaseManager;

    protected abstract String getTableName();

    protected abstract void release();

    public void clearTable(){
        if(databaseManager!=null){
            databaseManager.getWritableDatabase().delete(getTableName(),null,null);
        }
    }


}
