/*
 * Keeps a local SQLite contact store filled from server JSON: teachers and class members go into
 * contactsInfo, group headers into contactsBlock, public accounts and their member lists into
 * publicWindow, and the user's favourite contacts into usualInfo. Each save method clears the rows
 * it owns and re-inserts the fresh data inside one transaction. Afterwards it calls the network
 * for user ids and avatars and patches those rows. The query methods turn cursor rows into
 * Teacher, BaseContact, Department and BXClass objects. When asked, they also register orgs with
 * the shared ContactChooseHelper and cache member lists there, so later lookups skip the database.
 * All methods except getContactAvatarUrl, getPublicAvatarUrl and findScUserIds are synchronized on
 * the instance, so calls through one controller run one at a time.
 */
package org.alrenor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alrenor.BxApplication;
import org.alrenor.model.BXClass;
import org.alrenor.model.BaseContact;
import org.alrenor.model.CheckableOrg;
import org.alrenor.model.Department;
import org.alrenor.model.Teacher;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDBController {

	/**
	 * Tag used by LogUtils.debug when saveTeacherData skips a relation row that points at an
	 * unknown org or contact.
	 */
	String logTag = ContactDBController.class.getSimpleName();
	/**
	 * Gives every readable and writable database handle used below; it is created once per
	 * controller in the constructor.
	 */
	private DatabaseHelper dbHelper;

	public ContactDBController(Context context) {
		dbHelper = new DatabaseHelper(context, null, 1);
	}

	/**
	 * 检查导入数据是否成功
	 */
	public synchronized boolean hasTeachers() {
		boolean flg = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// Counts contactsInfo rows with userType 2, the rows saveTeacherData replaces and
		// getDepartments and getTeachersInDepartment read; one such row is enough to return true.
		sql.append("select count(*) from contactsInfo where userType='")
				.append(2).append("'");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			// The result of moveToFirst is not checked here because count(*) without GROUP BY
			// always yields exactly one row, so getInt(0) always has a row to read.
			c.moveToFirst();
			if (c.getInt(0) > 0) {
				flg = true;
			} else {
				flg = false;
			}
			c.close();
		}
		return flg;
	}

	/**
	 * 判断指定机构内是否存在联系人
	 * 
	 * @param clsId
	 * @return true 存在联系人，flase 不存在联系人
	 */
	public synchronized boolean hasContactsInOrg(String clsId) {
		boolean flg = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Counts rows by orgId only. Teacher rows carry a department id there and class rows carry
		// the class blockId, so the same check works for departments and classes.
		Cursor c = db.rawQuery("select count(*) from contactsInfo where orgId =?",
				new String[] { String.valueOf(clsId) });
		if (c != null) {
			if (c.moveToFirst()) {
				if (c.getInt(0) > 0) {
					flg = true;
				} else {
					flg = false;
				}
			}
			c.close();
		}
		return flg;
	}

	/**
	 * 检查公共窗口信息
	 */
	public synchronized boolean hasPublicWindowEntries() {
		boolean flg = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Counts every publicWindow row whatever its type, so data from any of the three sections
		// written by savePublicData makes this true.
		Cursor c = db.rawQuery("select count(*) from publicWindow", null);
		if (c != null) {
			c.moveToFirst();
			if (c.getInt(0) > 0) {
				flg = true;
			} else {
				flg = false;
			}
			c.close();
		}
		return flg;
	}

	/**
	 * 获取处室信息
	 */
	public synchronized List<Department> getDepartments(boolean initOrg) {
		List<Department> list = new ArrayList<Department>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// contactsInfo holds one row per teacher-and-org pair, so distinct on orgId and orgName
		// collapses them into one Department per org; the order follows orgOrderCode, copied from
		// the org's orderCode at save time.
		sql.append("select distinct orgId, orgName from contactsInfo where userType='").append(2)
				.append("' order by orgOrderCode asc");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			Department d;
			while (c.moveToNext()) {
				d = new Department();
				d.id = c.getString(c.getColumnIndex("orgId"));
				d.name = c.getString(c.getColumnIndex("orgName"));
				// With initOrg, each department is also registered as a CheckableOrg under its id;
				// getTeachersInDepartment later uses that registration to cache and return the
				// members.
				if (initOrg) {
					CheckableOrg org = new CheckableOrg(d.id, d.name);
					ContactChooseHelper.getInstance().registerOrg(org);
				}
				list.add(d);
			}
			c.close();
		}
		return list;
	}

	/**
	 * 获取处室下的老师
	 * 
	 * @param depID
	 *            为“allTeacher”=全部老师
	 */
	public synchronized List<BaseContact> getTeachersInDepartment(String depID, boolean initOrg) {
		// With initOrg, a non-empty list already cached on the registered org is returned directly
		// without touching the database; an unregistered org or an empty cached list falls through
		// to the query.
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(depID);
			if(org != null) {
				List<BaseContact> list = org.getData();
				if(list != null && !list.isEmpty()) {
					return list;
				}
			}
		}
		
		List<BaseContact> list = new ArrayList<BaseContact>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from contactsInfo where userType='")
				.append(2).append("'");
		String[] args = null;
		// The id "allTeacher" drops the orgId filter, so teacher rows from every department are
		// read and no argument is bound.
		if (!"allTeacher".equals(depID)) {
			sql.append(" and orgId=?");
			args = new String[] { String.valueOf(depID) };
		}
		Cursor c = db.rawQuery(sql.toString(), args);
		if (c != null) {
			Teacher t;
			while (c.moveToNext()) {
				t = new Teacher();
				t.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				// Only scUserId is set when this check runs, so a teacher listed under several
				// departments (one row each) is added once, provided equality is judged by that
				// id.
				if (list.contains(t)) {
					continue;
				}
				t.setName(c.getString(c.getColumnIndex("fullname")));
				t.setPinyin(c.getString(c.getColumnIndex("namep")));
				t.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				t.setRole(2);
				// The org id set here is the requested one, so in the "allTeacher" case every
				// teacher carries "allTeacher" rather than a real department id.
				t.setOrgId(depID);
				list.add(t);
			}
			c.close();
		}
		
		// Stores the freshly read list on the registered org, so the next call with initOrg
		// returns it from the cache instead of querying again.
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(depID);
			org.initData(list);
		}
		return list;
	}

	/**
	 * 获取老师信息
	 * 
	 * @param teacherID
	 */
	public synchronized Teacher getTeacher(String teacherID) {
		// A Teacher is returned even when no row matches; it then holds only the empty department
		// and titles strings set after the loops.
		Teacher t = new Teacher();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select * from contactsInfo where scUserId=?",
				new String[] { String.valueOf(teacherID) });
		if (c != null) {
			StringBuilder dep = new StringBuilder();
			StringBuilder job = new StringBuilder();
			// The first row fills the personal fields. Each later row is the same person under
			// another org and adds only its org name and job.
			if (c.moveToNext()) {
				t.setUserId(c.getString(c.getColumnIndex("jid")));
				t.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				t.setName(c.getString(c.getColumnIndex("fullname")));
				t.setMobiles(c.getString(c.getColumnIndex("mobilephone")));
				String jobStr = c.getString(c.getColumnIndex("orgJob"));
				if (jobStr.length() > 0) {
					job.append(jobStr);
				}
				String orgNameStr = c.getString(c.getColumnIndex("orgName"));
				if (orgNameStr.length() > 0) {
					dep.append(orgNameStr);
				}
				t.setRole(2);
				t.setWeight(c.getInt(c.getColumnIndex("weight")));
				t.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
			}
			// Joins the non-empty names and jobs with commas. For example, rows with orgName
			// "Math" then "Office" give department "Math,Office", and an empty orgName in between
			// adds no extra comma.
			while (c.moveToNext()) {
				String orgName = c.getString(c.getColumnIndex("orgName"));
				String orgJob = c.getString(c.getColumnIndex("orgJob"));
				if (orgJob.length() > 0) {
					if (job.length() > 0) {
						job.append(",");
					}
					job.append(orgJob);
				}
				if (orgName.length() > 0) {
					if (dep.length() > 0) {
						dep.append(",");
					}
					dep.append(orgName);
				}
			}
			t.setDepartment(dep.toString());
			t.setTitles(job.toString());

			c.close();
		}
		return t;
	}

	/**
	 * 获取班级
	 */
	public synchronized List<BXClass> getClasses(boolean initOrg) {
		List<BXClass> list = new ArrayList<BXClass>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// contactsBlock rows of type 1 are the class blocks written by saveClassData,
		// saveClassList and savePublicData, listed here sorted by name.
		sql.append("select * from contactsBlock where type='")
				.append(1);
		sql.append("' order by name asc");
		Cursor c = db.rawQuery(sql.toString(), null);
		if (c != null) {
			BXClass bxClass;
			while (c.moveToNext()) {
				bxClass = new BXClass();
				bxClass.id = c.getString(c.getColumnIndex("blockId"));
				bxClass.name = c.getString(c.getColumnIndex("name"));
				list.add(bxClass);
				
				// Registers each class the same way getDepartments registers departments, so
				// getContactsInClass can cache members under the class blockId.
				if(initOrg) {
					CheckableOrg org = new CheckableOrg(bxClass.id, bxClass.name);
					ContactChooseHelper.getInstance().registerOrg(org);
				}
			}
			c.close();
		}
		return list;
	}

	/**
	 * 获取班级成员
	 * 
	 * @param classBXID
	 */
	public synchronized List<BaseContact> getContactsInClass(String classBXID, boolean initOrg) {
		// Same cache-first rule as getTeachersInDepartment: only a non-empty cached list is
		// returned early.
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(classBXID);
			if(org != null) {
				List<BaseContact> list = org.getData();
				if(list != null && !list.isEmpty()) {
					return list;
				}
			}
		}
		
		
		List<BaseContact> list = new ArrayList<BaseContact>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Unlike the teacher query there is no userType filter, so every member stored under the
		// class id comes back, and each role is taken from that row's userType.
		Cursor c = db.rawQuery(
				"select * from contactsInfo where orgId = ?",
				new String[] { String.valueOf(classBXID) });
		if (c != null) {
			BaseContact s;
			while (c.moveToNext()) {
				s = new BaseContact();
				s.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				if (list.contains(s)) {
					continue;
				}
				s.setName(c.getString(c.getColumnIndex("fullname")));
				s.setPinyin(c.getString(c.getColumnIndex("namep")));
				s.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				s.setRole(c.getInt(c.getColumnIndex("userType")));
				s.setOrgId(classBXID);

				list.add(s);
			}
			c.close();
		}
		
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(classBXID);
			org.initData(list);
		}
		return list;
	}

	/**
	 * 获取学生
	 * 
	 * @param studentID
	 */
	public synchronized BaseContact getStudent(String studentID) {
		// Works like getTeacher, merging one row per org into a comma-joined department, but
		// without titles; the role comes from the row instead of being fixed at 2.
		BaseContact s = new BaseContact();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select * from contactsInfo where scUserId = ? ",
				new String[] { String.valueOf(studentID) });
		if (c != null) {
			StringBuilder dep = new StringBuilder();
			if (c.moveToNext()) {
				s.setUserId(c.getString(c.getColumnIndex("jid")));
				s.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				s.setName(c.getString(c.getColumnIndex("fullname")));
				s.setMobiles(c.getString(c.getColumnIndex("mobilephone")));
				String orgNameStr = c.getString(c.getColumnIndex("orgName"));
				if (orgNameStr.length() > 0) {
					dep.append(orgNameStr);
				}

				s.setRole(c.getInt(c.getColumnIndex("userType")));
				s.setWeight(c.getInt(c.getColumnIndex("weight")));
				s.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));

			}
			while (c.moveToNext()) {
				String orgName = c.getString(c.getColumnIndex("orgName"));

				if (orgName.length() > 0) {
					if (dep.length() > 0) {
						dep.append(",");
					}
					dep.append(orgName);
				}
			}
			s.setDepartment(dep.toString());

			c.close();
		}
		return s;
	}

	/**
	 * Returns the avatarUrl of the first contactsInfo row for the id, or null for an empty id or
	 * when no row matches.
	 */
	public String getContactAvatarUrl(String scUserId) {
		String s = null;
		if(TextUtils.isEmpty(scUserId)) {
			return s;
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select * from contactsInfo where scUserId = ? ",
				new String[] { scUserId });
		if (c != null && c.moveToNext()) {
			s = c.getString(c.getColumnIndex("avatarUrl"));
			c.close();
		}
		return s;
	}
	
	/**
	 * Same lookup as getContactAvatarUrl, but against publicWindow, where the account id is stored
	 * in the id column.
	 */
	public String getPublicAvatarUrl(String scUserId){
		String s = null;
		if (TextUtils.isEmpty(scUserId)) {
			return s;
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select * from publicWindow where id = ? ",
				new String[] { scUserId });
		if (c != null && c.moveToNext()) {
			s = c.getString(c.getColumnIndex("avatarUrl"));
			c.close();
		}
		return s;
	}
	
	/**
	 * 获取通讯录中常用联系人部分信息
	 */
	public synchronized List<BaseContact> searchUsualContacts(String keyWord) {
		// The keyword is cleaned first. If nothing is left, the WHERE clause is dropped and every
		// usual contact is returned. Otherwise the % wrapping matches a substring of fullname or
		// pinyin: "li" matches both "Wang Li" and "lisi".
		String s = Utils.removeSpecialChars(keyWord);
		StringBuilder con = new StringBuilder();
		String[] args = null;
		if (!TextUtils.isEmpty(s)) {
			con.append("( fullname like ? or namep like ?)");
			String like = "%" + s + "%";
			args = new String[] { like, like };
		}
		List<BaseContact> list = new ArrayList<BaseContact>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from usualInfo");
		if (con.length() != 0) {
			sql.append(" where ").append(con);
		}
		Cursor c = db.rawQuery(sql.toString(), args);
		if (c != null) {
			BaseContact bc;
			while (c.moveToNext()) {
				bc = new BaseContact();
				bc.setName(c.getString(c.getColumnIndex("fullname")));
				bc.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				bc.setRole(c.getInt(c.getColumnIndex("userType")));
				list.add(bc);
			}
			c.close();
			// Sorts by BaseContact's natural ordering, so the result order does not depend on the
			// database.
			Collections.sort(list);
		}
		return list;
	}

	/**
	 * 获取公共号信息
	 */
	public synchronized List<BaseContact> getPublicContacts(String keyWord, int type, boolean initOrg) {
		// The cache key is the type as a string: type 1 looks up org "1". Unlike the class and
		// department lookups, an empty cached list is also returned as is, so only a missing org
		// or a null list reaches the query.
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(String.valueOf(type));
			if(org != null) {
				List<BaseContact> list = org.getData();
				if(list != null) {
					return list;
				}
			}
		}
		
		String s = Utils.removeSpecialChars(keyWord);
		StringBuilder con = new StringBuilder();
		String[] args = null;
		if (!TextUtils.isEmpty(s)) {
			con.append("( name like ? or namep like ?)");
			String like = "%" + s + "%";
			args = new String[] { like, like };
		}
		List<BaseContact> list = new ArrayList<BaseContact>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// type is an int, so it is appended straight into the SQL as a number; the user keyword
		// goes in only through the bound LIKE arguments.
		sql.append("select * from publicWindow where type = '").append(type)
				.append("'");
		if (con.length() > 0) {
			sql.append(" and ").append(con.toString());
		}
		Cursor c = db.rawQuery(sql.toString(), args);
		if (c != null) {
			BaseContact model;
			while (c.moveToNext()) {
				model = new BaseContact();
				model.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				model.setScUserId(c.getString(c.getColumnIndex("id")));
				model.setName(c.getString(c.getColumnIndex("name")));
				model.setPinyin(c.getString(c.getColumnIndex("namep")));
				model.setMobiles(c.getString(c.getColumnIndex("phone")));
				list.add(model);
			}
			c.close();
		}
		
		
		
		// Caches the result only if an org is registered for this type; otherwise the list is just
		// returned.
		if(initOrg) {
			ContactChooseHelper helper = ContactChooseHelper.getInstance();
			CheckableOrg org = helper.getOrg(String.valueOf(type));
			if(org != null) {
				org.initData(list);
			}
		}
		return list;
	}

	/**
	 * 获取公共号的某个联系人
	 * 
	 * @param accNo
	 */
	public synchronized BaseContact getPublicContact(String accNo) {
		// con stays empty, so the query matches the id alone. The result is null when no row
		// matches, unlike getTeacher and getStudent, which return an empty object.
		StringBuilder con = new StringBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from publicWindow where id = ?");
		sql.append(con.toString());
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(accNo) });

		BaseContact pc = null;
		if (c != null) {
			if (c.moveToNext()) {
				pc = new BaseContact();
				pc.setUserId(c.getString(c.getColumnIndex("jid")));
				pc.setScUserId(c.getString(c.getColumnIndex("id")));
				pc.setName(c.getString(c.getColumnIndex("name")));
				pc.setMobiles(c.getString(c.getColumnIndex("phone")));
				pc.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				pc.setRole(c.getInt(c.getColumnIndex("userType")));
			}
			c.close();
		}
		return pc;
	}

	/**
	 * 查找联系人
	 * 
	 * @param keyWord
	 *            关键字
	 */
	public synchronized List<BaseContact> searchContacts(String keyWord) {
		// An empty cleaned keyword returns null, while a keyword with no matches returns an empty
		// list, so callers can tell the two apart.
		String s = Utils.removeSpecialChars(keyWord);
		if (s.length() == 0)
			return null;
		List<BaseContact> list = new ArrayList<BaseContact>();
		StringBuilder sql = new StringBuilder();
		StringBuilder con = new StringBuilder();
		con.append("( fullname like ? or namep like ?)");
		String like = "%" + s + "%";
		sql.append("select * from contactsInfo where ");
		sql.append(con);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), new String[] { like, like });
		if (c != null) {
			BaseContact s1;
			while (c.moveToNext()) {
				s1 = new BaseContact();
				s1.setScUserId(c.getString(c.getColumnIndex("scUserId")));
				// Rows are deduplicated as in the list queries, so titles and department come from
				// the first row found for each contact rather than being joined across its orgs.
				if (list.contains(s1)) {
					continue;
				}
				s1.setUserId(c.getString(c.getColumnIndex("jid")));
				s1.setName(c.getString(c.getColumnIndex("fullname")));
				s1.setMobiles(c.getString(c.getColumnIndex("mobilephone")));
				s1.setPinyin(c.getString(c.getColumnIndex("namep")));
				s1.setWeight(c.getInt(c.getColumnIndex("weight")));
				s1.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				s1.setRole(c.getInt(c.getColumnIndex("userType")));
				s1.setTitles(c.getString(c.getColumnIndex("orgJob")));
				s1.setDepartment(c.getString(c.getColumnIndex("orgName")));
				list.add(s1);
			}
			c.close();
		}
		return list;
	}

	/**
	 * 查找联系人
	 * 
	 * @param phoneOrName
	 *            电话号或姓名
	 */
	public Set<String> findScUserIds(String phoneOrName) {
		// Matches fullname or mobilephone exactly, not with LIKE. The HashSet collapses the same
		// scUserId found under several orgs into one entry, and an empty cleaned input returns
		// null.
		String s = Utils.removeSpecialChars(phoneOrName);
		if (s.length() == 0)
			return null;
		Set<String> list = new HashSet<String>();
		StringBuilder sql = new StringBuilder();
		StringBuilder con = new StringBuilder();
		con.append("( fullname = ? or mobilephone = ?)");
		sql.append("select * from contactsInfo where ");
		sql.append(con);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), new String[] { s, s });
		if (c != null) {
			// 注意：不同机构可能存在同名、电话域
			while (c.moveToNext()) {
				list.add(c.getString(c.getColumnIndex("scUserId")));
			}
			c.close();
		}
		return list;
	}

	/**
	 * 查找公共号联系人
	 * 
	 * @param keyWord
	 *            关键字
	 */
	public synchronized List<BaseContact> searchPublicContacts(String keyWord) {
		// There is no type filter, so entries from all three publicWindow sections can match; rows
		// are deduplicated by the id column.
		String s = Utils.removeSpecialChars(keyWord);
		if (s.length() == 0)
			return null;
		List<BaseContact> list = new ArrayList<BaseContact>();
		StringBuilder sql = new StringBuilder();
		StringBuilder con = new StringBuilder();

		con.append("( name like ? or namep like ?)");
		String like = "%" + s + "%";

		sql.append("select * from publicWindow where ");
		sql.append(con);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql.toString(), new String[] { like, like });
		if (c != null) {
			BaseContact s1;
			while (c.moveToNext()) {
				s1 = new BaseContact();
				s1.setScUserId(c.getString(c.getColumnIndex("id")));
				if (list.contains(s1)) {
					continue;
				}
				s1.setName(c.getString(c.getColumnIndex("name")));
				s1.setMobiles(c.getString(c.getColumnIndex("phone")));
				s1.setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
				s1.setRole(c.getInt(c.getColumnIndex("userType")));
				list.add(s1);
			}
			c.close();
		}
		return list;
	}

	/**
	 * 保存老师（所属部分）信息
	 * 
	 * @param teacher
	 */
	public synchronized boolean saveTeacherData(JSONObject teacher) {
		boolean b = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Map<String, JSONObject> orgs_map = new HashMap<String, JSONObject>();
		Map<String, JSONObject> contacts_map = new HashMap<String, JSONObject>();
		// keySet returns a live view, so by the time the finally block passes it to
		// syncContactInfo it holds every scUserId read from "contacts", including contacts whose
		// relation rows were skipped.
		final Set<String> scUserIds = contacts_map.keySet();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("type", 0);
			// Removes every teacher row and every class block before re-inserting. Both deletes
			// are inside the transaction, so any exception rolls them back too. The block with
			// type 0 is then upserted.
			db.delete("contactsInfo", "userType = ?", new String[] { "2" });
			db.delete("contactsBlock", "type = ?", new String[] { "1" });
			db.insertWithOnConflict("contactsBlock", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			// Orgs and contacts are indexed by id first, so each entry of contacts_rel_orgs can be
			// joined to its org and its person; one contactsInfo row is written per relation, so a
			// teacher in two orgs gets two rows.
			JSONArray tempArray = teacher.getJSONArray("orgs");
			JSONObject tempObj;
			for (int i = 0; i < tempArray.length(); i++) {
				tempObj = tempArray.getJSONObject(i);
				orgs_map.put(tempObj.getString("orgId"), tempObj);
			}
			tempArray = teacher.getJSONArray("contacts");
			for (int i = 0; i < tempArray.length(); i++) {
				tempObj = tempArray.getJSONObject(i);
				contacts_map.put(tempObj.getString("scUserId"), tempObj);
			}
			tempArray = teacher.getJSONArray("contacts_rel_orgs");
			for (int i = 0; i < tempArray.length(); i++) {
				cv = new ContentValues();
				tempObj = tempArray.getJSONObject(i);
				String orgId = tempObj.getString("orgId");
				String scUserId = tempObj.getString("scUserId");
				String job = tempObj.getString("job");
				tempObj = orgs_map.get(orgId);
				// A relation that names an unknown org or contact is logged and skipped instead of
				// failing the whole save.
				if (tempObj == null) {
					LogUtils.debug(logTag,
							"联系人数据有误！！！org＝" + orgId + " data is null");
					continue;
				}
				cv.put("orgId", orgId);
				cv.put("orgName", tempObj.getString("name"));
				cv.put("orgOrderCode", tempObj.getString("orderCode"));
				cv.put("orgJob", job);
				tempObj = contacts_map.get(scUserId);
				if (tempObj == null) {
					LogUtils.debug(logTag, "联系人数据有误！！！scUserId＝"
							+ scUserId + " data is null");
					continue;
				}
				cv.put("scUserId", scUserId);
				cv.put("fullname", tempObj.getString("fullname"));
				// Optional fields are written only when present and non-null; missing ones are
				// left out of the inserted row.
				if (!tempObj.isNull("truenamep")) {
					cv.put("namep", tempObj.getString("truenamep"));
				}

				if (!tempObj.isNull("mobilephone")) {
					cv.put("mobilephone", tempObj.getString("mobilephone"));
				}
				if (!tempObj.isNull("email")) {
					cv.put("email", tempObj.getString("email"));
				}
				// userType comes from the contact's "type" key, which is required here: getInt
				// throws if it is absent, and that rolls back the whole save.
				cv.put("userType", tempObj.getInt("type"));
				db.insertWithOnConflict("contactsInfo", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			// b becomes true only when every parse and insert above finished without an exception.
			db.setTransactionSuccessful();
			b = true;
		} catch (Exception e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
			// The sync runs after endTransaction, whether the save committed or rolled back, and
			// makes its network call while this object's lock is still held.
			syncContactInfo(scUserIds);
		}

		return b;
	}

	/**
	 * 更新联系人 jid 与头像
	 * 
	 * @param scUserIds
	 */
	private synchronized void syncContactInfo(final Set<String> scUserIds) {
		// A null or empty set makes the sync a no-op, so no network request is sent.
		if ((scUserIds != null) && !scUserIds.isEmpty()) {
			BxApplication bxApp = BxApplication.getInstance();
			// The response is read as a JSON object whose "data" array holds items with scUserId,
			// userId and an optional avatarUrl.
			String result = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(), scUserIds);
			if (!TextUtils.isEmpty(result)) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					JSONObject obj = new JSONObject(result);
					JSONArray array = obj.getJSONArray("data");
					int len = array.length();
					String con = "scUserId=?";
					for (int i = 0; i < len; i++) {
						JSONObject jobj = array.getJSONObject(i);
						ContentValues cv = new ContentValues();
						String backScUserId = jobj.getString("scUserId");
						// Each returned scUserId has a suffix after "@" that is cut off to match
						// the stored ids; "1001@x" becomes "1001". An id without "@" makes
						// substring throw, and the catch leaves the whole batch uncommitted.
						String[] args = new String[] { backScUserId.substring(
								0, backScUserId.indexOf("@")) };

						if (!jobj.isNull("avatarUrl")) {
							cv.put("avatarUrl", jobj.getString("avatarUrl"));
						}
						cv.put("jid", jobj.getString("userId"));
						// The update hits every contactsInfo row with that id, so all org rows of
						// one person get the same jid and avatar.
						db.update("contactsInfo", cv, con, args);
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtils4Exception.logException(this.getClass().getName(),
							e);
				} finally {
					db.endTransaction();
				}
			}

		}
	}

	/**
	 * 保存班级联系人信息
	 * 
	 * @param obj
	 */
	public synchronized boolean saveClassData(JSONObject obj) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Set<String> scUserIds = new HashSet<String>();
		db.beginTransaction();
		try {
			String blockId, name;
			blockId = obj.getString("blockId");
			// Members are replaced one class at a time: rows whose orgId equals this blockId are
			// removed before re-inserting, and other classes are untouched.
			db.delete("contactsInfo", "orgId = ?", new String[] { blockId });
			name = obj.getString("name");
			ContentValues cv = new ContentValues();
			cv.put("blockId", blockId);
			cv.put("name", name);
			// The block is upserted with type 1, which is what getClasses lists.
			cv.put("type", 1);
			db.insertWithOnConflict("contactsBlock", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			if (obj.has("contacts")) {
				JSONArray tempArray = obj.getJSONArray("contacts");
				for (int i = 0; i < tempArray.length(); i++) {
					cv = new ContentValues();
					JSONObject tempItem = tempArray.getJSONObject(i);
					cv.put("orgName", name);
					String scUserId = tempItem.getString("scUserId");
					cv.put("scUserId", scUserId);
					scUserIds.add(scUserId);
					cv.put("orgId", blockId);

					if (!tempItem.isNull("fullname")) {
						cv.put("fullname", tempItem.getString("fullname"));
					}
					if (!tempItem.isNull("truenamep")) {
						cv.put("namep", tempItem.getString("truenamep"));
					}
					if (!tempItem.isNull("mobilephone")) {
						cv.put("mobilephone", tempItem.getString("mobilephone"));
					}
					if (!tempItem.isNull("email")) {
						cv.put("email", tempItem.getString("email"));
					}
					// type is optional here; when it is absent, userType is left out of the row.
					if (!tempItem.isNull("type")) {
						cv.put("userType", tempItem.getInt("type"));
					}
					db.insertWithOnConflict("contactsInfo", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
			}

			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
			// scUserIds is filled as rows are inserted, so if parsing fails partway the sync still
			// covers the ids read before the exception.
			syncContactInfo(scUserIds);
		}

		return result;
	}

	/**
	 * 保存班级联系人信息
	 * 
	 * @param jsa
	 */
	public synchronized boolean saveClassList(JSONArray jsa) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Set<String> scUserIds = new HashSet<String>();
		db.beginTransaction();
		try {
			// Applies saveClassData's per-class replace to each array element inside one
			// transaction, so one bad element rolls back every class in the batch.
			for (int i = 0; i < jsa.length(); i++) {
				JSONObject tempObj = jsa.getJSONObject(i);
				String blockId, name;
				blockId = tempObj.getString("blockId");
				db.delete("contactsInfo", "orgId = ?", new String[] { blockId });
				name = tempObj.getString("name");
				ContentValues cv = new ContentValues();
				cv.put("blockId", blockId);
				cv.put("name", name);
				cv.put("type", 1);
				db.insertWithOnConflict("contactsBlock", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
				if (tempObj.has("contacts")) {
					JSONArray tempArray = tempObj.getJSONArray("contacts");
					for (int j = 0; j < tempArray.length(); j++) {
						cv = new ContentValues();
						JSONObject tempItem = tempArray.getJSONObject(j);
						cv.put("orgName", name);
						String scUserId = tempItem.getString("scUserId");
						cv.put("scUserId", scUserId);
						scUserIds.add(scUserId);
						cv.put("orgId", blockId);
						if (!tempItem.isNull("fullname")) {
							cv.put("fullname", tempItem.getString("fullname"));
						}
						if (!tempItem.isNull("truenamep")) {
							cv.put("namep", tempItem.getString("truenamep"));
						}
						if (!tempItem.isNull("mobilephone")) {
							cv.put("mobilephone",
									tempItem.getString("mobilephone"));
						}
						if (!tempItem.isNull("email")) {
							cv.put("email", tempItem.getString("email"));
						}
						// Unlike saveClassData, type is required here: a member without it throws
						// and aborts the whole batch.
						int userType = tempItem.getInt("type");
						cv.put("userType", userType);
						// refKidId is only stored for userType 3
						if (3 == userType) {
							if (!tempItem.isNull("refKidId")) {
								cv.put("refKidId", tempItem.getString("refKidId"));
							}
						} 
						db.insertWithOnConflict("contactsInfo", null, cv,
								SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
			syncContactInfo(scUserIds);
		}
		return result;
	}

	/**
	 * 更新公共号联系人 jid 与头像
	 * 
	 * @param scUserIds
	 */
	private synchronized void syncPublicInfo(final Set<String> scUserIds) {
		// Works like syncContactInfo but patches publicWindow by its id column, and only when the
		// response's status is true; a false status commits an empty transaction.
		if (scUserIds != null && !scUserIds.isEmpty()) {
			BxApplication bxApp = BxApplication.getInstance();

			String result = bxApp.getControllerNet().getUsersByScUserIds(bxApp.getBaseContext(),
					scUserIds);
			if (!TextUtils.isEmpty(result)) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					JSONObject obj = new JSONObject(result);

					if (obj.getBoolean("status")) {
						JSONArray array = obj.getJSONArray("data");

						int len = array.length();
						String con = "id=?";
						for (int i = 0; i < len; i++) {
							JSONObject jobj = array.getJSONObject(i);
							ContentValues cv = new ContentValues();

							String backScUserId = jobj.getString("scUserId");
							String[] args = new String[] { backScUserId
									.substring(0, backScUserId.indexOf("@")) };

							if (!jobj.isNull("avatarUrl")) {
								cv.put("avatarUrl", jobj.getString("avatarUrl"));
							}

							cv.put("jid", jobj.getString("userId"));
							db.update("publicWindow", cv, con, args);
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtils4Exception.logException(this.getClass().getName(),
							e);
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * 保存公共号数据
	 * 
	 * @param jso_data
	 */
	public synchronized boolean savePublicData(JSONObject jso_data) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String phone = null, namep = null;
		Set<String> ids = new HashSet<String>();// 用于获取头像与 jid
		db.beginTransaction();
		try {

			// Three sections are processed in order: "public" entries (publicWindow type 2),
			// "clazz" members (type 1) and "teacher" members (type 0). Each section first deletes
			// the publicWindow rows of its own type, then upserts its block into contactsBlock.
			JSONObject publicWindow = jso_data.getJSONObject("public");

			ContentValues cv = new ContentValues();

			String blockId;
			String name;
			// 机构信息
			blockId = publicWindow.getString("blockId");
			name = publicWindow.getString("name");
			cv.put("blockId", blockId);
			cv.put("type", 2);
			cv.put("name", name);
			// Only type 2 rows are cleared here, so the class and teacher sections keep their rows
			// until their own deletes further down.
			db.delete("publicWindow", "type=?",
					new String[] { String.valueOf(2) });
			db.insertWithOnConflict("contactsBlock", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			JSONArray tempArray = publicWindow.getJSONArray("data");
			for (int i = 0; i < tempArray.length(); i++) {
				cv = new ContentValues();
				JSONObject tempItem = tempArray.getJSONObject(i);
				String id = tempItem.getString("id"), name1 = tempItem
						.getString("name");
				// phone and namep are reset for each item, so an item without them stores an
				// explicit NULL instead of the previous item's value.
				phone = null;
				namep = null;
				if (!tempItem.isNull("phone")) {
					phone = tempItem.getString("phone");
				}

				if (!tempItem.isNull("namep")) {
					namep = tempItem.getString("namep");
				}

				cv.put("id", id);
				cv.put("name", name1);
				cv.put("phone", phone);
				cv.put("namep", namep);

				cv.put("type", 2);
				db.insertWithOnConflict("publicWindow", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			// 班级详细信息
			JSONArray clazzs = jso_data.getJSONArray("clazz");
			if (clazzs != null) {
				db.delete("publicWindow", "type = ?",
						new String[] { String.valueOf(1) });
				// 班级信息
				for (int i1 = 0; i1 < clazzs.length(); i1++) {
					JSONObject clazz = clazzs.getJSONObject(i1);

					cv = new ContentValues();
					String blockId1;
					String name1;

					blockId1 = clazz.getString("blockId");
					name1 = clazz.getString("name");

					cv.put("blockId", blockId1);
					cv.put("type", 1);
					cv.put("name", name1);

					db.insertWithOnConflict("contactsBlock", null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);

					JSONArray tempArray1 = clazz.getJSONArray("contacts");
					for (int i2 = 0; i2 < tempArray1.length(); i2++) {
						cv = new ContentValues();
						JSONObject tempItem = tempArray1.getJSONObject(i2);
						String id = tempItem.getString("scUserId");
						phone = null;
						namep = null;
						// ids collects class and teacher member ids but not public entry ids, so
						// syncPublicInfo patches only member rows.
						ids.add(id);
						// If fullname is null, name1 keeps its earlier value: the class name for
						// the first member, otherwise the previous member's name.
						if (!tempItem.isNull("fullname")) {
							name1 = tempItem.getString("fullname");
						}

						if (!tempItem.isNull("mobilephone")) {
							phone = tempItem.getString("mobilephone");
						}

						if (!tempItem.isNull("truenamep")) {
							namep = tempItem.getString("truenamep");
						}
						cv.put("id", id);
						cv.put("name", name1);
						cv.put("phone", phone);
						cv.put("namep", namep);
						if (!tempItem.isNull("type")) {
							cv.put("userType", tempItem.getInt("type"));
						}
						cv.put("type", 1);
						db.insertWithOnConflict("publicWindow", null, cv,
								SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}

			// 老师信息
			JSONObject t = jso_data.getJSONObject("teacher");
			// 机构信息

			cv = new ContentValues();
			blockId = t.getString("blockId");
			cv.put("blockId", blockId);
			cv.put("type", 0);

			db.delete("publicWindow", "type = ?",
					new String[] { String.valueOf(0) });
			db.insertWithOnConflict("contactsBlock", null, cv,
					SQLiteDatabase.CONFLICT_REPLACE);
			// Teacher members require fullname, unlike class members, where it is optional.
			tempArray = t.getJSONArray("contacts");
			for (int i = 0; i < tempArray.length(); i++) {
				cv = new ContentValues();

				JSONObject tempItem = tempArray.getJSONObject(i);
				String id = tempItem.getString("scUserId");
				ids.add(id);
				String name1 = tempItem.getString("fullname");
				phone = null;
				namep = null;
				if (!tempItem.isNull("mobilephone")) {
					phone = tempItem.getString("mobilephone");
				}
				if (!tempItem.isNull("truenamep")) {
					namep = tempItem.getString("truenamep");
				}
				cv.put("id", id);
				cv.put("name", name1);
				cv.put("phone", phone);
				cv.put("namep", namep);
				if (!tempItem.isNull("type")) {
					cv.put("userType", tempItem.getInt("type"));
				}
				cv.put("type", 0);
				db.insertWithOnConflict("publicWindow", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			LogUtils4Exception.logException(this.getClass().getName(), e);
		} finally {
			db.endTransaction();
			// As in the other saves, the sync runs after the transaction ends, whatever its
			// outcome.
			syncPublicInfo(ids);
		}
		return result;
	}

	/**
	 * 判断是否为常用联系人
	 * 
	 * @param scUserId
	 */
	public synchronized boolean isUsualContact(String scUserId) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from usualInfo where scUserId=?");
		Cursor c = db.rawQuery(sql.toString(),
				new String[] { String.valueOf(scUserId) });
		if (c != null) {
			// The result is true when at least one usualInfo row has this scUserId; the row's
			// contents are not read.
			result = c.moveToNext();
			c.close();
		}
		return result;
	}

	/**
	 * 添加常用联系人
	 * 
	 * @param s
	 */
	public synchronized void addUsualContact(BaseContact s) {
		// Copies the contact's org id, department, titles, pinyin and phone, with weight fixed at
		// 1.
		ContentValues cv = new ContentValues();
		cv.put("orgId", s.getOrgId());
		cv.put("orgName", s.getDepartment());
		cv.put("orgJob", s.getTitles());
		cv.put("scUserId", s.getScUserId());
		cv.put("fullname", s.getName());
		cv.put("namep", s.getPinyin());
		cv.put("mobilephone", s.getMobiles());
		cv.put("weight", 1);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Uses a plain insert rather than a replace, and the transaction wraps this single
		// statement.
		db.insert("usualInfo", null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 移除常用联系人
	 * 
	 * @param s
	 */
	public synchronized void removeUsualContact(BaseContact s) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every usualInfo row with this scUserId.
		db.delete("usualInfo", "scUserId=?", new String[] { s.getScUserId() });
	}
}
