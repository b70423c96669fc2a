/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The class space paths on the studySpace host: bxc-space-class (my spaces, profile, members,
 * subjects, join requests, settings, dictionaries, the school's users by organisation),
 * bxc-space-notice (notices, replies, read records), bxc-space-timeline (feeds, comments, praises,
 * tops, tip-offs), bxc-space-course (courses, lessons, performance, questions and answers) and the
 * space file upload (bxc-space-file). Answers are bare JSON; failures are HTTP statuses with
 * {status, statusCode, code, message}; PUT and DELETE come as POST with _method.
 * Roles in a space: "6" admin, "1" teacher, "3" parent, "4" student. Seven spaces are seeded for the
 * seeded teacher (admin) with seeded parents and students; a member's bubbles turn "1" when
 * someone else posts in a section and back to "0" when the member lists that section.
 */
package schoolstub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SpaceApi implements StubServer.Area {

	private static final Pattern CLASS = Pattern.compile("/+bxc-space-class/mobile/api/space/v1/(.*)");
	private static final Pattern SECTION = Pattern.compile("/+bxc-space-(notice|timeline|course)/mobile/api/space/v1/([^/]+)/([a-z-]+)/?(.*)");
	private static final String UPLOAD = "/bxc-space-file/mobile/api/fileUpload";
	private static final int PAGE = 20;
	private static final String[] SECTIONS = { "NOTICE", "COURSE", "HOMEWORK", "HOMEWORKEX", "TIMELINE", "FEEDBACK" };

	static final class Member {
		String userId, role, appPush = "0";
		Map<String, String> bubbles = new LinkedHashMap<String, String>();
	}

	static final class Applicant {
		String userId, description, status = "0", createTime;
	}

	static final class Notice {
		String id, userId, title, content, attachment, needReplyPar, needReplyStu, createTime;
		List<String> readers = new ArrayList<String>();
		List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
	}

	static final class Feed {
		String id, userId, feedType, title, content, fileIds = "", createTime, isTop = "0", referenceId;
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		List<String> praises = new ArrayList<String>();
	}

	static final class Lesson {
		String id, lessonName, description, status = "1";
		List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
		List<String> learned = new ArrayList<String>();
		List<Question> questions = new ArrayList<Question>();
	}

	static final class Course {
		String id, ownerId, courseName, description;
		long openTime;
		List<Lesson> lessons = new ArrayList<Lesson>();
	}

	static final class Question {
		String id, userId, content, createTime, topicName = "";
		List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
	}

	static final class Space {
		String id, schoolId, clazzName, description = "", category = "", period = "", stage = "", visibleRange = "";
		String allowJoin = "1", status = "0", coverId = "", createTime;
		Map<String, Member> members = new LinkedHashMap<String, Member>();
		List<Applicant> applicants = new ArrayList<Applicant>();
		List<Map<String, Object>> subjects = new ArrayList<Map<String, Object>>();
		List<Notice> notices = new ArrayList<Notice>();
		List<Feed> feeds = new ArrayList<Feed>();
		List<Course> courses = new ArrayList<Course>();
	}

	/** One request: the caller, the method after _method, and the space when the path names one. */
	private static final class Call {
		Req r;
		SchoolState s;
		String me, method;
		Space sp;
		Member member;
	}

	private final Map<String, Space> spaces = new LinkedHashMap<String, Space>();
	private final String[][] categories = { { "1", "行政班" }, { "2", "兴趣班" } };
	private final String[][] periods = { { "1", "小学" }, { "2", "初中" }, { "3", "高中" } };
	private final String[][] stages = { { "1", "一年级" }, { "2", "二年级" }, { "3", "三年级" } };
	private final String[][] visibleRanges = { { "0", "仅成员可见" }, { "1", "全校可见" } };
	private int nextId = 1;
	/** The school stand-in, whose departments and classes the member choosing shows. */
	private final SchoolApi school;

	SpaceApi(SchoolApi school) {
		this.school = school;
		Space one = seedSpace("clz2001", "三年级一班", "1");
		one.description = "三年级一班的班级空间";
		join(one, "u10001", "6");
		join(one, "u10002", "3");
		join(one, "u10003", "4");
		Map<String, Object> chinese = new LinkedHashMap<String, Object>();
		// the id the homework stand-in keeps 语文 under, so a homework takes the subject picked here
		chinese.put("subjectId", "sj1");
		chinese.put("subjectName", "语文");
		chinese.put("subjectUrl", "");
		one.subjects.add(chinese);
		Course c = new Course();
		c.id = "crs1";
		c.ownerId = "u10001";
		c.courseName = "古诗词鉴赏";
		c.description = "每周一首古诗";
		c.openTime = System.currentTimeMillis();
		for (int i = 1; i <= 2; i++) {
			Lesson l = new Lesson();
			l.id = "les" + i;
			l.lessonName = "第" + i + "课";
			l.description = "古诗第" + i + "课";
			l.status = i == 1 ? "0" : "1";
			Map<String, Object> topic = new LinkedHashMap<String, Object>();
			topic.put("id", "top" + i);
			topic.put("topicName", "朗读" + i);
			topic.put("fullName", "王芳");
			topic.put("content", "朗读并背诵");
			topic.put("createTime", now());
			topic.put("recordNum", 0);
			l.topics.add(topic);
			c.lessons.add(l);
		}
		one.courses.add(c);
		Space two = seedSpace("clz2002", "三年级二班", "1");
		two.description = "欢迎加入三年级二班";
		two.allowJoin = "0";
		join(two, "u10001", "6");
		Space three = seedSpace("clz2003", "三年级三班", "3");
		join(three, "u10001", "6");
		join(three, "u10003", "4");
		Space four = seedSpace("clz2004", "三年级四班", "3");
		join(four, "u10001", "6");
		join(four, "u10002", "3");
		Space five = seedSpace("clz2005", "三年级五班", "3");
		join(five, "u10001", "6");
		join(five, "u10004", "1");
		Space six = seedSpace("clz2006", "三年级六班", "3");
		six.status = "1";
		six.allowJoin = "0";
		join(six, "u10001", "6");
		join(six, "u10003", "4");
		Space seven = seedSpace("clz2007", "三年级七班", "3");
		join(seven, "u10001", "6");
		join(seven, "u10006", "4");
	}

	/** userId -> role in the space of each member, for the homework stand-in; empty for no such space. */
	synchronized Map<String, String> roles(String spaceId) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		Space sp = spaces.get(spaceId);
		for (Member m : sp == null ? new ArrayList<Member>() : sp.members.values()) {
			out.put(m.userId, m.role);
		}
		return out;
	}

	private Space seedSpace(String id, String name, String stage) {
		Space sp = new Space();
		sp.id = id;
		sp.schoolId = "100001";
		sp.clazzName = name;
		sp.category = "1";
		sp.period = "1";
		sp.stage = stage;
		sp.visibleRange = "0";
		sp.createTime = now();
		spaces.put(id, sp);
		return sp;
	}

	private static Member join(Space sp, String userId, String role) {
		Member m = sp.members.get(userId);
		if (m == null) {
			m = new Member();
			m.userId = userId;
			for (String section : SECTIONS) {
				m.bubbles.put(section, "0");
			}
			sp.members.put(userId, m);
		}
		m.role = role;
		return m;
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static StubServer.Status refuse(int code, String err, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", false);
		m.put("statusCode", code);
		m.put("code", err);
		m.put("message", message);
		return new StubServer.Status(code, m);
	}

	private static Map<String, Object> done() {
		return new LinkedHashMap<String, Object>();
	}

	@Override
	public synchronized Object route(Req r, SchoolState s) throws IOException {
		Matcher cm = CLASS.matcher(r.path);
		Matcher sm = SECTION.matcher(r.path);
		boolean upload = r.path.replaceAll("^/+", "/").equals(UPLOAD);
		boolean section = sm.matches() && !sm.group(3).startsWith("feedback");
		if (!cm.matches() && !section && !upload) {
			return null;
		}
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return refuse(401, "BXC_SESSION_INVALID", "请重新登录");
		}
		Call c = new Call();
		c.r = r;
		c.s = s;
		c.me = session.user.userId;
		c.method = r.param("_method") != null ? r.text("_method").toUpperCase() : r.method;
		if (upload) {
			return upload(c);
		}
		if (cm.matches()) {
			return classPath(c, cm.group(1).split("/"));
		}
		c.sp = spaces.get(sm.group(2));
		if (c.sp == null) {
			return refuse(404, "BXC_SPACE_NOT_FOUND", "空间不存在");
		}
		c.member = c.sp.members.get(c.me);
		if (c.member == null) {
			return refuse(403, "BXC_NOT_MEMBER", "你不是该空间的成员");
		}
		String id = sm.group(4).replaceAll("/+$", "");
		String[] rest = id.isEmpty() ? new String[0] : id.split("/");
		switch (sm.group(1)) {
		case "notice":
			return noticePath(c, sm.group(3), rest);
		case "timeline":
			return timelinePath(c, sm.group(3), rest);
		default:
			return coursePath(c, sm.group(3), rest);
		}
	}

	// ---------------------------------------------------------------- files

	@SuppressWarnings("unchecked")
	private Object upload(Call c) throws IOException {
		Object data = c.s.upload(c.r).get("data");
		if (!(data instanceof List)) {
			return refuse(400, "BXC_FILE_EMPTY", "No file part in the upload.");
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : (List<Map<String, Object>>) data) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", f.get("id"));
			out.add(m);
		}
		return out;
	}

	private static String url(SchoolState s, String fileId) {
		SchoolState.StoredFile f = fileId == null || fileId.isEmpty() ? null : s.file(fileId);
		return f == null ? "" : f.url;
	}

	/** FileBeans {url, name, category} of stored file ids (csv); unknown ids are left out. */
	private static List<Map<String, Object>> fileList(SchoolState s, String csv) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String id : csv(csv)) {
			SchoolState.StoredFile f = s.file(id);
			if (f == null) {
				continue;
			}
			String lower = f.name.toLowerCase();
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("url", f.url);
			m.put("name", f.name);
			m.put("category", lower.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)") ? "image"
					: lower.matches(".*\\.(amr|mp3|aac|wav|m4a)") ? "audio"
					: lower.matches(".*\\.(mp4|3gp)") ? "video" : "file");
			out.add(m);
		}
		return out;
	}

	private static List<String> csv(String csv) {
		List<String> out = new ArrayList<String>();
		if (csv != null) {
			for (String v : csv.split(",")) {
				if (!v.trim().isEmpty() && !out.contains(v.trim())) {
					out.add(v.trim());
				}
			}
		}
		return out;
	}

	private static String name(SchoolState s, String userId) {
		SchoolState.User u = s.user(userId);
		return u == null ? userId : u.name;
	}

	private static String avatar(SchoolState s, String userId) {
		SchoolState.User u = s.user(userId);
		return u == null || u.avatarUrl == null ? "" : u.avatarUrl;
	}

	/** A page (20 a page, pageNumber from 0; "" is 0) in the {content, totalElements} form. */
	private static Map<String, Object> page(List<?> all, String pageNumber) {
		int n = 0;
		try {
			n = pageNumber == null || pageNumber.trim().isEmpty() ? 0 : Integer.parseInt(pageNumber.trim());
		} catch (NumberFormatException e) {
			n = 0;
		}
		int from = Math.min(all.size(), Math.max(0, n) * PAGE);
		int to = Math.min(all.size(), from + PAGE);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("content", new ArrayList<Object>(all.subList(from, to)));
		m.put("totalElements", all.size());
		m.put("totalPages", (all.size() + PAGE - 1) / PAGE);
		m.put("number", n);
		m.put("size", PAGE);
		m.put("last", to >= all.size());
		return m;
	}

	/** Marks a section new for every member but the one who posted. */
	private static void bubble(Space sp, String section, String author) {
		for (Member m : sp.members.values()) {
			if (!m.userId.equals(author)) {
				m.bubbles.put(section, "1");
			}
		}
	}

	private static boolean manager(Member m) {
		return m != null && ("6".equals(m.role) || "1".equals(m.role));
	}

	// ---------------------------------------------------------------- bxc-space-class

	private Object classPath(Call c, String[] p) {
		if (p.length >= 2 && "dicts".equals(p[0])) {
			return dict(p[1]);
		}
		if (p.length >= 6 && "participant".equals(p[0])) {
			return participants(c, p[3], p[5]);
		}
		if (!"classes".equals(p[0])) {
			return null;
		}
		if (p.length == 1) {
			return "POST".equals(c.method) ? create(c) : null;
		}
		if ("myspaces".equals(p[1])) {
			return mySpaces(c);
		}
		if ("allow-join-spaces".equals(p[1])) {
			return allowJoinSpaces(c);
		}
		c.sp = spaces.get(p[1]);
		if (c.sp == null) {
			return refuse(404, "BXC_SPACE_NOT_FOUND", "空间不存在");
		}
		c.member = c.sp.members.get(c.me);
		String what = p.length == 2 ? "" : p[2] + (p.length > 3 ? "/" + p[3] : "");
		boolean admin = c.member != null && "6".equals(c.member.role);
		switch (what) {
		case "":
			if (!"DELETE".equals(c.method)) {
				return null;
			}
			if (!admin) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以解散空间");
			}
			spaces.remove(c.sp.id);
			return done();
		case "profile":
			if ("GET".equals(c.method)) {
				return profile(c);
			}
			if (!admin) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以修改空间");
			}
			setProfile(c.sp, c.r);
			return profile(c);
		case "applicant":
			return applicant(c, admin);
		case "users/push":
			if (c.member == null) {
				return refuse(403, "BXC_NOT_MEMBER", "你不是该空间的成员");
			}
			c.member.appPush = "1".equals(c.r.text("appPush")) ? "1" : "0";
			return done();
		case "users":
			return users(c, admin);
		case "subjects":
			return subjects(c, admin);
		case "cover":
		case "join":
		case "status":
			if (!admin) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以修改空间");
			}
			if ("cover".equals(what)) {
				List<String> ids = csv(c.r.text("customCoverId"));
				c.sp.coverId = ids.isEmpty() ? "" : ids.get(ids.size() - 1);
			} else if ("join".equals(what)) {
				c.sp.allowJoin = "0".equals(c.r.text("allowJoin")) ? "0" : "1";
			} else {
				c.sp.status = "1".equals(c.r.text("status")) ? "1" : "0";
			}
			return done();
		default:
			return null;
		}
	}

	private Object dict(String name) {
		String[][] values;
		String key;
		switch (name) {
		case "class-category":
			values = categories;
			key = "clazzCategory";
			break;
		case "class-period":
			values = periods;
			key = "clazzPeriod";
			break;
		case "class-stage":
			values = stages;
			key = "clazzStage";
			break;
		case "class-visibleRange":
			values = visibleRanges;
			key = "clazzVisibleRange";
			break;
		default:
			return null;
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String[] v : values) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put(key + "Key", v[0]);
			m.put(key + "Value", v[1]);
			out.add(m);
		}
		return out;
	}

	private static String display(String[][] values, String key) {
		for (String[] v : values) {
			if (v[0].equals(key)) {
				return v[1];
			}
		}
		return "";
	}

	/** The space a member sees in "my spaces". */
	private Map<String, Object> clazz(Call c, Space sp, Member m) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("clazzId", sp.id);
		out.put("clazzName", sp.clazzName);
		out.put("coverUrl", url(c.s, sp.coverId));
		out.put("userId", m.userId);
		out.put("roleInClazz", m.role);
		out.put("status", sp.status);
		out.put("bubbleList", new LinkedHashMap<String, String>(m.bubbles));
		return out;
	}

	private Object mySpaces(Call c) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Space sp : spaces.values()) {
			Member m = sp.members.get(c.me);
			if (m != null) {
				out.add(clazz(c, sp, m));
			}
		}
		return out;
	}

	private Object allowJoinSpaces(Call c) {
		String word = c.r.text("clazzName");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Space sp : spaces.values()) {
			if ("0".equals(sp.allowJoin) && "0".equals(sp.status) && sp.clazzName.contains(word)
					&& !sp.members.containsKey(c.me)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("clazzId", sp.id);
				m.put("clazzName", sp.clazzName);
				m.put("coverUrl", url(c.s, sp.coverId));
				m.put("description", sp.description);
				found.add(m);
			}
		}
		Map<String, Object> out = page(found, c.r.param("pageNumber"));
		out.put("data", out.remove("content"));
		return out;
	}

	private void setProfile(Space sp, Req r) {
		if (r.param("clazzName") != null) {
			sp.clazzName = r.text("clazzName");
		}
		if (r.param("description") != null) {
			sp.description = r.text("description");
		}
		if (r.param("category") != null) {
			sp.category = r.text("category");
		}
		if (r.param("period") != null) {
			sp.period = r.text("period");
		}
		if (r.param("stage") != null) {
			sp.stage = r.text("stage");
		}
		if (r.param("visibleRange") != null) {
			sp.visibleRange = r.text("visibleRange");
		}
		if (r.param("allowJoin") != null) {
			sp.allowJoin = "0".equals(r.text("allowJoin")) ? "0" : "1";
		}
	}

	private Object create(Call c) {
		if (c.r.text("clazzName").isEmpty()) {
			return refuse(400, "BXC_NAME_EMPTY", "空间名称不能为空");
		}
		if (c.s.roleOf(c.s.user(c.me)) != 2) {
			return refuse(403, "BXC_NOT_TEACHER", "只有老师可以创建空间");
		}
		Space sp = new Space();
		sp.id = newId("clz9");
		sp.schoolId = c.s.user(c.me).schoolId;
		sp.createTime = now();
		setProfile(sp, c.r);
		sp.coverId = csv(c.r.text("customCoverId")).isEmpty() ? "" : csv(c.r.text("customCoverId")).get(0);
		join(sp, c.me, "6");
		for (String id : csv(c.r.text("adminIds"))) {
			join(sp, id, "6");
		}
		for (String id : csv(c.r.text("teacherIds"))) {
			join(sp, id, "1");
		}
		for (String id : csv(c.r.text("studentIds"))) {
			join(sp, id, "4");
		}
		spaces.put(sp.id, sp);
		return clazz(c, sp, sp.members.get(c.me));
	}

	private Object profile(Call c) {
		Space sp = c.sp;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("clazzId", sp.id);
		m.put("clazzName", sp.clazzName);
		m.put("description", sp.description);
		m.put("coverUrl", url(c.s, sp.coverId));
		m.put("category", sp.category);
		m.put("categoryDisplay", display(categories, sp.category));
		m.put("period", sp.period);
		m.put("periodDisplay", display(periods, sp.period));
		m.put("stage", sp.stage);
		m.put("stageDisplay", display(stages, sp.stage));
		m.put("visibleRange", sp.visibleRange);
		m.put("visibleRangeDisplay", display(visibleRanges, sp.visibleRange));
		m.put("allowJoin", sp.allowJoin);
		m.put("appPush", c.member == null ? "0" : c.member.appPush);
		m.put("status", sp.status);
		m.put("memberNum", String.valueOf(sp.members.size()));
		return m;
	}

	private Object applicant(Call c, boolean admin) {
		if ("GET".equals(c.method)) {
			if (!admin) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以查看申请");
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Applicant a : c.sp.applicants) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("userId", a.userId);
				m.put("fullName", name(c.s, a.userId));
				m.put("description", a.description);
				m.put("status", a.status);
				m.put("createTime", a.createTime);
				list.add(m);
			}
			Map<String, Object> out = page(list, c.r.param("pageNumber"));
			out.put("data", out.remove("content"));
			return out;
		}
		if ("PUT".equals(c.method)) {
			if (!admin) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以审核申请");
			}
			for (Applicant a : c.sp.applicants) {
				if (a.userId.equals(c.r.text("userId")) && "0".equals(a.status)) {
					a.status = "1";
					int schoolRole = c.s.roleOf(c.s.user(a.userId));
					join(c.sp, a.userId, schoolRole == 2 ? "1" : schoolRole == 3 ? "3" : "4");
					return done();
				}
			}
			return refuse(404, "BXC_APPLICANT_NOT_FOUND", "没有待审核的申请");
		}
		if (!"0".equals(c.sp.allowJoin) || !"0".equals(c.sp.status)) {
			return refuse(403, "BXC_JOIN_CLOSED", "该空间不允许申请加入");
		}
		if (c.member != null) {
			return refuse(409, "BXC_ALREADY_MEMBER", "你已是该空间的成员");
		}
		for (Applicant a : c.sp.applicants) {
			if (a.userId.equals(c.me) && "0".equals(a.status)) {
				a.description = c.r.text("description");
				return done();
			}
		}
		Applicant a = new Applicant();
		a.userId = c.me;
		a.description = c.r.text("description");
		a.createTime = now();
		c.sp.applicants.add(a);
		return done();
	}

	private Object users(Call c, boolean admin) {
		if (c.member == null) {
			return refuse(403, "BXC_NOT_MEMBER", "你不是该空间的成员");
		}
		if ("GET".equals(c.method)) {
			String role = c.r.text("roleInClazz");
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Member m : c.sp.members.values()) {
				if (role.isEmpty() || role.equals(m.role)) {
					Map<String, Object> u = new LinkedHashMap<String, Object>();
					u.put("userId", m.userId);
					u.put("roleInClazz", m.role);
					u.put("fullName", name(c.s, m.userId));
					u.put("avatar", avatar(c.s, m.userId));
					out.add(u);
				}
			}
			return out;
		}
		List<String> ids = csv(c.r.text("userIds"));
		if ("DELETE".equals(c.method)) {
			boolean self = ids.size() == 1 && ids.get(0).equals(c.me);
			if (!admin && !self) {
				return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以移除成员");
			}
			for (String id : ids) {
				c.sp.members.remove(id);
			}
			return done();
		}
		if (!admin) {
			return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以添加成员");
		}
		String role = c.r.text("roleInClazz");
		if (!role.matches("[6134]")) {
			return refuse(400, "BXC_ROLE", "成员角色不对");
		}
		for (String id : ids) {
			if (c.s.user(id) != null) {
				join(c.sp, id, role);
			}
		}
		return done();
	}

	private Object subjects(Call c, boolean admin) {
		if ("GET".equals(c.method)) {
			return c.sp.subjects;
		}
		if (!admin) {
			return refuse(403, "BXC_NOT_ADMIN", "只有管理员可以修改科目");
		}
		if ("DELETE".equals(c.method)) {
			List<String> ids = csv(c.r.text("subjectIds"));
			for (Iterator<Map<String, Object>> it = c.sp.subjects.iterator(); it.hasNext();) {
				if (ids.contains(it.next().get("subjectId"))) {
					it.remove();
				}
			}
			return done();
		}
		if (c.r.text("subjectName").isEmpty()) {
			return refuse(400, "BXC_NAME_EMPTY", "科目名称不能为空");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("subjectId", newId("sub"));
		m.put("subjectName", c.r.text("subjectName"));
		m.put("subjectShortName", c.r.text("subjectShortName"));
		m.put("description", c.r.text("description"));
		m.put("subjectUrl", "");
		c.sp.subjects.add(m);
		return m;
	}

	/**
	 * The school's people by organisation, as the school stand-in (SchoolApi) has them:
	 * getOrganizationsByUserCategoryRule/param/{role} gives the school and under it its
	 * departments (role "1") or classes (students "4", parents "3");
	 * getUsersByOrganizationIdRule/param/{orgId} gives the app users of one of them.
	 */
	@SuppressWarnings("unchecked")
	private Object participants(Call c, String rule, String param) {
		String schoolId = c.s.user(c.me).schoolId;
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if ("getOrganizationsByUserCategoryRule".equals(rule)) {
			List<Map<String, Object>> groups = school.groups(schoolId, param);
			if (!groups.isEmpty()) {
				out.add(userData(schoolId, String.valueOf(c.s.baseUser(c.me).get("schoolName")), ""));
			}
			for (Map<String, Object> g : groups) {
				out.add(userData((String) g.get("id"), (String) g.get("name"), schoolId));
			}
			return out;
		}
		if (!"getUsersByOrganizationIdRule".equals(rule)) {
			return null;
		}
		for (String role : new String[] { "1", "4", "3" }) {
			for (Map<String, Object> g : school.groups(schoolId, role)) {
				if (!param.equals(g.get("id"))) {
					continue;
				}
				for (String scUserId : (List<String>) g.get("people")) {
					for (SchoolState.User u : c.s.usersOf(schoolId)) {
						if (u.scUserName.equalsIgnoreCase(scUserId)) {
							out.add(userData(u.userId, u.name, param));
						}
					}
				}
			}
		}
		return out;
	}

	private static Map<String, Object> userData(String param, String label, String parentId) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("param", param);
		m.put("label", label);
		m.put("parentId", parentId);
		m.put("fullLabel", label);
		return m;
	}

	// ---------------------------------------------------------------- bxc-space-notice

	private Notice notice(Space sp, String id) {
		for (Notice n : sp.notices) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	/** Who must answer a notice: parents when needReplyPar is "1", students when needReplyStu is. */
	private static boolean mustReply(Notice n, Member m) {
		return "3".equals(m.role) && "1".equals(n.needReplyPar) || "4".equals(m.role) && "1".equals(n.needReplyStu);
	}

	private static boolean replied(Notice n, String userId) {
		Map<String, Object> r = lastReply(n, userId);
		return r != null && "1".equals(String.valueOf(r.get("isReplied")));
	}

	/** The member's latest reply record (isReplied 1, or 2 once deleted), or null. */
	private static Map<String, Object> lastReply(Notice n, String userId) {
		Map<String, Object> last = null;
		for (Map<String, Object> r : n.replies) {
			if (userId.equals(r.get("userId"))) {
				last = r;
			}
		}
		return last;
	}

	/**
	 * The reply rows the caller sees: a teacher or admin one row for each member who must reply
	 * or did, a parent or student only the own row; a member who has not replied gets isReplied 0.
	 */
	private List<Map<String, Object>> replyRows(Call c, Notice n) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Member m : c.sp.members.values()) {
			Map<String, Object> last = lastReply(n, m.userId);
			boolean seen = manager(c.member) ? !m.userId.equals(n.userId) : m.userId.equals(c.me);
			if (seen && last != null) {
				rows.add(last);
			} else if (seen && mustReply(n, m)) {
				Map<String, Object> none = new LinkedHashMap<String, Object>();
				none.put("id", "");
				none.put("userId", m.userId);
				none.put("fullName", name(c.s, m.userId));
				none.put("userAvatar", avatar(c.s, m.userId));
				none.put("createTime", "");
				none.put("isReplied", 0);
				none.put("replyContent", "");
				rows.add(none);
			}
		}
		return rows;
	}

	private Map<String, Object> noticeBean(Call c, Notice n) {
		int read = 0, unread = 0, replied = 0, unreplied = 0;
		for (Member m : c.sp.members.values()) {
			if (m.userId.equals(n.userId)) {
				continue;
			}
			if (n.readers.contains(m.userId)) {
				read++;
			} else {
				unread++;
			}
			if (mustReply(n, m)) {
				if (replied(n, m.userId)) {
					replied++;
				} else {
					unreplied++;
				}
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", n.id);
		m.put("title", n.title);
		m.put("content", n.content);
		m.put("createTime", n.createTime);
		m.put("userId", n.userId);
		m.put("fullName", name(c.s, n.userId));
		m.put("attachment", n.attachment);
		m.put("fileList", fileList(c.s, n.attachment));
		m.put("needReplyPar", n.needReplyPar);
		m.put("needReplyStu", n.needReplyStu);
		m.put("readCount", String.valueOf(read));
		m.put("unReadCount", String.valueOf(unread));
		m.put("replyCount", String.valueOf(replied));
		m.put("unReplyCount", String.valueOf(unreplied));
		m.put("isRead", n.readers.contains(c.me) || n.userId.equals(c.me) ? "1" : "0");
		m.put("isReplied", replied(n, c.me) ? "1" : "0");
		return m;
	}

	private Object noticePath(Call c, String what, String[] rest) {
		Space sp = c.sp;
		switch (what) {
		case "notices":
			if (rest.length == 0) {
				if ("GET".equals(c.method)) {
					c.member.bubbles.put("NOTICE", "0");
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (int i = sp.notices.size() - 1; i >= 0; i--) {
						list.add(noticeBean(c, sp.notices.get(i)));
					}
					return page(list, c.r.param("pageNumber"));
				}
				if (!manager(c.member)) {
					return refuse(403, "BXC_NOT_ALLOWED", "只有老师可以发布公告");
				}
				if (c.r.text("title").isEmpty()) {
					return refuse(400, "BXC_TITLE_EMPTY", "标题不能为空");
				}
				Notice n = new Notice();
				n.id = newId("ntc");
				n.userId = c.me;
				n.createTime = now();
				setNotice(n, c.r);
				sp.notices.add(n);
				bubble(sp, "NOTICE", c.me);
				addFeed(sp, c.me, "NOTICEFEEDS", n.title, n.content, n.id);
				return noticeBean(c, n);
			}
			Notice n = notice(sp, rest[0]);
			if (n == null) {
				return refuse(404, "BXC_NOTICE_NOT_FOUND", "公告不存在");
			}
			if ("GET".equals(c.method)) {
				if (!n.readers.contains(c.me) && !n.userId.equals(c.me)) {
					n.readers.add(c.me);
				}
				return noticeBean(c, n);
			}
			boolean mayChange = "6".equals(c.member.role) || "1".equals(c.member.role) && n.userId.equals(c.me);
			if (!mayChange) {
				return refuse(403, "BXC_NOT_ALLOWED", "只有发布人或管理员可以修改公告");
			}
			if ("DELETE".equals(c.method)) {
				sp.notices.remove(n);
				removeFeeds(sp, "NOTICEFEEDS", n.id);
				return done();
			}
			setNotice(n, c.r);
			return noticeBean(c, n);
		case "notice-replies":
			if (rest.length == 0 && "GET".equals(c.method)) {
				n = notice(sp, c.r.text("noticeId"));
				return n == null ? refuse(404, "BXC_NOTICE_NOT_FOUND", "公告不存在") : replyRows(c, n);
			}
			n = notice(sp, c.r.text("noticeId"));
			if (n == null) {
				return refuse(404, "BXC_NOTICE_NOT_FOUND", "公告不存在");
			}
			if (rest.length == 0) {
				if (c.r.text("content").isEmpty()) {
					return refuse(400, "BXC_CONTENT_EMPTY", "回复内容不能为空");
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("id", newId("rpl"));
				reply.put("userId", c.me);
				reply.put("fullName", name(c.s, c.me));
				reply.put("userAvatar", avatar(c.s, c.me));
				reply.put("createTime", now());
				reply.put("isReplied", 1);
				reply.put("replyContent", c.r.text("content"));
				n.replies.add(reply);
				if (!n.readers.contains(c.me) && !n.userId.equals(c.me)) {
					n.readers.add(c.me);
				}
				return reply;
			}
			if (!"DELETE".equals(c.method)) {
				return null;
			}
			for (Map<String, Object> reply : n.replies) {
				if (rest[0].equals(reply.get("id"))) {
					if (!"6".equals(c.member.role) && !c.me.equals(reply.get("userId"))) {
						return refuse(403, "BXC_NOT_ALLOWED", "只有管理员可以删除回复");
					}
					reply.put("isReplied", 2);
					reply.put("replyContent", "");
					return done();
				}
			}
			return refuse(404, "BXC_REPLY_NOT_FOUND", "回复不存在");
		case "notice-records":
			n = notice(sp, c.r.text("noticeId"));
			if (n == null) {
				return refuse(404, "BXC_NOTICE_NOT_FOUND", "公告不存在");
			}
			List<Map<String, Object>> readList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> unReadList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> replyList = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> unReplyList = new ArrayList<Map<String, Object>>();
			for (Member m : sp.members.values()) {
				if (m.userId.equals(n.userId)) {
					continue;
				}
				Map<String, Object> who = new LinkedHashMap<String, Object>();
				who.put("userId", m.userId);
				who.put("fullName", name(c.s, m.userId));
				who.put("userAvatar", avatar(c.s, m.userId));
				(n.readers.contains(m.userId) ? readList : unReadList).add(who);
				if (mustReply(n, m) && replied(n, m.userId)) {
					Map<String, Object> reply = new LinkedHashMap<String, Object>(who);
					reply.put("createTime", lastReply(n, m.userId).get("createTime"));
					reply.put("replyContent", lastReply(n, m.userId).get("replyContent"));
					replyList.add(reply);
				} else if (mustReply(n, m)) {
					unReplyList.add(who);
				}
			}
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("readList", readList);
			out.put("unReadList", unReadList);
			out.put("replyList", replyList);
			out.put("unReplyList", unReplyList);
			return out;
		default:
			return null;
		}
	}

	private static void setNotice(Notice n, Req r) {
		if (r.param("title") != null) {
			n.title = r.text("title");
		}
		if (r.param("content") != null) {
			n.content = r.text("content");
		}
		if (r.param("attachment") != null) {
			n.attachment = r.text("attachment");
		}
		n.needReplyPar = "1".equals(r.text("needReplyPar")) ? "1" : n.needReplyPar == null ? "0" : n.needReplyPar;
		n.needReplyStu = "1".equals(r.text("needReplyStu")) ? "1" : n.needReplyStu == null ? "0" : n.needReplyStu;
		if (r.param("needReplyPar") != null && !"1".equals(r.text("needReplyPar"))) {
			n.needReplyPar = "0";
		}
		if (r.param("needReplyStu") != null && !"1".equals(r.text("needReplyStu"))) {
			n.needReplyStu = "0";
		}
	}

	// ---------------------------------------------------------------- bxc-space-timeline

	private Feed addFeed(Space sp, String userId, String type, String title, String content, String referenceId) {
		Feed f = new Feed();
		f.id = newId("fd");
		f.userId = userId;
		f.feedType = type;
		f.title = title;
		f.content = content;
		f.referenceId = referenceId;
		f.createTime = now();
		sp.feeds.add(f);
		bubble(sp, "TIMELINE", userId);
		return f;
	}

	private static void removeFeeds(Space sp, String type, String referenceId) {
		for (Iterator<Feed> it = sp.feeds.iterator(); it.hasNext();) {
			Feed f = it.next();
			if (type.equals(f.feedType) && referenceId.equals(f.referenceId)) {
				it.remove();
			}
		}
	}

	private Feed feed(Space sp, String id) {
		for (Feed f : sp.feeds) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	/** A feed as QzTrendsBean; the id of a notice or course feed is the id of what it tells of. */
	private Map<String, Object> feedBean(Call c, Feed f) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", f.referenceId != null ? f.referenceId : f.id);
		m.put("userId", f.userId);
		m.put("fullName", name(c.s, f.userId));
		m.put("userAvatar", avatar(c.s, f.userId));
		m.put("title", f.title);
		m.put("content", f.content);
		m.put("createTime", f.createTime);
		m.put("feedType", f.feedType);
		m.put("isTop", f.isTop);
		m.put("fileIds", f.fileIds);
		m.put("fileList", fileList(c.s, f.fileIds));
		m.put("commentList", f.comments);
		List<Map<String, Object>> praises = new ArrayList<Map<String, Object>>();
		for (String userId : f.praises) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("userId", userId);
			p.put("fullName", name(c.s, userId));
			praises.add(p);
		}
		m.put("praiseList", praises);
		return m;
	}

	/** A feed by the id the app holds (its own id, or the notice's or course's). */
	private Feed feedByAppId(Space sp, String id) {
		for (Feed f : sp.feeds) {
			if (id.equals(f.referenceId != null ? f.referenceId : f.id)) {
				return f;
			}
		}
		return null;
	}

	private Object timelinePath(Call c, String what, String[] rest) {
		Space sp = c.sp;
		Feed f;
		switch (what) {
		case "feeds":
			if (rest.length == 0 && "GET".equals(c.method)) {
				c.member.bubbles.put("TIMELINE", "0");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int top = 1; top >= 0; top--) {
					for (int i = sp.feeds.size() - 1; i >= 0; i--) {
						if (String.valueOf(top).equals(sp.feeds.get(i).isTop)) {
							list.add(feedBean(c, sp.feeds.get(i)));
						}
					}
				}
				return page(list, c.r.param("pageNumber"));
			}
			if (rest.length == 0 || !"DELETE".equals(c.method)) {
				return null;
			}
			f = feedByAppId(sp, rest[0]);
			if (f == null) {
				return refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在");
			}
			if (!f.userId.equals(c.me) && !"6".equals(c.member.role)) {
				return refuse(403, "BXC_NOT_ALLOWED", "只有发布人或管理员可以删除动态");
			}
			sp.feeds.remove(f);
			return done();
		case "newsfeeds":
			if (rest.length == 1 && "GET".equals(c.method)) {
				f = feedByAppId(sp, rest[0]);
				return f == null ? refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在") : feedBean(c, f);
			}
			if (rest.length != 0) {
				return null;
			}
			if (c.r.text("content").isEmpty() && c.r.text("tempFileIds").isEmpty()) {
				return refuse(400, "BXC_CONTENT_EMPTY", "内容不能为空");
			}
			f = addFeed(sp, c.me, "NEWSFEEDS", "", c.r.text("content"), null);
			f.fileIds = c.r.text("tempFileIds");
			return feedBean(c, f);
		case "feed-comments":
			if ("DELETE".equals(c.method)) {
				f = feedByAppId(sp, c.r.text("targetId"));
				if (f == null) {
					return refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在");
				}
				for (Iterator<Map<String, Object>> it = f.comments.iterator(); it.hasNext();) {
					Map<String, Object> cm = it.next();
					if (c.r.text("commentId").equals(cm.get("id"))) {
						if (!c.me.equals(cm.get("userId")) && !"6".equals(c.member.role)) {
							return refuse(403, "BXC_NOT_ALLOWED", "只能删除自己的评论");
						}
						it.remove();
						return done();
					}
				}
				return refuse(404, "BXC_COMMENT_NOT_FOUND", "评论不存在");
			}
			f = feedByAppId(sp, c.r.text("feedId"));
			if (f == null) {
				return refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在");
			}
			if (c.r.text("content").isEmpty()) {
				return refuse(400, "BXC_CONTENT_EMPTY", "评论不能为空");
			}
			Map<String, Object> cm = new LinkedHashMap<String, Object>();
			cm.put("id", newId("cmt"));
			cm.put("userId", c.me);
			cm.put("fullName", name(c.s, c.me));
			cm.put("avatar", avatar(c.s, c.me));
			cm.put("targetUserId", c.r.text("targetUserId"));
			cm.put("targetFullName", c.r.text("targetFullName"));
			cm.put("createTime", now());
			cm.put("content", c.r.text("content"));
			f.comments.add(cm);
			return cm;
		case "feed-praises":
			f = feedByAppId(sp, c.r.text("feedId"));
			if (f == null) {
				return refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在");
			}
			f.praises.remove(c.me);
			if ("1".equals(c.r.text("isPraise"))) {
				f.praises.add(c.me);
			}
			return done();
		case "feed-tops":
			f = feedByAppId(sp, c.r.text("feedId"));
			if (f == null) {
				return refuse(404, "BXC_FEED_NOT_FOUND", "动态不存在");
			}
			if (!manager(c.member)) {
				return refuse(403, "BXC_NOT_ALLOWED", "只有老师可以置顶");
			}
			f.isTop = "1".equals(c.r.text("isTop")) ? "1" : "0";
			return done();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- bxc-space-course

	private static Course course(Space sp, String id) {
		for (Course co : sp.courses) {
			if (co.id.equals(id)) {
				return co;
			}
		}
		return null;
	}

	private static Lesson lesson(Space sp, String id) {
		for (Course co : sp.courses) {
			for (Lesson l : co.lessons) {
				if (l.id.equals(id)) {
					return l;
				}
			}
		}
		return null;
	}

	private static Question question(Space sp, String id) {
		for (Course co : sp.courses) {
			for (Lesson l : co.lessons) {
				for (Question q : l.questions) {
					if (q.id.equals(id)) {
						return q;
					}
				}
			}
		}
		return null;
	}

	private Map<String, Object> lessonBean(Lesson l, boolean topics) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", l.id);
		m.put("lessonName", l.lessonName);
		m.put("status", l.status);
		m.put("description", l.description);
		if (topics) {
			m.put("topicList", l.topics);
		}
		return m;
	}

	private Map<String, Object> courseBean(Call c, Course co, boolean detail) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", co.id);
		m.put("ownerId", co.ownerId);
		m.put("courseName", co.courseName);
		m.put("fullName", name(c.s, co.ownerId));
		m.put("coverUrl", "");
		m.put("userAvatar", avatar(c.s, co.ownerId));
		m.put("description", co.description);
		m.put("openTime", co.openTime);
		int learned = 0;
		List<Map<String, Object>> open = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Lesson l : co.lessons) {
			learned += l.learned.size();
			if ("0".equals(l.status)) {
				open.add(lessonBean(l, false));
			}
			all.add(lessonBean(l, false));
		}
		m.put("recordNum", learned);
		m.put("latestLessons", open);
		if (detail) {
			m.put("allLessons", all);
		}
		return m;
	}

	private Map<String, Object> questionBean(Call c, Question q) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", q.id);
		m.put("userId", q.userId);
		m.put("fullName", name(c.s, q.userId));
		m.put("content", q.content);
		m.put("createTime", q.createTime);
		m.put("recordNum", q.answers.size());
		m.put("topicName", q.topicName);
		return m;
	}

	private Object coursePath(Call c, String what, String[] rest) {
		Space sp = c.sp;
		Lesson l;
		Question q;
		switch (what) {
		case "courses":
			if (rest.length == 0) {
				c.member.bubbles.put("COURSE", "0");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Course co : sp.courses) {
					list.add(courseBean(c, co, false));
				}
				return page(list, c.r.param("pageNumber"));
			}
			Course co = course(sp, rest[0]);
			return co == null ? refuse(404, "BXC_COURSE_NOT_FOUND", "课程不存在") : courseBean(c, co, true);
		case "course-lessons":
		case "course-opened-lessons":
			if (rest.length == 0) {
				co = course(sp, c.r.text("courseId"));
				if (co == null) {
					return refuse(404, "BXC_COURSE_NOT_FOUND", "课程不存在");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Lesson each : co.lessons) {
					if ("course-lessons".equals(what) || "0".equals(each.status)) {
						list.add(lessonBean(each, false));
					}
				}
				return list;
			}
			l = lesson(sp, rest[0]);
			if (l == null) {
				return refuse(404, "BXC_LESSON_NOT_FOUND", "课时不存在");
			}
			if (rest.length == 1) {
				return lessonBean(l, true);
			}
			if (!"status".equals(rest[1]) || !"PUT".equals(c.method)) {
				return null;
			}
			if (!manager(c.member)) {
				return refuse(403, "BXC_NOT_ALLOWED", "只有老师可以开关课时");
			}
			l.status = "0".equals(c.r.text("status")) ? "0" : "1";
			if ("0".equals(l.status)) {
				bubble(sp, "COURSE", c.me);
				for (Course each : sp.courses) {
					if (each.lessons.contains(l)) {
						removeFeeds(sp, "COURSEFEEDS", each.id);
						addFeed(sp, c.me, "COURSEFEEDS", each.courseName, l.lessonName, each.id);
					}
				}
			}
			return done();
		case "lesson-performance":
			l = rest.length == 1 ? lesson(sp, rest[0]) : null;
			if (l == null) {
				return refuse(404, "BXC_LESSON_NOT_FOUND", "课时不存在");
			}
			if (!l.learned.contains(c.me)) {
				l.learned.add(c.me);
			}
			return done();
		case "course-faq-questions":
			if ("GET".equals(c.method)) {
				l = lesson(sp, c.r.text("lessonId"));
				if (l == null) {
					return refuse(404, "BXC_LESSON_NOT_FOUND", "课时不存在");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = l.questions.size() - 1; i >= 0; i--) {
					list.add(questionBean(c, l.questions.get(i)));
				}
				return page(list, c.r.param("pageNumber"));
			}
			if ("DELETE".equals(c.method)) {
				q = question(sp, c.r.text("faqId"));
				if (q == null) {
					return refuse(404, "BXC_FAQ_NOT_FOUND", "问题不存在");
				}
				if (!q.userId.equals(c.me) && !manager(c.member)) {
					return refuse(403, "BXC_NOT_ALLOWED", "只能删除自己的问题");
				}
				for (Course each : sp.courses) {
					for (Lesson el : each.lessons) {
						el.questions.remove(q);
					}
				}
				return done();
			}
			l = lesson(sp, c.r.text("lessonId"));
			if (l == null) {
				return refuse(404, "BXC_LESSON_NOT_FOUND", "课时不存在");
			}
			if (c.r.text("content").isEmpty()) {
				return refuse(400, "BXC_CONTENT_EMPTY", "问题不能为空");
			}
			q = new Question();
			q.id = newId("faq");
			q.userId = c.me;
			q.content = c.r.text("content");
			q.createTime = now();
			l.questions.add(q);
			return questionBean(c, q);
		case "course-faq-answers":
			q = question(sp, c.r.text("faqId"));
			if (q == null) {
				return refuse(404, "BXC_FAQ_NOT_FOUND", "问题不存在");
			}
			if ("GET".equals(c.method)) {
				return page(q.answers, c.r.param("pageNumber"));
			}
			if ("DELETE".equals(c.method)) {
				for (Iterator<Map<String, Object>> it = q.answers.iterator(); it.hasNext();) {
					Map<String, Object> a = it.next();
					if (c.r.text("commentId").equals(a.get("id"))) {
						if (!c.me.equals(a.get("userId")) && !manager(c.member)) {
							return refuse(403, "BXC_NOT_ALLOWED", "只能删除自己的回答");
						}
						it.remove();
						return done();
					}
				}
				return refuse(404, "BXC_ANSWER_NOT_FOUND", "回答不存在");
			}
			if (c.r.text("content").isEmpty()) {
				return refuse(400, "BXC_CONTENT_EMPTY", "回答不能为空");
			}
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			a.put("id", newId("ans"));
			a.put("userId", c.me);
			a.put("fullName", name(c.s, c.me));
			a.put("content", c.r.text("content"));
			a.put("createTime", now());
			a.put("recordNum", 0);
			q.answers.add(a);
			return a;
		default:
			return null;
		}
	}
}
