/*
 * Singleton store of areas in the shared common database. The constructor creates the area table
 * and registers it. insertAreas upserts a batch at a given level in one transaction. queryAreas
 * builds a filtered select and returns sorted AreaBean rows. Callers reach it only through
 * getInstance.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.alrenor.model.AreaBean;

public class AreaTable extends CommonAbstractTable {
	private static AreaTable instance;

	/**
	 * The table must exist before any query, so it is created in the constructor; CREATE TABLE IF
	 * NOT EXISTS makes repeated runs harmless.
	 */
	private AreaTable() {
		databaseManager = CommonDatabaseManager.getInstance();
		createTable(databaseManager.getWritableDatabase());
		databaseManager.registerTable(this);
	}


	public static synchronized AreaTable getInstance() {
		if (instance == null) {
			instance = new AreaTable();
		}
		return instance;
	}

	@Override
	protected void release() {

	}

	public void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (")
				.append("area_id").append(" TEXT PRIMARY KEY , ")
				.append("area_name").append(" TEXT , ").append("pid")
				.append(" TEXT , ").append("level")
				.append(" INTEGER );");
		db.execSQL(sb.toString());
	}


	public void insertAreas(List<AreaBean> arr, int level){
		// A null or empty list opens no transaction and writes nothing.
		if(arr!=null&&!arr.isEmpty()){
			SQLiteDatabase db = databaseManager.getWritableDatabase();
			db.beginTransaction();
			for (AreaBean area : arr) {
				ContentValues cv = new ContentValues();
				cv.put("area_id", area.getAreaId());
				cv.put("area_name", area.getAreaName());
				cv.put("pid", area.getpId());
				cv.put("level", level);
				// A row with an existing area_id is replaced, so reloading a level overwrites rows
				// rather than duplicating them.
				db.insertWithOnConflict(getTableName(), null,
						cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}


	/**
	 * 根据等级查询区域
	 * @param level  区域等级，等级为1时不按上一级id过滤
	 * @param parentId 上一级的id
	 * @param likeString 模糊查询的关键字
	 * @return 区域列表
	 */
	public List<AreaBean> queryAreas(int level, String parentId, String likeString) {
		List<AreaBean> arr = new ArrayList<AreaBean>();
		List<String> args = new ArrayList<String>();

		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(getTableName()).append(" where ").append("level").append(" ='")
				.append(level).append("'");

		// Level 1 is the top level and gets no pid filter. Example: level 2, parentId "p1" and
		// likeString "an" give "... level ='2' and pid =? and area_name like ?" with the args p1
		// and %an%.
		if(level!=1){
			sb.append(" and ").append("pid").append(" =?");
			// A null parentId becomes the text "null" here.
			args.add(String.valueOf(parentId));
		}

		if (!TextUtils.isEmpty(likeString)) {
			sb.append(" and ").append("area_name").append(" like ?");
			args.add("%" + likeString + "%");
		}


		SQLiteDatabase db = databaseManager.getReadableDatabase();
		Cursor c = db.rawQuery(sb.toString(), args.toArray(new String[args.size()]));
		if (c != null) {
			while (c.moveToNext()) {
				AreaBean area = new AreaBean(readAreaName(c), readParentId(c), readAreaId(c),level);
				arr.add(area);
			}
			c.close();
			// The final order comes from AreaBean's natural ordering, not from the database.
			Collections.sort(arr);
		}
		return arr;
	}

	private String readAreaId(Cursor c) {
		return c.getString(c.getColumnIndex("area_id"));
	}

	private String readAreaName(Cursor c) {
		return c.getString(c.getColumnIndex("area_name"));
	}

	private String readParentId(Cursor c) {
		return c.getString(c.getColumnIndex("pid"));
	}


	@Override
	public String getTableName() {
		return "area";
	}
}
