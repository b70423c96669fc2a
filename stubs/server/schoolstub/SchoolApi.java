/*
 * Stand-in for the app's backend, used by the tests (not part of the app): the school's own
 * server (url_adapter: contacts, timetable, notices, ZTC, mail, attachments, office SMS), the
 * microsite server (ms host, /bxc-subscribe) and the web module pages (url_bxq + tradeInterface).
 * The school's people are the school accounts of stubs/server/school.json; departments, classes,
 * timetable, notices and microsites are seeded below from those accounts. What the app sends is
 * stored here: mail goes into the receivers' boxes, a ZTC question reaches the teacher it names,
 * sent SMS grow the history and use up the quota, a released in-app message is pushed ($GROUPIM$).
 */
package schoolstub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class SchoolApi implements StubServer.Area {

	private static final String API = "/mobile/api";
	private static final String SMS = "/bxn-office/mobile/api/sms";
	private static final String MS = "/bxc-subscribe/mobile/microsite";
	private static final String USER = "/ibc-user/mobile/user";
	private static final int NOTICE_PAGE = 20;
	private static final int MAIL_PAGE = 20;
	private static final int ZTC_PAGE = 20;
	private static final int SMS_PAGE = 100;

	/** A person of the school: one school account. */
	static final class Person {
		String scUserId, name, phone, child, userId;
		int role;
	}

	static final class Org {
		String id, name;
		int order;
		Map<String, String> jobs = new LinkedHashMap<String, String>(); // scUserId -> job
	}

	static final class Clazz {
		String id, name;
		List<String> students = new ArrayList<String>();
	}

	static final class Notice {
		long id, date;
		String title, unit, people, importance, content;
		List<String[]> files = new ArrayList<String[]>(); // {fileName, fileNo}
		Set<String> readBy = new HashSet<String>();
	}

	static final class SmsItem {
		int id;
		String senderId, receiverId, receiverName, receiverPhone, content;
		long sendDate;
	}

	static final class Ztc {
		int id;
		String subject, question, answer = "", publisher, replier = "", label, sendToSn;
		boolean sendToFlag, state;
		long publishDate, replyDate;
	}

	static final class MailItem {
		int id;
		String owner, box, title, content, senderId, toIds, toNames;
		long sendTime;
		boolean readed;
		List<Map<String, Object>> attachs = new ArrayList<Map<String, Object>>();
	}

	static final class Site {
		String id, title;
		Set<String> followers = new HashSet<String>();
	}

	/** A refusal of the office server: HTTP 400 with the message. */
	private static Object refused(String message) {
		return new StubServer.Status(400, SchoolState.fail(400, "REFUSED", message));
	}

	private static final String[] BOXES = { "inbox", "sendbox", "draft", "trash" };

	private final Map<String, Person> people = new LinkedHashMap<String, Person>();
	private final List<Org> orgs = new ArrayList<Org>();
	private final List<Clazz> classes = new ArrayList<Clazz>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<String, byte[]> noticeFiles = new HashMap<String, byte[]>();
	private final Set<String> hiddenTeachers = new HashSet<String>();
	private final List<SmsItem> smsSent = new ArrayList<SmsItem>();
	private final List<Ztc> ztcs = new ArrayList<Ztc>();
	private final List<MailItem> mails = new ArrayList<MailItem>();
	private final List<Site> sites = new ArrayList<Site>();
	private int nextId = 1;
	private final String schoolId;
	/** The school's semester blocks of the seed: {id, name, type, weeks, fromWeek (first week's offset from this one)}. */
	private final JsonArray semesters;

	SchoolApi(String seedPath) throws IOException {
		Reader in = new InputStreamReader(new java.io.FileInputStream(seedPath), StandardCharsets.UTF_8);
		JsonObject root;
		try {
			root = JsonParser.parseReader(in).getAsJsonObject();
		} finally {
			in.close();
		}
		schoolId = root.getAsJsonArray("schools").get(0).getAsJsonObject().get("id").getAsString();
		semesters = root.getAsJsonArray("schools").get(0).getAsJsonObject().getAsJsonArray("semesters");
		for (JsonElement e : root.getAsJsonArray("schoolAccounts")) {
			JsonObject o = e.getAsJsonObject();
			if (!schoolId.equals(o.get("schoolId").getAsString())) {
				continue;
			}
			Person p = new Person();
			p.scUserId = o.get("userName").getAsString();
			p.name = o.get("name").getAsString();
			p.phone = o.has("phone") ? o.get("phone").getAsString() : null;
			p.child = o.has("child") ? o.get("child").getAsString() : null;
			p.role = o.get("role").getAsInt();
			people.put(p.scUserId, p);
		}
		for (JsonElement e : root.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			Person p = people.get(o.get("scUserName").getAsString());
			if (p != null) {
				p.userId = o.get("userId").getAsString();
			}
		}
		seed();
	}

	/** Departments, classes, notices and microsites of the school, from its accounts. */
	private void seed() {
		List<Person> teachers = byRole(2);
		String[][] depts = { { "d1", "Chinese" }, { "d2", "Mathematics" }, { "d3", "Office" } };
		for (int i = 0; i < depts.length; i++) {
			Org o = new Org();
			o.id = depts[i][0];
			o.name = depts[i][1];
			o.order = i + 1;
			orgs.add(o);
		}
		// every teacher works in the department of its turn; the first also heads the office
		for (int i = 0; i < teachers.size(); i++) {
			orgs.get(i % 2).jobs.put(teachers.get(i).scUserId, i < 2 ? "head" : "teacher");
		}
		if (!teachers.isEmpty()) {
			orgs.get(2).jobs.put(teachers.get(0).scUserId, "principal");
		}
		List<Person> students = byRole(1);
		for (int i = 0; i < students.size(); i++) {
			if (i % 2 == 0) {
				Clazz c = new Clazz();
				c.id = "c" + (i / 2 + 1);
				c.name = "Grade 1 Class " + (i / 2 + 1);
				classes.add(c);
			}
			classes.get(classes.size() - 1).students.add(students.get(i).scUserId);
		}
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 25; i++) {
			Notice n = new Notice();
			n.id = nextId++;
			n.date = now - (26 - i) * 3600000L;
			n.title = "School notice " + i;
			n.unit = "Office";
			n.people = teachers.isEmpty() ? "" : teachers.get(0).name;
			n.importance = i % 5 == 0 ? "1" : "0";
			n.content = "Text of school notice " + i + ".";
			if (i == 25) {
				n.files.add(new String[] { "timetable.txt", "nf" + n.id });
				noticeFiles.put("nf" + n.id, "Timetable of the winter term.\n".getBytes(StandardCharsets.UTF_8));
			}
			notices.add(n);
		}
		String[] titles = { "School news", "Library", "Sports club" };
		for (int i = 0; i < titles.length; i++) {
			Site s = new Site();
			s.id = "s" + (i + 1);
			s.title = titles[i];
			if (i == 0) {
				for (Person p : people.values()) {
					s.followers.add(p.scUserId);
				}
			}
			sites.add(s);
		}
	}

	private List<Person> byRole(int role) {
		List<Person> out = new ArrayList<Person>();
		for (Person p : people.values()) {
			if (p.role == role) {
				out.add(p);
			}
		}
		return out;
	}

	@Override
	public Object route(Req r, SchoolState s) throws IOException {
		String p = r.path;
		if (p.startsWith("/bxq/") && p.endsWith("/upload")) {
			return moduleUpload(r);
		}
		if (p.startsWith("/bxq/")) {
			return modulePage(r);
		}
		if (p.startsWith("/bxc-subscribe/site/")) {
			String[] page = p.substring("/bxc-subscribe/site/".length()).split("/");
			return sitePage(page[0], page.length > 1 ? page[1] : "");
		}
		if (p.startsWith(API + "/notice/attachment/")) {
			return noticeFile(p.substring((API + "/notice/attachment/").length()));
		}
		boolean known = p.startsWith(API + "/") || p.startsWith(SMS + "/") || p.startsWith(MS + "/")
				|| p.equals(USER + "/getUserByScUserIdList1") || p.equals(USER + "/getUserByScUserIdList");
		if (!known) {
			return null;
		}
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return SchoolState.noSession();
		}
		Person me = people.get(session.user.scUserName);
		if (me == null) {
			return SchoolState.fail("BXC_NO_SCHOOL_USER", "This account is not one of the school's.");
		}
		synchronized (this) {
			return route(r, s, p, me);
		}
	}

	private Object route(Req r, SchoolState s, String p, Person me) throws IOException {
		if (p.equals(USER + "/getUserByScUserIdList1") || p.equals(USER + "/getUserByScUserIdList")) {
			return usersByScUserIds(r);
		}
		if (p.startsWith(API + "/contacts/clazz/")) {
			Clazz c = clazz(p.substring((API + "/contacts/clazz/").length()));
			return c == null ? SchoolState.fail("BXC_NO_CLASS", "No such class.") : SchoolState.ok(clazzJson(c, true));
		}
		if (p.startsWith(MS + "/") && (p.endsWith("/subscribe") || p.endsWith("/unsubscribe"))) {
			String id = p.substring(MS.length() + 1, p.lastIndexOf('/'));
			return follow(me, id, p.endsWith("/subscribe"));
		}
		switch (p) {
		case API + "/contacts/user":
			return SchoolState.ok(me.role == 2 ? teacherContacts() : parentContacts(me));
		case API + "/cs/user/csview":
			return SchoolState.ok(timetable(me));
		case API + "/notice/fresh":
			return SchoolState.ok(noticePage(me, Long.MAX_VALUE));
		case API + "/notice/history":
			return SchoolState.ok(noticePage(me, Long.parseLong(r.text("lastId"))));
		case API + "/notice/read":
			for (Notice n : notices) {
				if (String.valueOf(n.id).equals(r.text("id"))) {
					n.readBy.add(me.scUserId);
					return SchoolState.ok(null);
				}
			}
			return SchoolState.fail("BXC_NO_NOTICE", "No such notice.");
		case API + "/notice/read/all":
			for (Notice n : notices) {
				n.readBy.add(me.scUserId);
			}
			return SchoolState.ok(null);
		case SMS + "/getConfig":
			return smsConfig(me);
		case SMS + "/send":
			return sendSms(me, r);
		case SMS + "/getHistory":
			return smsHistory(me, r);
		case API + "/ztc/parent/senderlist":
			return SchoolState.ok(ztcLabels());
		case API + "/ztc/parent/postztc":
		case API + "/ztc/parent/alterztc":
			return postZtc(me, r, p.endsWith("alterztc"));
		case API + "/ztc/parent/deleteztc":
			return deleteZtc(me, r);
		case API + "/ztc/teacher/replyztc":
			return replyZtc(me, r);
		case API + "/ztc/parent/details/":
		case API + "/ztc/parent/details":
		case API + "/ztc/teacher/detail/all":
		case API + "/ztc/publicztcs":
			return SchoolState.ok(ztcPage(me, p, page(r)));
		case API + "/systeminfo/release":
			return releaseMessage(s, me, r);
		case API + "/mail/mailBoxes":
			return SchoolState.ok(mailBoxes(me));
		case API + "/mail/latestMails":
			return SchoolState.ok(mailPage(me, r.text("boxId"), Integer.MAX_VALUE));
		case API + "/mail/historicMails":
			return SchoolState.ok(mailPage(me, r.text("boxId"), Integer.parseInt(r.text("from"))));
		case API + "/mail/setReadedStatus":
			for (MailItem m : myMails(me, r.text("mailIds"))) {
				m.readed = "true".equals(r.text("readed")) || "1".equals(r.text("readed"));
			}
			return SchoolState.ok(null);
		case API + "/mail/removeMails":
			for (MailItem m : myMails(me, r.text("mailIds"))) {
				m.box = "trash";
			}
			return SchoolState.ok(null);
		case API + "/mail/deleteMails":
			mails.removeAll(myMails(me, r.text("mailIds")));
			return SchoolState.ok(null);
		case API + "/attach/upload":
			return attachUpload(s, r);
		case API + "/mail/sendMail":
		case API + "/mail/saveDraft":
			return sendMail(me, r, p.endsWith("saveDraft"));
		case MS + "/subscribed/list":
		case MS + "/list":
			return SchoolState.ok(siteList(me, p.endsWith("subscribed/list"), r.text("title"), page(r)));
		default:
			return null;
		}
	}

	private static int page(Req r) {
		String v = r.param("pageNum") != null ? r.param("pageNum") : r.param("page");
		return v == null || v.isEmpty() ? 1 : Integer.parseInt(v);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---------------------------------------------------------------- contacts

	private Map<String, Object> contact(Person p, int type) {
		Map<String, Object> m = map("scUserId", p.scUserId, "fullname", p.name, "truenamep", p.name.toLowerCase(),
				"mobilephone", p.phone, "email", p.scUserId.toLowerCase() + "@school.example", "type", type);
		if (type == 3 && p.child != null) {
			m.put("refKidId", p.child);
		}
		return m;
	}

	private Clazz clazz(String id) {
		for (Clazz c : classes) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** A class with its students and their parents (type 1 and 3). */
	private Map<String, Object> clazzJson(Clazz c, boolean withContacts) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String st : c.students) {
			list.add(contact(people.get(st), 1));
			for (Person parent : byRole(3)) {
				if (st.equals(parent.child)) {
					list.add(contact(parent, 3));
				}
			}
		}
		Map<String, Object> m = map("blockId", c.id, "name", c.name);
		if (withContacts) {
			m.put("contacts", list);
		}
		return m;
	}

	private Map<String, Object> teacherContacts() {
		List<Map<String, Object>> o = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rel = new ArrayList<Map<String, Object>>();
		for (Org org : orgs) {
			o.add(map("orgId", org.id, "name", org.name, "orderCode", String.valueOf(org.order)));
			for (Map.Entry<String, String> e : org.jobs.entrySet()) {
				rel.add(map("orgId", org.id, "scUserId", e.getKey(), "job", e.getValue()));
			}
		}
		List<Map<String, Object>> cs = new ArrayList<Map<String, Object>>();
		for (Person t : byRole(2)) {
			cs.add(contact(t, 2));
		}
		List<Map<String, Object>> clazz = new ArrayList<Map<String, Object>>();
		for (Clazz c : classes) {
			clazz.add(clazzJson(c, true));
		}
		return map("teacher", map("orgs", o, "contacts", cs, "contacts_rel_orgs", rel), "clazz", clazz);
	}

	/** A parent or student sees the public phone book, the own class and the teachers. */
	private Map<String, Object> parentContacts(Person me) {
		String kid = me.role == 3 ? me.child : me.scUserId;
		List<Map<String, Object>> phoneBook = new ArrayList<Map<String, Object>>();
		phoneBook.add(map("id", "pb1", "name", "School office", "phone", "010-00000001,010-0001", "namep", "school office"));
		phoneBook.add(map("id", "pb2", "name", "Guard room", "phone", "010-00000002", "namep", "guard room"));
		List<Map<String, Object>> clazz = new ArrayList<Map<String, Object>>();
		for (Clazz c : classes) {
			if (c.students.contains(kid)) {
				clazz.add(clazzJson(c, true));
			}
		}
		List<Map<String, Object>> teachers = new ArrayList<Map<String, Object>>();
		for (Person t : byRole(2)) {
			teachers.add(contact(t, 2));
		}
		return map("public", map("blockId", "public", "name", "Public phone book", "data", phoneBook), "clazz", clazz,
				"teacher", map("blockId", "teachers", "name", "Teachers", "contacts", teachers));
	}

	/**
	 * The school's groups for choosing class space members, by space role: "1" the departments
	 * and their teachers, "4" the classes and their students, "3" the classes and their students'
	 * parents; each {id, name, people: scUserIds}. None for another school.
	 */
	synchronized List<Map<String, Object>> groups(String school, String role) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Org o : schoolId.equals(school) && "1".equals(role) ? orgs : new ArrayList<Org>()) {
			out.add(map("id", o.id, "name", o.name, "people", new ArrayList<String>(o.jobs.keySet())));
		}
		for (Clazz c : schoolId.equals(school) && role.matches("[34]") ? classes : new ArrayList<Clazz>()) {
			List<String> members = new ArrayList<String>();
			for (String st : c.students) {
				if ("4".equals(role)) {
					members.add(st);
					continue;
				}
				for (Person p : byRole(3)) {
					if (st.equals(p.child)) {
						members.add(p.scUserId);
					}
				}
			}
			out.add(map("id", "4".equals(role) ? c.id : c.id + "-parents", "name", c.name, "people", members));
		}
		return out;
	}

	/** scUserId=id@schoolId (repeated) → the app users bound to those school accounts. */
	private Object usersByScUserIds(Req r) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		List<String> ids = r.params("scUserId");
		for (String id : ids) {
			Person p = people.get(id.split("@")[0]);
			if (p != null && p.userId != null) {
				out.add(map("scUserId", p.scUserId + "@" + schoolId, "userId", p.userId, "avatarUrl", null,
						"name", p.name, "role", p.role, "phoneNo", p.phone));
			}
		}
		return SchoolState.ok(out);
	}

	// ---------------------------------------------------------------- timetable

	private static final String[] COURSES = { "Chinese", "Mathematics", "English", "Music", "Sports", "Art" };

	/** The seed's semester blocks. */
	private List<Map<String, Object>> timetable(Person me) {
		List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
		for (int b = 0; b < semesters.size(); b++) {
			blocks.add(map("block", block(me, semesters.get(b).getAsJsonObject(), b)));
		}
		return blocks;
	}

	/** One semester block: its weeks from the week fromWeek weeks from this one, 5 days, 4+3 lessons. */
	private Map<String, Object> block(Person me, JsonObject sem, int b) {
		String kid = me.role == 3 ? me.child : me.scUserId;
		List<Person> teachers = byRole(2);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		cal.add(Calendar.DAY_OF_MONTH, 7 * sem.get("fromWeek").getAsInt());
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		List<Map<String, Object>> metas = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> weeks = new ArrayList<Map<String, Object>>();
		String[][] times = { { "08:00", "08:45" }, { "09:00", "09:45" }, { "10:00", "10:45" }, { "11:00", "11:45" },
				{ "14:00", "14:45" }, { "15:00", "15:45" }, { "16:00", "16:45" } };
		for (int w = 1; w <= sem.get("weeks").getAsInt(); w++) {
			metas.add(map("weekseq", w, "startdate", f.format(cal.getTime())));
			cal.add(Calendar.DAY_OF_MONTH, 7);
			List<Map<String, Object>> time = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < times.length; i++) {
				time.add(map("seq", i + 1, "start", times[i][0], "end", times[i][1]));
			}
			List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
			for (int day = 1; day <= 5; day++) {
				for (int lesson = 1; lesson <= times.length; lesson++) {
					List<Map<String, Object>> in = new ArrayList<Map<String, Object>>();
					for (int ci = 0; ci < classes.size(); ci++) {
						Clazz c = classes.get(ci);
						int k = day + lesson + ci + w + b;
						Person t = teachers.get(k % teachers.size());
						boolean mine = me.role == 2 ? t == me : c.students.contains(kid);
						if (mine && (day + lesson) % 3 != 0) {
							in.add(map("courseName", COURSES[k % COURSES.length], "className", c.name,
									"teacher", Collections.singletonList(map("fullName", t.name)),
									"placeId", "r" + (101 + ci), "placeName", "Room " + (101 + ci),
									"start", times[lesson - 1][0], "end", times[lesson - 1][1]));
						}
					}
					if (!in.isEmpty()) {
						cells.add(map("day", day, "lesson", lesson, "data", in));
					}
				}
			}
			weeks.add(map("week", w, "weekMeta", map("teachingDay", 5, "morning", 4, "afternoon", 3, "night", 0,
					"time", time), "data", cells));
		}
		return map("ownObjId", sem.get("id").getAsString(), "name", sem.get("name").getAsString(), "type",
				sem.get("type").getAsString(), "weekMetas", metas, "data", weeks);
	}

	// ---------------------------------------------------------------- notices

	/** The 20 newest notices older than lastId, newest first. */
	private List<Map<String, Object>> noticePage(Person me, long lastId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int i = notices.size() - 1; i >= 0 && out.size() < NOTICE_PAGE; i--) {
			Notice n = notices.get(i);
			if (n.id >= lastId) {
				continue;
			}
			List<Map<String, Object>> acc = new ArrayList<Map<String, Object>>();
			for (String[] file : n.files) {
				acc.add(map("fileName", file[0], "fileNo", file[1]));
			}
			out.add(map("id", String.valueOf(n.id), "title", n.title, "releaseDate", n.date, "releaseUnitName", n.unit,
					"releasePeopleName", n.people, "importance", n.importance, "content", n.content,
					"viewFlag", n.readBy.contains(me.scUserId), "accessories", acc));
		}
		return out;
	}

	private Object noticeFile(String fileNo) {
		byte[] bytes = noticeFiles.get(fileNo);
		if (bytes == null) {
			return null;
		}
		SchoolState.StoredFile f = new SchoolState.StoredFile();
		f.id = fileNo;
		f.contentType = "text/plain";
		f.bytes = bytes;
		return f;
	}

	// ---------------------------------------------------------------- office SMS

	private static final int ONCE_MAX = 50, DAY_MAX = 200, MONTH_MAX = 1000, SIZE = 70;

	private int sentSince(Person me, int field) {
		Calendar c = Calendar.getInstance();
		if (field == Calendar.MONTH) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int n = 0;
		for (SmsItem i : smsSent) {
			if (i.senderId.equals(me.scUserId) && i.sendDate >= c.getTimeInMillis()) {
				n++;
			}
		}
		return n;
	}

	/** Bare SmsConfig: only teachers may send. */
	private Object smsConfig(Person me) {
		int month = sentSince(me, Calendar.MONTH);
		return map("sendFlag", me.role == 2, "onceMaxSend", ONCE_MAX, "dayMaxSend", DAY_MAX,
				"daySend", sentSince(me, Calendar.DAY_OF_MONTH), "monthMaxSend", MONTH_MAX, "monthSend", month,
				"messageSize", SIZE, "smsBalance", MONTH_MAX - month);
	}

	private Object sendSms(Person me, Req r) {
		String content = r.text("content");
		List<String> ids = new ArrayList<String>();
		for (String id : r.text("userIds").split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		if (me.role != 2) {
			return refused("Only teachers may send school SMS.");
		}
		if (ids.isEmpty() || content.isEmpty()) {
			return refused("No receivers or no text.");
		}
		if (content.length() > SIZE) {
			return refused("The text is longer than " + SIZE + " characters.");
		}
		if (ids.size() > ONCE_MAX) {
			return refused("At most " + ONCE_MAX + " receivers at once.");
		}
		if (sentSince(me, Calendar.DAY_OF_MONTH) + ids.size() > DAY_MAX
				|| sentSince(me, Calendar.MONTH) + ids.size() > MONTH_MAX) {
			return refused("The SMS quota is used up.");
		}
		for (String id : ids) {
			Person to = people.get(id);
			if (to == null) {
				return refused("No such receiver: " + id);
			}
		}
		for (String id : ids) {
			Person to = people.get(id);
			SmsItem i = new SmsItem();
			i.id = nextId++;
			i.senderId = me.scUserId;
			i.receiverId = to.scUserId;
			i.receiverName = to.name;
			i.receiverPhone = to.phone;
			i.content = content;
			i.sendDate = System.currentTimeMillis();
			smsSent.add(i);
		}
		return SchoolState.ok(ids.size());
	}

	/** Bare array of the sender's SMS, newest first, 100 a page, optionally of one month (yyyy-MM). */
	private Object smsHistory(Person me, Req r) {
		String month = r.text("month");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (int k = smsSent.size() - 1; k >= 0; k--) {
			SmsItem i = smsSent.get(k);
			if (!i.senderId.equals(me.scUserId)
					|| (!month.isEmpty() && !month.equals(f.format(i.sendDate)))) {
				continue;
			}
			all.add(map("id", i.id, "receiverId", i.receiverId, "receiverName", i.receiverName, "serialNo", "SN" + i.id,
					"spNo", "106900000", "receiveStatus", "R", "content", i.content, "sendDate", i.sendDate,
					"senderId", i.senderId, "moduleName", "SMS", "objectId", String.valueOf(i.id),
					"sendDataStr", full.format(i.sendDate), "receiverPhone", i.receiverPhone));
		}
		int from = (page(r) - 1) * SMS_PAGE;
		return all.subList(Math.min(from, all.size()), Math.min(from + SMS_PAGE, all.size()));
	}

	/** In-app short messages the app released (its receivers get them by push, not from here). */
	private final List<Map<String, Object>> released = new ArrayList<Map<String, Object>>();

	/** Stores the message and pushes it as $GROUPIM$ to the app accounts bound to the receiver. */
	private Object releaseMessage(SchoolState s, Person me, Req r) {
		if (people.get(r.text("receiverId")) == null || r.text("content").isEmpty()) {
			return SchoolState.fail("BXC_MSG_INVALID", "No such receiver or no text.");
		}
		Map<String, Object> m = map("id", String.valueOf(nextId++), "senderId", me.scUserId, "senderName", me.name,
				"receiverId", r.text("receiverId"), "content", r.text("content"), "postDate", System.currentTimeMillis());
		released.add(m);
		List<String> to = new ArrayList<String>();
		for (SchoolState.User u : s.usersOf(schoolId)) {
			if (u.scUserName.equalsIgnoreCase(r.text("receiverId"))) {
				to.add(u.userId);
			}
		}
		XmppServer.push(to, "$GROUPIM$", map("content", m.get("content"), "senderName", me.name,
				"senderQualityId", me.scUserId + "@" + schoolId, "id", m.get("id"), "postDate", m.get("postDate")), null);
		return SchoolState.ok(m);
	}

	// ---------------------------------------------------------------- ZTC

	private List<Map<String, Object>> ztcLabels() {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Person t : byRole(2)) {
			out.add(map("label", t.name, "sn", t.scUserId, "ztcFlag", true));
		}
		return out;
	}

	private Ztc ztc(String id) {
		for (Ztc z : ztcs) {
			if (String.valueOf(z.id).equals(id)) {
				return z;
			}
		}
		return null;
	}

	private Object postZtc(Person me, Req r, boolean alter) {
		Ztc z;
		if (alter) {
			z = ztc(r.text("id"));
			if (z == null || !z.publisher.equals(me.scUserId)) {
				return SchoolState.fail("BXC_ZTC_NOT_FOUND", "No such question of yours.");
			}
			if (z.state) {
				return SchoolState.fail("BXC_ZTC_ANSWERED", "An answered question cannot be changed.");
			}
		} else {
			z = new Ztc();
			z.id = nextId++;
			z.publisher = me.scUserId;
			z.publishDate = System.currentTimeMillis();
		}
		z.subject = r.text("subject");
		z.question = r.text("question");
		if (!alter) {
			// an edit keeps whom it was asked of
			if (people.get(r.text("sendToSn")) == null) {
				return SchoolState.fail("BXC_ZTC_NO_RECEIVER", "Choose whom to ask.");
			}
			z.sendToSn = r.text("sendToSn");
			z.label = r.text("sendTolabel");
			z.sendToFlag = Boolean.parseBoolean(r.text("sendToFlag"));
		}
		if (!alter) {
			ztcs.add(z);
		}
		return SchoolState.ok(ztcJson(z));
	}

	private Object deleteZtc(Person me, Req r) {
		Ztc z = ztc(r.text("id"));
		if (z == null || !z.publisher.equals(me.scUserId)) {
			return SchoolState.fail("BXC_ZTC_NOT_FOUND", "No such question of yours.");
		}
		if (z.state) {
			return SchoolState.fail("BXC_ZTC_ANSWERED", "An answered question cannot be deleted.");
		}
		ztcs.remove(z);
		return SchoolState.ok(null);
	}

	private Object replyZtc(Person me, Req r) {
		Ztc z = ztc(r.text("id"));
		if (z == null || !me.scUserId.equals(z.sendToSn)) {
			return SchoolState.fail("BXC_ZTC_NOT_FOUND", "No such question to you.");
		}
		z.answer = r.text("answer");
		z.replier = me.scUserId;
		z.state = true;
		z.replyDate = System.currentTimeMillis();
		return SchoolState.ok(ztcJson(z));
	}

	private Map<String, Object> ztcJson(Ztc z) {
		Person pub = people.get(z.publisher);
		Person rep = people.get(z.replier);
		Map<String, Object> m = map("id", String.valueOf(z.id), "subject", z.subject, "question", z.question,
				"answer", z.answer, "publisher", z.publisher, "publisherName", pub == null ? "" : pub.name,
				"replier", z.replier, "replierName", rep == null ? "" : rep.name, "state", z.state,
				"sendToSn", z.sendToSn, "sendTolabel", z.label, "sendToFlag", z.sendToFlag, "publishDate", z.publishDate);
		if (z.state) {
			m.put("replyDate", z.replyDate);
		}
		return m;
	}

	/** The parent's own questions, the teacher's received ones, or the public answered ones. */
	private List<Map<String, Object>> ztcPage(Person me, String path, int page) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (int i = ztcs.size() - 1; i >= 0; i--) {
			Ztc z = ztcs.get(i);
			boolean in = path.contains("/parent/") ? z.publisher.equals(me.scUserId)
					: path.contains("/teacher/") ? me.scUserId.equals(z.sendToSn) : z.sendToFlag && z.state;
			if (in) {
				all.add(ztcJson(z));
			}
		}
		int from = (page - 1) * ZTC_PAGE;
		return new ArrayList<Map<String, Object>>(all.subList(Math.min(from, all.size()), Math.min(from + ZTC_PAGE, all.size())));
	}

	// ---------------------------------------------------------------- mail

	private List<Map<String, Object>> mailBoxes(Person me) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int b = 0; b < BOXES.length; b++) {
			int unread = 0;
			for (MailItem m : mails) {
				if (m.owner.equals(me.scUserId) && BOXES[b].equals(m.box) && !m.readed) {
					unread++;
				}
			}
			out.add(map("id", b + 1, "name", BOXES[b], "unread", unread));
		}
		return out;
	}

	private List<Map<String, Object>> mailPage(Person me, String boxId, int from) {
		String box = BOXES[Integer.parseInt(boxId) - 1];
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (int i = mails.size() - 1; i >= 0 && out.size() < MAIL_PAGE; i--) {
			MailItem m = mails.get(i);
			if (m.owner.equals(me.scUserId) && box.equals(m.box) && m.id < from) {
				out.add(mailJson(m));
			}
		}
		return out;
	}

	private Map<String, Object> mailJson(MailItem m) {
		List<Map<String, Object>> tos = new ArrayList<Map<String, Object>>();
		for (String id : m.toIds.split(",")) {
			Person p = people.get(id);
			if (p != null) {
				tos.add(map("uId", p.scUserId, "uName", p.name));
			}
		}
		Person sender = people.get(m.senderId);
		return map("id", m.id, "title", m.title, "content", m.content, "sender", sender == null ? "" : sender.name,
				"senderId", m.senderId, "sendTime", m.sendTime, "mailToNames", m.toNames, "mailTos", tos,
				"hasAttach", !m.attachs.isEmpty(), "attachments", m.attachs, "readed", m.readed);
	}

	private List<MailItem> myMails(Person me, String ids) {
		List<String> list = Arrays.asList((ids == null ? "" : ids).split(","));
		List<MailItem> out = new ArrayList<MailItem>();
		for (MailItem m : mails) {
			if (m.owner.equals(me.scUserId) && list.contains(String.valueOf(m.id))) {
				out.add(m);
			}
		}
		return out;
	}

	/** module=mail, file parts → data[{path, fileName, url}] (the files are kept by the file server). */
	private Object attachUpload(SchoolState s, Req r) throws IOException {
		if (r.files.isEmpty()) {
			// the app uploads before every send, with or without files
			return SchoolState.ok(new ArrayList<Object>());
		}
		Map<String, Object> stored = s.upload(r);
		if (!Boolean.TRUE.equals(stored.get("status"))) {
			return stored;
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : (List<?>) stored.get("data")) {
			Map<?, ?> f = (Map<?, ?>) o;
			out.add(map("path", f.get("url"), "fileName", f.get("name"), "url", f.get("url")));
		}
		return SchoolState.ok(out);
	}

	/** Sends (a copy in the sendbox, one in each receiver's inbox) or saves a draft. */
	private Object sendMail(Person me, Req r, boolean draft) {
		String toIds = r.text("toUserIds");
		StringBuilder names = new StringBuilder();
		List<Person> to = new ArrayList<Person>();
		for (String id : toIds.split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			Person p = people.get(id.trim());
			if (p == null) {
				return SchoolState.fail("BXC_MAIL_NO_RECEIVER", "No such receiver: " + id);
			}
			to.add(p);
			names.append(names.length() == 0 ? "" : ",").append(p.name);
		}
		if (!draft && to.isEmpty()) {
			return SchoolState.fail("BXC_MAIL_NO_RECEIVER", "Choose a receiver.");
		}
		List<Map<String, Object>> attachs = new ArrayList<Map<String, Object>>();
		JsonArray given = JsonParser.parseString(r.text("attachs").isEmpty() ? "[]" : r.text("attachs")).getAsJsonArray();
		for (JsonElement e : given) {
			JsonObject a = e.getAsJsonObject();
			String path = a.get("path").getAsString();
			String name = a.has("fileName") ? a.get("fileName").getAsString() : path.substring(path.lastIndexOf('/') + 1);
			attachs.add(map("path", path, "fileName", name, "url", path));
		}
		if (!r.text("draftId").isEmpty()) {
			mails.removeAll(myMails(me, r.text("draftId")));
		}
		List<String> owners = new ArrayList<String>();
		owners.add(me.scUserId);
		if (!draft) {
			for (Person p : to) {
				owners.add(p.scUserId);
			}
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < owners.size(); i++) {
			MailItem m = new MailItem();
			m.id = nextId++;
			m.owner = owners.get(i);
			m.box = draft ? "draft" : i == 0 ? "sendbox" : "inbox";
			m.readed = i == 0;
			m.title = r.text("title");
			m.content = r.text("content");
			m.senderId = me.scUserId;
			m.toIds = toIds;
			m.toNames = names.toString();
			m.sendTime = now;
			m.attachs = attachs;
			mails.add(m);
		}
		return SchoolState.ok(null);
	}

	// ---------------------------------------------------------------- microsites

	private static final String MS_HOST = "http://ms.schoolapp.example:18082/bxc-subscribe/site/";

	private Map<String, Object> siteJson(Site s, Person me) {
		return map("siteId", s.id, "siteTitle", s.title, "siteInfoUrl", MS_HOST + s.id + "/info.html",
				"siteContentUrl", MS_HOST + s.id + "/index.html", "siteIconUrl", "",
				"isSubscribed", s.followers.contains(me.scUserId) ? "1" : "0", "status", 0);
	}

	private List<Map<String, Object>> siteList(Person me, boolean subscribed, String title, int page) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Site s : sites) {
			if (subscribed ? s.followers.contains(me.scUserId)
					: title == null || s.title.toLowerCase().contains(title.toLowerCase())) {
				out.add(siteJson(s, me));
			}
		}
		return subscribed || page == 1 ? out : new ArrayList<Map<String, Object>>();
	}

	private Object follow(Person me, String id, boolean on) {
		for (Site s : sites) {
			if (s.id.equals(id)) {
				if (on) {
					s.followers.add(me.scUserId);
				} else {
					s.followers.remove(me.scUserId);
				}
				return SchoolState.ok(Collections.singletonList(siteJson(s, me)));
			}
		}
		return SchoolState.fail("BXC_NO_SITE", "No such microsite.");
	}

	/**
	 * A site's page with the meta tags MicrositeView reads: the info page offers following
	 * (detail_category 1), the content page sharing (3) with the site's title, followers and address.
	 */
	private Object sitePage(String id, String page) {
		for (Site s : sites) {
			if (s.id.equals(id)) {
				String content = MS_HOST + s.id + "/index.html";
				String meta = "<meta name=\"detail_category\" content=\"" + ("info.html".equals(page) ? "1" : "3")
						+ "\"><meta name=\"detail_address\" content=\"" + content + "\"><meta name=\"sharing_address\" content=\""
						+ content + "\"><meta name=\"title\" content=\"" + s.title + "\"><meta name=\"description\" content=\""
						+ s.title + ", followed by " + s.followers.size() + "\"><meta name=\"icon\" content=\"\">"
						+ "<meta name=\"viewScope\" content=\"public\">";
				return html("<html><head><title>" + s.title + "</title>" + meta + "</head><body><h1>" + s.title
						+ "</h1><script>if(window.BxNativeBridge){BxNativeBridge.setBxTitle('" + s.title
						+ "');}</script></body></html>");
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- web modules

	/** A module page of url_bxq: names its module and calls the app's bridge for its title. */
	private Object modulePage(Req r) throws IOException {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		return html("<html><head><title>Module</title></head><body><h1>" + r.path + "</h1>"
				+ "<script>if(window.BxNativeBridge){BxNativeBridge.setBxTitle('" + URLEncoder.encode(name, "UTF-8")
				+ "');}</script></body></html>");
	}

	/** What the module pages were sent: the token header and the file names of each upload. */
	private final List<Map<String, Object>> moduleUploads = new ArrayList<Map<String, Object>>();

	/** A module page's upload (parts file0, file1, ... and mediaType), checked by the page's token. */
	private synchronized Object moduleUpload(Req r) {
		if (r.header("token") == null) {
			return refused("No upload token.");
		}
		List<String> names = new ArrayList<String>();
		for (Req.FilePart part : r.files) {
			names.add(part.fileName);
		}
		Map<String, Object> upload = map("token", r.header("token"), "mediaType", r.text("mediaType"), "files", names);
		moduleUploads.add(upload);
		return SchoolState.ok(upload);
	}

	private static SchoolState.StoredFile html(String text) {
		SchoolState.StoredFile f = new SchoolState.StoredFile();
		f.contentType = "text/html;charset=utf-8";
		f.bytes = text.getBytes(StandardCharsets.UTF_8);
		return f;
	}
}
