/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The in-memory state of that backend, seeded from stubs/server/school.json, and the account,
 * support and file jobs computed from it. Every answer is {status, status_code, code?, message?,
 * data?} as the app's HttpTools callers read it, unless a method says otherwise.
 */
package schoolstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class SchoolState {

	/** How long an SMS code, picture code or phone-change token stays valid. */
	private static final long CODE_TTL = 15 * 60 * 1000L;
	/** Sender tag the app's SMS receiver (BindIdentity) looks for; the code sits between "：" and "。". */
	private static final String SMS_TAG = "【示例科技】";

	static final class School {
		String id, name, districtId, serviceTel, assistant;
		boolean bxChat;
	}

	/** An account of the school's own system: the credentials the app logs in with. */
	static final class ScAccount {
		String schoolId, userName, password, name, phone, child, expiresMsg;
		int role;
		/** expires: the school's service ended; recheck: the school asks its users to confirm the account again. */
		boolean expires, recheck;
	}

	/** An account of the app, bound to one school account. */
	static final class User {
		String userId, phoneNo, schoolId, scUserName, name, trueName, avatarUrl, coverUrl, imPwd;
	}

	static final class Session {
		User user;
		String publicKey, privateKey, stPublickey, stPrivatekey, st, bt, encUserId, devicesId, devicesName;
		long created;
	}

	private static final class Pending {
		String phone, schoolId, userName, code, token;
		List<String> userIds = new ArrayList<String>();
		long time;
	}

	static final class Sms {
		String phoneNo, text, code;
		long time;
	}

	static final class StoredFile {
		String id, name, contentType, module, url;
		byte[] bytes;
	}

	private final String perUserHosts; // e.g. ":18083"
	private final Map<String, School> schools = new LinkedHashMap<String, School>();
	private final JsonObject orgTree;
	private final List<ScAccount> accounts = new ArrayList<ScAccount>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final JsonArray modules;
	private final JsonArray versions;
	private final JsonArray systemMessages;
	private int nextUserNo = 20001;
	private int nextId = 1;

	private final Map<String, Session> sessionsByPublicKey = new HashMap<String, Session>();
	private final Map<String, Session> sessionsByUserIdHeader = new HashMap<String, Session>();
	private final Map<String, Session> sessionsByBt = new HashMap<String, Session>();
	private final List<Session> sessions = new ArrayList<Session>();

	private final Map<String, Pending> registrations = new HashMap<String, Pending>(); // by phone
	private final Map<String, String[]> captchas = new HashMap<String, String[]>(); // picKey -> {code, time}
	private final Map<String, Pending> findPwd = new HashMap<String, Pending>(); // by picKey
	private final Map<String, Pending> phoneChanges = new HashMap<String, Pending>(); // by token
	private final Map<String, List<Sms>> outbox = new HashMap<String, List<Sms>>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private final List<Map<String, Object>> suggestions = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> errorLogs = new ArrayList<Map<String, Object>>();

	/** Told the userId and XMPP password of each app account created (the XMPP stand-in's accounts). */
	volatile java.util.function.BiConsumer<String, String> onNewAccount;

	/** userId -> XMPP password (imPwd) of every app account. */
	synchronized Map<String, String> imAccounts() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (User u : users.values()) {
			m.put(u.userId, u.imPwd);
		}
		return m;
	}

	/** The public profile (BaseUser fields) of an app account, or null. */
	synchronized Map<String, Object> baseUser(String userId) {
		User u = users.get(userId);
		if (u == null) {
			return null;
		}
		ScAccount a = accountOf(u);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userId", u.userId);
		m.put("name", u.name);
		m.put("phoneNo", u.phoneNo);
		m.put("scUserId", a.userName);
		m.put("avatarUrl", u.avatarUrl);
		m.put("schoolId", u.schoolId);
		m.put("schoolName", schools.get(u.schoolId).name);
		m.put("role", String.valueOf(a.role));
		m.put("coverUrl", u.coverUrl);
		return m;
	}

	/** The public profiles of the app accounts with a phone number. */
	synchronized List<Map<String, Object>> baseUsersByPhone(String phone) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (User u : usersByPhone(phone)) {
			out.add(baseUser(u.userId));
		}
		return out;
	}

	/** Adds a system message of a school (an id no stored message has); returns it and the app accounts of that school. */
	synchronized Map<String, Object> addSystemMessage(String schoolId, String msg, List<String> userIdsOut) {
		java.util.Set<String> taken = new java.util.HashSet<String>();
		for (JsonElement e : systemMessages) {
			taken.add(str(e.getAsJsonObject(), "id"));
		}
		int n = systemMessages.size() + 1;
		while (taken.contains("m" + n)) {
			n++;
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", "m" + n);
		o.addProperty("schoolId", schoolId);
		o.addProperty("msg", msg);
		o.addProperty("crtTime", System.currentTimeMillis());
		o.addProperty("flag", 0L);
		systemMessages.add(o);
		for (User u : users.values()) {
			if (schoolId.equals(u.schoolId)) {
				userIdsOut.add(u.userId);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : o.keySet()) {
			m.put(k, o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber() ? (Object) o.get(k).getAsLong()
					: o.get(k).getAsString());
		}
		return m;
	}

	SchoolState(Reader seed, int perUserPort) throws IOException {
		this.perUserHosts = ":" + perUserPort;
		JsonObject root = JsonParser.parseReader(seed).getAsJsonObject();
		for (JsonElement e : root.getAsJsonArray("schools")) {
			JsonObject o = e.getAsJsonObject();
			School s = new School();
			s.id = str(o, "id");
			s.name = str(o, "name");
			s.districtId = str(o, "districtId");
			JsonObject company = o.has("company") ? o.getAsJsonObject("company") : new JsonObject();
			s.serviceTel = str(company, "serviceTel");
			s.assistant = str(company, "assisstant");
			s.bxChat = o.get("bx_chat").getAsBoolean();
			schools.put(s.id, s);
		}
		orgTree = root.getAsJsonObject("orgTree");
		for (JsonElement e : root.getAsJsonArray("schoolAccounts")) {
			JsonObject o = e.getAsJsonObject();
			ScAccount a = new ScAccount();
			a.schoolId = str(o, "schoolId");
			a.userName = str(o, "userName");
			a.password = str(o, "password");
			a.name = str(o, "name");
			a.phone = str(o, "phone");
			a.child = str(o, "child");
			a.role = o.get("role").getAsInt();
			a.expires = o.has("expires") && o.get("expires").getAsBoolean();
			a.expiresMsg = str(o, "expiresMsg");
			accounts.add(a);
		}
		for (JsonElement e : root.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.userId = str(o, "userId");
			u.phoneNo = str(o, "phoneNo");
			u.schoolId = str(o, "schoolId");
			u.scUserName = str(o, "scUserName");
			ScAccount a = account(u.schoolId, u.scUserName);
			if (a == null) {
				throw new IOException("seed user " + u.userId + " names no school account");
			}
			u.name = o.has("name") ? str(o, "name") : a.name;
			u.trueName = str(o, "trueName");
			u.imPwd = o.has("imPwd") ? str(o, "imPwd") : Crypto.randomKey(12);
			users.put(u.userId, u);
		}
		modules = root.getAsJsonArray("modules");
		versions = root.getAsJsonArray("versions");
		systemMessages = root.getAsJsonArray("systemMessages");
	}

	static SchoolState load(String path, int perUserPort) throws IOException {
		InputStream in;
		if (path != null && new java.io.File(path).isFile()) {
			in = new java.io.FileInputStream(path);
		} else {
			in = SchoolState.class.getResourceAsStream("/school.json");
			if (in == null) {
				throw new IOException("seed file not found: " + path);
			}
		}
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new SchoolState(r, perUserPort);
		}
	}

	// ---------------------------------------------------------------- answers

	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", true);
		m.put("status_code", 200);
		if (data != null) {
			m.put("data", data);
		}
		return m;
	}

	/** A refused request: the app shows message (status_code 1) and some screens test code. */
	static Map<String, Object> fail(String code, String message) {
		return fail(1, code, message);
	}

	static Map<String, Object> fail(int statusCode, String code, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", false);
		m.put("status_code", statusCode);
		m.put("code", code);
		m.put("message", message);
		return m;
	}

	/** status_code 902 makes the app clear its login and go back to Login. */
	static Map<String, Object> noSession() {
		return fail(902, "BXC_TOKEN_INVALID", "Your session has ended. Please log in again.");
	}

	// ---------------------------------------------------------------- lookups

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private ScAccount account(String schoolId, String userName) {
		for (ScAccount a : accounts) {
			if (a.schoolId.equals(schoolId) && a.userName.equalsIgnoreCase(userName)) {
				return a;
			}
		}
		return null;
	}

	private ScAccount accountOf(User u) {
		return account(u.schoolId, u.scUserName);
	}

	/** The school role of an app user (1 student, 2 teacher, 3 parent), for the other areas. */
	synchronized int roleOf(User u) {
		return accountOf(u).role;
	}

	/** The app users of one school, in seed order, for the other areas. */
	synchronized List<User> usersOf(String schoolId) {
		List<User> out = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.schoolId.equals(schoolId)) {
				out.add(u);
			}
		}
		return out;
	}

	private List<User> usersBoundTo(ScAccount a) {
		List<User> out = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.schoolId.equals(a.schoolId) && u.scUserName.equalsIgnoreCase(a.userName)) {
				out.add(u);
			}
		}
		return out;
	}

	/** The app accounts bound to a parent's child, if any. */
	synchronized List<User> childrenOf(User u) {
		ScAccount a = accountOf(u);
		ScAccount child = a.child == null ? null : account(a.schoolId, a.child);
		return child == null ? new ArrayList<User>() : usersBoundTo(child);
	}

	private List<User> usersByPhone(String phone) {
		List<User> out = new ArrayList<User>();
		for (User u : users.values()) {
			if (phone.equals(u.phoneNo)) {
				out.add(u);
			}
		}
		return out;
	}

	/** The code a scan-login QR code carries for a school account: hex(AES(userName, schoolId)). */
	static String scanCode(ScAccount a) {
		return Crypto.encryptHex(a.userName, a.schoolId);
	}

	private static boolean validPhone(String phone) {
		return phone != null && phone.matches("^1\\d{10}$");
	}

	private static String masked(String phone) {
		return phone == null || phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	private boolean fresh(long time) {
		return System.currentTimeMillis() - time < CODE_TTL;
	}

	private String host(String name) {
		return "http://" + name + ".schoolapp.example" + perUserHosts;
	}

	/** The app user of that id, or null (for the other areas' stand-ins). */
	synchronized User user(String userId) {
		return users.get(userId);
	}

	String fileBaseUrl() {
		return host("file") + "/fs/file/";
	}

	/**
	 * The caller's session: by the publicKey header issued at login, else by the userId header
	 * (hex(AES(userId, privateKey)) as issued), else by the bt header. Clocks are not checked.
	 */
	synchronized Session sessionOf(Req r) {
		Session s = null;
		String publicKey = r.header("publicKey");
		if (publicKey != null) {
			s = sessionsByPublicKey.get(publicKey);
		}
		String userId = r.header("userId");
		if (s == null && userId != null) {
			s = sessionsByUserIdHeader.get(userId.toLowerCase());
		}
		String bt = r.header("bt");
		if (s == null && bt != null) {
			s = sessionsByBt.get(bt);
		}
		return s;
	}

	private void sendSms(String phone, String text, String code) {
		Sms m = new Sms();
		m.phoneNo = phone;
		m.text = text;
		m.code = code;
		m.time = System.currentTimeMillis();
		List<Sms> list = outbox.get(phone);
		if (list == null) {
			list = new ArrayList<Sms>();
			outbox.put(phone, list);
		}
		list.add(m);
	}

	private static String smsText(String what, String value) {
		return SMS_TAG + what + "：" + value + "。";
	}

	// ---------------------------------------------------------------- login

	private Map<String, Object> summary(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		ScAccount a = accountOf(u);
		School s = schools.get(u.schoolId);
		m.put("userId", u.userId);
		m.put("phoneNo", u.phoneNo);
		m.put("name", u.name);
		m.put("schoolId", u.schoolId);
		m.put("schoolName", s == null ? null : s.name);
		m.put("role", a.role);
		return m;
	}

	private List<Map<String, Object>> summaries(List<User> list) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (User u : list) {
			out.add(summary(u));
		}
		return out;
	}

	/** The login answer's data for one user, with a new session and new keys. */
	private Map<String, Object> loginData(User u, Req r) {
		ScAccount a = accountOf(u);
		School school = schools.get(u.schoolId);
		Session s = new Session();
		s.user = u;
		s.publicKey = Crypto.randomKey(24);
		s.privateKey = Crypto.randomKey(24);
		s.stPublickey = Crypto.randomKey(24);
		s.stPrivatekey = Crypto.randomKey(24);
		s.st = Crypto.randomKey(32);
		s.bt = Crypto.randomKey(32);
		s.encUserId = Crypto.encryptHex(u.userId, s.privateKey);
		s.devicesId = r.text("devicesId");
		s.devicesName = r.text("devicesName");
		s.created = System.currentTimeMillis();
		sessions.add(s);
		sessionsByPublicKey.put(s.publicKey, s);
		sessionsByUserIdHeader.put(s.encUserId, s);
		sessionsByBt.put(s.bt, s);

		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("userId", s.encUserId);
		user.put("scUserId", Crypto.encryptHex(a.userName, s.stPrivatekey));
		user.put("phoneNo", u.phoneNo);
		user.put("pwd", u.imPwd);
		user.put("name", u.name);
		user.put("schoolId", u.schoolId);
		user.put("schoolName", school.name);
		user.put("url_adapter", host("adapter"));
		user.put("url_bxq", host("bxq"));
		user.put("avatarUrl", u.avatarUrl);
		user.put("role", a.role);
		if (a.child != null) {
			ScAccount child = account(a.schoolId, a.child);
			List<User> childUsers = child == null ? new ArrayList<User>() : usersBoundTo(child);
			user.put("childScUserId", a.child);
			user.put("childUserId", childUsers.isEmpty() ? "" : childUsers.get(0).userId);
		}

		List<Map<String, Object>> mods = new ArrayList<Map<String, Object>>();
		for (JsonElement e : modules) {
			JsonObject o = e.getAsJsonObject();
			boolean allowed = false;
			for (JsonElement role : o.getAsJsonArray("roles")) {
				allowed |= role.getAsInt() == a.role;
			}
			if (!allowed) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("moudleId", o.get("moudleId").getAsInt());
			m.put("moudleName", str(o, "moudleName"));
			m.put("iconUrl", o.has("iconUrl") ? str(o, "iconUrl") : "");
			m.put("privilege", str(o, "privilege"));
			m.put("orderIndex", o.get("orderIndex").getAsInt());
			m.put("tradeInterface", o.has("tradeInterface") ? str(o, "tradeInterface") : "");
			m.put("appId", str(o, "appId"));
			m.put("appName_android", str(o, "appName_android"));
			m.put("download_android", str(o, "download_android"));
			mods.add(m);
		}

		Map<String, Object> studySpace = new LinkedHashMap<String, Object>();
		studySpace.put("serverHost", host("space"));
		studySpace.put("isOtherOpen", false);
		Map<String, Object> control = new LinkedHashMap<String, Object>();
		control.put("schoolId", u.schoolId);
		control.put("studySpace", studySpace);
		control.put("bx_chat", school.bxChat);

		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("bxc_user", user);
		data.put("moudles", mods);
		data.put("publicKey", s.publicKey);
		data.put("privateKey", s.privateKey);
		data.put("stPublickey", s.stPublickey);
		data.put("stPrivatekey", s.stPrivatekey);
		data.put("baseTimestamp", System.currentTimeMillis());
		data.put("expired", a.expires ? "1" : "0");
		data.put("fileServerAddr", host("file") + "/fs/upload");
		data.put("st", s.st);
		data.put("bt", s.bt);
		data.put("coverUrl", u.coverUrl);
		data.put("expires", a.expires);
		if (a.expires) {
			data.put("expiresMsg", a.expiresMsg);
		}
		data.put("schoolControl", control);
		return data;
	}

	/** anonymous/user/login: phoneNo (or userId when an identity was chosen) and scUserPwd. */
	synchronized Map<String, Object> login(Req r) {
		String pwd = r.param("scUserPwd") == null ? "" : r.param("scUserPwd");
		String userId = r.text("userId");
		if (!empty(userId)) {
			User u = users.get(userId);
			if (u == null) {
				return fail("BXC_USER_NOT_EXIST", "This account does not exist.");
			}
			if (!accountOf(u).password.equals(pwd)) {
				return fail("BXC_LOGIN_PWD_ERROR", "Wrong password.");
			}
			return ok(loginData(u, r));
		}
		String phone = r.text("phoneNo");
		if (empty(phone)) {
			return fail("BXC_PHONE_EMPTY", "Please enter the phone number.");
		}
		List<User> onPhone = usersByPhone(phone);
		if (onPhone.isEmpty()) {
			return fail("BXC_USER_NOT_EXIST", "No account is registered with this phone number.");
		}
		List<User> matching = new ArrayList<User>();
		for (User u : onPhone) {
			if (accountOf(u).password.equals(pwd)) {
				matching.add(u);
			}
		}
		if (matching.isEmpty()) {
			return fail("BXC_LOGIN_PWD_ERROR", "Wrong phone number or password.");
		}
		if (matching.size() == 1) {
			return ok(loginData(matching.get(0), r));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("bxc_users", summaries(matching));
		data.put("expires", false);
		return ok(data);
	}

	/**
	 * anonymous/user/scan/login{scanParams}: scanParams is "?code=..." (or "/code") from the QR
	 * code; userId picks a bound identity, state "2" creates a new identity for the account.
	 */
	synchronized Map<String, Object> scanLogin(Req r, String pathSuffix) {
		String code = r.text("code");
		if (empty(code) && pathSuffix != null) {
			code = pathSuffix.replaceAll("^[/;?]+", "");
		}
		ScAccount a = null;
		for (ScAccount candidate : accounts) {
			if (scanCode(candidate).equalsIgnoreCase(code)) {
				a = candidate;
			}
		}
		if (a == null) {
			return fail("BXC_SCAN_INVALID", "This QR code is not valid.");
		}
		List<User> bound = usersBoundTo(a);
		if (a.expires) {
			if (bound.isEmpty()) {
				return fail("BXC_ACCOUNT_EXPIRED", a.expiresMsg);
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("bxc_users", summaries(bound));
			data.put("expires", true);
			data.put("expiresMsg", a.expiresMsg);
			return ok(data);
		}
		String userId = r.text("userId");
		if (!empty(userId)) {
			User u = users.get(userId);
			if (u == null || !bound.contains(u)) {
				return fail("BXC_SCAN_INVALID", "This identity does not belong to the scanned QR code.");
			}
			return ok(loginData(u, r));
		}
		if ("2".equals(r.text("state"))) {
			User u = newUser("", a, a.name, null);
			return ok(loginData(u, r));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("bxc_users", summaries(bound));
		data.put("expires", false);
		return ok(data);
	}

	private User newUser(String phone, ScAccount a, String name, String trueName) {
		User u = new User();
		u.userId = "u" + (nextUserNo++);
		u.phoneNo = phone;
		u.schoolId = a.schoolId;
		u.scUserName = a.userName;
		u.name = empty(name) ? a.name : name;
		u.trueName = trueName;
		u.imPwd = Crypto.randomKey(12);
		users.put(u.userId, u);
		if (onNewAccount != null) {
			onNewAccount.accept(u.userId, u.imPwd);
		}
		return u;
	}

	// ---------------------------------------------------------------- registration

	/** anonymous/user/getOrgTree: data{sheng, shi, qu, xuexiao}; the schools are the last level. */
	synchronized Map<String, Object> orgTree() {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		String[] keys = { "sheng", "shi", "qu" };
		for (int level = 1; level <= 3; level++) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (JsonElement e : orgTree.getAsJsonArray(keys[level - 1])) {
				JsonObject o = e.getAsJsonObject();
				list.add(area(str(o, "areaId"), str(o, "areaName"), str(o, "pId"), level));
			}
			data.put(keys[level - 1], list);
		}
		List<Map<String, Object>> xuexiao = new ArrayList<Map<String, Object>>();
		for (School s : schools.values()) {
			xuexiao.add(area(s.id, s.name, s.districtId, 4));
		}
		data.put("xuexiao", xuexiao);
		return ok(data);
	}

	private static Map<String, Object> area(String id, String name, String pId, int level) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("areaId", id);
		m.put("areaName", name);
		m.put("pId", pId);
		m.put("level", level);
		return m;
	}

	/** anonymous/user/vldSclAccNo: checks the school account and texts a code to phoneNo. */
	synchronized Map<String, Object> validateSchoolAccount(Req r) {
		String schoolId = r.text("schoolId");
		String phone = r.text("phoneNo");
		if (!schools.containsKey(schoolId)) {
			return fail("BXC_SCHOOL_NOT_EXIST", "Unknown school.");
		}
		ScAccount a = account(schoolId, r.text("userName"));
		if (a == null) {
			return fail("BXC_SCACCOUNT_NOT_EXIST", "This school account does not exist.");
		}
		if (!a.password.equals(r.param("scUserPwd"))) {
			return fail("BXC_SCACCOUNT_PWD_ERROR", "Wrong school account password.");
		}
		a.recheck = false;
		if (!validPhone(phone)) {
			return fail("BXC_PHONE_FORMAT", "The phone number is not valid.");
		}
		for (User u : usersBoundTo(a)) {
			if (phone.equals(u.phoneNo)) {
				return fail("BXC_ACCOUNT_BOUND", "This school account is already registered with this phone number. Please log in.");
			}
		}
		Pending p = new Pending();
		p.phone = phone;
		p.schoolId = schoolId;
		p.userName = a.userName;
		p.code = Crypto.randomDigits(6);
		p.time = System.currentTimeMillis();
		registrations.put(phone, p);
		sendSms(phone, smsText("Your registration verification code is", p.code), p.code);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("role", a.role);
		data.put("name", a.name);
		data.put("userName", a.userName);
		return ok(data);
	}

	/** anonymous/user/createUser: phoneNo, name, trueName (parents), vldCode sent by vldSclAccNo. */
	synchronized Map<String, Object> createUser(Req r) {
		String phone = r.text("phoneNo");
		Pending p = registrations.get(phone);
		if (p == null || !fresh(p.time)) {
			return fail("BXC_VLDCODE_EXPIRE", "The verification code has expired. Please get a new one.");
		}
		if (!p.code.equals(r.text("vldCode"))) {
			return fail("BXC_VLDCODE_ERROR", "Wrong verification code.");
		}
		ScAccount a = account(p.schoolId, p.userName);
		String trueName = r.text("trueName");
		if (a.role == 3 && empty(trueName)) {
			return fail("BXC_TRUENAME_EMPTY", "Please enter your real name.");
		}
		registrations.remove(phone);
		User u = newUser(phone, a, r.text("name"), empty(trueName) ? null : trueName);
		return ok(summary(u));
	}

	/** anonymous/user/getScUserByName: name, schoolId, role (1 student, 3 parent) → [{userName, mobilephone}]. */
	synchronized Map<String, Object> scUsersByName(Req r) {
		String name = r.text("name");
		String schoolId = r.text("schoolId");
		String role = r.text("role");
		if (empty(name)) {
			return fail("BXC_NAME_EMPTY", "Please enter a name.");
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (ScAccount a : accounts) {
			if (!a.schoolId.equals(schoolId) || !String.valueOf(a.role).equals(role)) {
				continue;
			}
			ScAccount child = a.child == null ? null : account(a.schoolId, a.child);
			if (a.name.equals(name) || (child != null && child.name.equals(name))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("userName", a.userName);
				m.put("name", a.name);
				m.put("mobilephone", masked(a.phone));
				out.add(m);
			}
		}
		return ok(out);
	}

	/** anonymous/user/getScUserPassword: username, schoolId, phoneNo; texts the school password. */
	synchronized Map<String, Object> scUserPassword(Req r) {
		ScAccount a = account(r.text("schoolId"), r.text("username"));
		if (a == null) {
			return fail("BXC_SCACCOUNT_NOT_EXIST", "This school account does not exist.");
		}
		String phone = r.text("phoneNo");
		if (!phone.equals(a.phone)) {
			return fail("BXC_PHONE_NOT_MATCH", "This phone number is not the one the school has for this account.");
		}
		sendSms(phone, smsText("The password of school account " + a.userName + " is", a.password), a.password);
		return ok(null);
	}

	// ---------------------------------------------------------------- app password recovery

	/** anonymous/user/generatePicVldCode: data{picKey, picVal (base64 PNG)}. */
	synchronized Map<String, Object> pictureCode() {
		String code = Crypto.randomDigits(4);
		String key = Crypto.randomKey(24);
		captchas.put(key, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("picKey", key);
		data.put("picVal", Captcha.pngBase64(code));
		return ok(data);
	}

	/** anonymous/user/generateFindPwdSMSVldCode: name, schoolId, phoneNo, picVldCode, picKey. */
	synchronized Map<String, Object> findPwdCode(Req r) {
		String picKey = r.text("picKey");
		String[] captcha = captchas.get(picKey);
		if (captcha == null || !fresh(Long.parseLong(captcha[1]))) {
			return fail("BXC_FINDPWD_EXPIRE", "The picture code has expired.");
		}
		if (!captcha[0].equalsIgnoreCase(r.text("picVldCode"))) {
			captchas.remove(picKey); // one guess per picture
			return fail("BXC_PICVLDCODE_ERROR", "Wrong picture code.");
		}
		String phone = r.text("phoneNo");
		String name = r.text("name");
		String schoolId = r.text("schoolId");
		Pending p = new Pending();
		for (User u : usersByPhone(phone)) {
			ScAccount a = accountOf(u);
			if (u.schoolId.equals(schoolId) && (name.equals(u.name) || name.equals(u.trueName) || name.equals(a.name))) {
				p.userIds.add(u.userId);
			}
		}
		if (p.userIds.isEmpty()) {
			return fail("BXC_FINDPWD_NOUSER", "No account of this school has this name and phone number.");
		}
		p.phone = phone;
		p.schoolId = schoolId;
		p.code = Crypto.randomDigits(6);
		p.time = System.currentTimeMillis();
		findPwd.put(picKey, p);
		sendSms(phone, smsText("Your password reset code is", p.code), p.code);
		return ok(null);
	}

	/** anonymous/user/againGetFindPwdSMSVldCode: picKey of the earlier request; sends a new code. */
	synchronized Map<String, Object> findPwdCodeAgain(Req r) {
		Pending p = findPwd.get(r.text("picKey"));
		if (p == null || !fresh(p.time)) {
			return fail("BXC_FINDPWD_EXPIRE", "The verification code has expired. Please start again.");
		}
		p.code = Crypto.randomDigits(6);
		p.time = System.currentTimeMillis();
		sendSms(p.phone, smsText("Your password reset code is", p.code), p.code);
		return ok(null);
	}

	/** anonymous/user/getUserPassword: phoneNo, vldCode; sets a new password and texts it. */
	synchronized Map<String, Object> resetPassword(Req r) {
		String phone = r.text("phoneNo");
		String code = r.text("vldCode");
		String key = null;
		boolean anyForPhone = false;
		for (Map.Entry<String, Pending> e : findPwd.entrySet()) {
			if (e.getValue().phone.equals(phone) && fresh(e.getValue().time)) {
				anyForPhone = true;
				if (e.getValue().code.equals(code)) {
					key = e.getKey();
				}
			}
		}
		if (key == null) {
			return anyForPhone ? fail("BXC_VLDCODE_ERROR", "Wrong verification code.")
					: fail("BXC_FINDPWD_EXPIRE", "The verification code has expired. Please start again.");
		}
		Pending p = findPwd.remove(key);
		String newPwd = Crypto.randomDigits(6);
		for (String userId : p.userIds) {
			accountOf(users.get(userId)).password = newPwd;
		}
		sendSms(phone, smsText("Your new password is", newPwd), newPwd);
		return ok(null);
	}

	// ---------------------------------------------------------------- signed-in jobs

	/** url_adapter mobile/api/ui/updatePwd: oldPwd, newPwd = hex(AES(pwd, stPrivatekey)). */
	synchronized Map<String, Object> updatePassword(Session s, Req r) {
		String oldPwd = Crypto.decryptHex(r.text("oldPwd"), s.stPrivatekey);
		String newPwd = Crypto.decryptHex(r.text("newPwd"), s.stPrivatekey);
		if (oldPwd == null || newPwd == null) {
			return fail(903, "BXC_DECODE_ERROR", "The passwords could not be decoded.");
		}
		ScAccount a = accountOf(s.user);
		if (!a.password.equals(oldPwd)) {
			return fail("BXC_OLDPWD_ERROR", "The old password is wrong.");
		}
		if (!newPwd.matches("^\\S{6,20}$")) {
			return fail("BXC_PWD_FORMAT", "The new password must have 6 to 20 characters and no spaces.");
		}
		a.password = newPwd;
		return ok(null);
	}

	/** mobile/user/modifyRegisterPhone_validate: new phoneNo, userName + scUserPwd; data = token. */
	synchronized Map<String, Object> phoneChangeStart(Session s, Req r) {
		String phone = r.text("phoneNo");
		if (!validPhone(phone)) {
			return fail("BXC_PHONE_FORMAT", "The phone number is not valid.");
		}
		ScAccount a = account(s.user.schoolId, r.text("userName"));
		if (a == null) {
			return fail("BXC_SCACCOUNT_NOT_EXIST", "This school account does not exist.");
		}
		if (!a.password.equals(r.param("scUserPwd"))) {
			return fail("BXC_SCACCOUNT_PWD_ERROR", "Wrong school account password.");
		}
		if (a != accountOf(s.user)) {
			return fail("BXC_SCACCOUNT_NOT_YOURS", "This school account is not the one you are logged in with.");
		}
		if (phone.equals(s.user.phoneNo)) {
			return fail("BXC_PHONE_SAME", "This is already your login phone number.");
		}
		Pending p = new Pending();
		p.token = Crypto.randomKey(32);
		p.phone = phone;
		p.userIds.add(s.user.userId);
		p.code = Crypto.randomDigits(6);
		p.time = System.currentTimeMillis();
		phoneChanges.put(p.token, p);
		sendSms(phone, smsText("Your verification code for changing the login phone is", p.code), p.code);
		return ok(p.token);
	}

	/** mobile/user/modifyRegisterPhone: authToken, vldCode. */
	synchronized Map<String, Object> phoneChangeFinish(Req r) {
		Pending p = phoneChanges.get(r.text("authToken"));
		if (p == null || !fresh(p.time)) {
			return fail("BXC_VLDCODE_EXPIRE", "The verification code has expired. Please get a new one.");
		}
		if (!p.code.equals(r.text("vldCode"))) {
			return fail("BXC_VLDCODE_ERROR", "Wrong verification code.");
		}
		phoneChanges.remove(p.token);
		users.get(p.userIds.get(0)).phoneNo = p.phone;
		return ok(null);
	}

	/** mobile/user/modifyUserInfo: trueName?, name?, avatarUrl? */
	synchronized Map<String, Object> modifyUserInfo(Session s, Req r) {
		if (!empty(r.text("name"))) {
			s.user.name = r.text("name");
		}
		if (!empty(r.text("trueName"))) {
			s.user.trueName = r.text("trueName");
		}
		if (!empty(r.text("avatarUrl"))) {
			s.user.avatarUrl = r.text("avatarUrl");
		}
		return ok(summary(s.user));
	}

	/** mobile/user/uploadAvatr: avatarUrl. */
	synchronized Map<String, Object> setAvatar(Session s, Req r) {
		String url = r.text("avatarUrl");
		if (empty(url)) {
			return fail("BXC_AVATAR_EMPTY", "No avatar url.");
		}
		s.user.avatarUrl = url;
		return ok(null);
	}

	/** mobile/user/setCover: coverUrl (the home banner; login answers it as data.coverUrl). */
	synchronized Map<String, Object> setCover(Session s, Req r) {
		String url = r.text("coverUrl");
		if (empty(url)) {
			return fail("BXC_COVER_EMPTY", "No cover url.");
		}
		s.user.coverUrl = url;
		return ok(null);
	}

	/** url_adapter resources/img/schoolbanner.png and bxn-static-resource/custom-res/schoolbanner.png. */
	synchronized StoredFile banner() {
		StoredFile f = new StoredFile();
		f.name = "schoolbanner.png";
		f.contentType = "image/png";
		f.bytes = Captcha.bannerPng(schools.keySet().iterator().next());
		return f;
	}

	/** mobile/user/queryConflict: devicesId; data = who signed in elsewhere, if anyone did later. */
	synchronized Map<String, Object> queryConflict(Session s, Req r) {
		String device = empty(r.text("devicesId")) ? s.devicesId : r.text("devicesId");
		Session later = null;
		for (Session other : sessions) {
			if (other.user == s.user && other.created >= s.created && other != s
					&& !String.valueOf(other.devicesId).equals(device)) {
				later = other;
			}
		}
		if (later == null) {
			return ok(null);
		}
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(later.created));
		String where = empty(later.devicesName) ? "another device" : later.devicesName;
		return ok("Your account was logged in on " + where + " at " + when + ".");
	}

	/** mobile/user/logout: devicesName, devicesId; ends the caller's session. */
	synchronized Map<String, Object> logout(Session s) {
		if (s != null) {
			sessions.remove(s);
			sessionsByPublicKey.remove(s.publicKey);
			sessionsByUserIdHeader.remove(s.encUserId);
			sessionsByBt.remove(s.bt);
		}
		return ok(null);
	}

	/** url_adapter company.json: {serviceTel, assisstant} (not wrapped). */
	synchronized Map<String, Object> company(Session s) {
		School school = s != null ? schools.get(s.user.schoolId) : schools.values().iterator().next();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("serviceTel", school.serviceTel);
		m.put("assisstant", school.assistant);
		return m;
	}

	/** url_adapter scanCode.json: [{title, url}] (not wrapped): the caller's scan-login code and the app download. */
	synchronized List<Map<String, Object>> scanCodes(Session s) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (s != null) {
			ScAccount a = accountOf(s.user);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("title", "Log in as " + s.user.name);
			m.put("url", "http://user.schoolapp.example:18080/ibc-user/anonymous/user/scan/login?code=" + scanCode(a));
			out.add(m);
		}
		JsonObject latest = latestVersion("1");
		if (latest != null) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("title", "Download the app");
			m.put("url", str(latest, "downUrl"));
			out.add(m);
		}
		return out;
	}

	// ---------------------------------------------------------------- support

	private JsonObject latestVersion(String clientOs) {
		JsonObject best = null;
		for (JsonElement e : versions) {
			JsonObject o = e.getAsJsonObject();
			if (clientOs.equals(str(o, "clientOs"))
					&& (best == null || o.get("buildNo").getAsInt() > best.get("buildNo").getAsInt())) {
				best = o;
			}
		}
		return best;
	}

	/**
	 * anonymous/support/getLatestVersion: clientOs, buildNo → data{buildNo, showMsg, downUrl, clientVersion, isMust}.
	 * isMust is 1 when the entry says so or the caller's buildNo is below the entry's mustBelow.
	 */
	synchronized Map<String, Object> latestVersion(Req r) {
		JsonObject v = latestVersion(r.text("clientOs"));
		if (v == null) {
			return ok(new LinkedHashMap<String, Object>());
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("buildNo", v.get("buildNo").getAsInt());
		data.put("clientVersion", str(v, "clientVersion"));
		data.put("showMsg", str(v, "showMsg"));
		data.put("downUrl", str(v, "downUrl"));
		// a build may be forced on the callers older than its mustBelow (buildNo of the request)
		boolean mustBelow = v.has("mustBelow") && !empty(r.text("buildNo"))
				&& Integer.parseInt(r.text("buildNo")) < v.get("mustBelow").getAsInt();
		data.put("isMust", mustBelow ? 1 : v.get("isMust").getAsInt());
		return ok(data);
	}

	/** anonymous/support/suggest: userId, suggest, appId. */
	synchronized Map<String, Object> suggest(Req r) {
		if (empty(r.text("suggest"))) {
			return fail("BXC_SUGGEST_EMPTY", "Please write your feedback.");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", "s" + (nextId++));
		m.put("userId", r.text("userId"));
		m.put("suggest", r.text("suggest"));
		m.put("appId", r.text("appId"));
		m.put("crtTime", System.currentTimeMillis());
		suggestions.add(m);
		return ok(m);
	}

	/** anonymous/support/uploadErrlog: url, userId, devicesId. */
	synchronized Map<String, Object> errorLog(Req r) {
		if (empty(r.text("url"))) {
			return fail("BXC_URL_EMPTY", "No log url.");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", "e" + (nextId++));
		m.put("url", r.text("url"));
		m.put("userId", r.text("userId"));
		m.put("devicesId", r.text("devicesId"));
		errorLogs.add(m);
		return ok(m);
	}

	/** mobile/support/getSystemMsg: schoolId → [{id, msg, schoolId, crtTime, flag}]. */
	synchronized Map<String, Object> systemMessages(Req r) {
		String schoolId = r.text("schoolId");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (JsonElement e : systemMessages) {
			JsonObject o = e.getAsJsonObject();
			if (schoolId.equals(str(o, "schoolId"))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", str(o, "id"));
				m.put("msg", str(o, "msg"));
				m.put("schoolId", schoolId);
				m.put("crtTime", o.get("crtTime").getAsLong());
				m.put("flag", o.get("flag").getAsLong());
				out.add(m);
			}
		}
		return ok(out);
	}

	// ---------------------------------------------------------------- files

	/** fileServerAddr: multipart with text part module and file part file → data[{url, ...}]. */
	synchronized Map<String, Object> upload(Req r) throws IOException {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Req.FilePart part : r.files) {
			if (!"file".equals(part.field)) {
				continue;
			}
			StoredFile f = new StoredFile();
			f.id = "f" + (nextId++);
			f.name = empty(part.fileName) ? f.id : part.fileName.replaceAll("[/\\\\]", "_");
			f.contentType = empty(part.contentType) ? "application/octet-stream" : part.contentType;
			f.module = r.text("module");
			f.bytes = part.bytes;
			f.url = fileBaseUrl() + f.id + "/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20");
			files.put(f.id, f);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", f.id);
			m.put("url", f.url);
			m.put("name", f.name);
			m.put("size", f.bytes.length);
			m.put("module", f.module);
			out.add(m);
		}
		if (out.isEmpty()) {
			return fail("BXC_FILE_EMPTY", "No file part in the upload.");
		}
		return ok(out);
	}

	/** A stored file by the id in its url (/fs/file/{id}/{name}), or null. */
	synchronized StoredFile file(String id) {
		return files.get(id);
	}

	// ---------------------------------------------------------------- the stand-in's own, for tests

	/** GET /stub/outbox?phoneNo=: the last text "sent" to that number, or null. */
	synchronized Map<String, Object> lastSms(String phone) {
		List<Sms> list = outbox.get(phone);
		if (list == null || list.isEmpty()) {
			return null;
		}
		Sms m = list.get(list.size() - 1);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("phoneNo", m.phoneNo);
		out.put("code", m.code);
		out.put("text", m.text);
		out.put("time", m.time);
		out.put("count", list.size());
		return out;
	}

	/**
	 * GET /stub/recheck?userId=: the school marks the user's school account for re-check; the user
	 * gets $ACCSTAUTS$ {accNo} (cleared when vldSclAccNo confirms the account's password). Null for
	 * an unknown user.
	 */
	synchronized Map<String, Object> recheck(String userId) {
		User u = users.get(userId);
		if (u == null) {
			return null;
		}
		ScAccount a = accountOf(u);
		a.recheck = true;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("accNo", a.userName);
		XmppServer.push(java.util.Collections.singletonList(u.userId), "$ACCSTAUTS$", data, null);
		return data;
	}

	/** GET /stub/captcha?picKey=: the digits drawn in that picture code, or null. */
	synchronized Map<String, Object> captcha(String picKey) {
		String[] c = captchas.get(picKey);
		if (c == null) {
			return null;
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("picKey", picKey);
		out.put("code", c[0]);
		return out;
	}
}
