/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The homework paths of a class space (bxc-space-homework: homework, subjects, standards, user
 * works, evaluations, remarks, summaries, excellent works with comments, praises and tip-offs),
 * the learning feedback paths (bxc-space-notice .../feedbacks, feedback-replies, feedback-records)
 * and the space file upload (bxc-space-file). New-generation answers: bare JSON, failures as
 * HTTP status with {status, statusCode, code, message}; PUT/DELETE come as POST with _method.
 * A space's members and their roles are the class space stand-in's (SpaceApi: "6" admin, "1"
 * teacher, "3" parent, "4" student); a parent's child is the app account bound to the parent's
 * child. Each space gets the seeded subjects on first use.
 */
package schoolstub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class HomeworkApi implements StubServer.Area {

	/** The seeded class space. */
	static final String SPACE = "clz2001";

	private static final Pattern HW = Pattern.compile("/bxc-space-homework/mobile/api/space/v1/([^/]+)/([a-z-]+)/?(.*)");
	private static final Pattern FB = Pattern.compile("/bxc-space-notice/mobile/api/space/v1/([^/]+)/(feedbacks|feedback-replies|feedback-records)/?(.*)");
	private static final Pattern PAGE = Pattern.compile("/bxc-space-homework/phonepage/homework/([^/]+)/(statPage|scorePage|userScorePage)/?(.*)");
	private static final String UPLOAD = "/bxc-space-file/mobile/api/fileUpload";
	private static final int HW_PAGE = 10;
	private static final int FB_PAGE = 20;

	static final class Subject {
		String subjectId, subjectName, subjectUrl;
	}

	static final class Work {
		String id, userId, content = "", submitTime = "", score = "", remark = "", standard = "";
		String isRead = "0", isSubmit = "0", isEvaluate = "0", isExcellent = "0";
		List<String> files = new ArrayList<String>();
		Homework hw;
	}

	static final class Homework {
		String id, userId, title, content, subjectId, submitRequired, suggestTime, standard, summary = "", createTime;
		boolean toAll;
		List<String> files = new ArrayList<String>();
		List<Work> works = new ArrayList<Work>();
	}

	static final class Comment {
		String id, userId, content, targetUserId, targetFullName, createTime;
	}

	static final class Excellent {
		String id, userId, referrerId, title, reason, subjectId, standard, score, userWorkId, createTime;
		List<String> files = new ArrayList<String>();
		List<Comment> comments = new ArrayList<Comment>();
		Set<String> praises = new LinkedHashSet<String>();
	}

	static final class Reply {
		String id, userId, content, createTime;
	}

	static final class Feedback {
		String id, ownerId, content, createTime;
		List<String> files = new ArrayList<String>();
		List<String> toUserIds = new ArrayList<String>();
		Set<String> read = new LinkedHashSet<String>();
		List<Reply> replies = new ArrayList<Reply>();
	}

	static final class Space {
		final String id;
		final Map<String, String> roles = new LinkedHashMap<String, String>();
		final Map<String, String> childOf = new HashMap<String, String>();
		final List<Subject> subjects = new ArrayList<Subject>();
		final List<Homework> homework = new ArrayList<Homework>();
		final List<Excellent> excellents = new ArrayList<Excellent>();
		final List<Feedback> feedbacks = new ArrayList<Feedback>();

		Space(String id) {
			this.id = id;
		}
	}

	private final JsonObject seed;
	private final SpaceApi classSpaces;
	private final Map<String, Space> spaces = new LinkedHashMap<String, Space>();
	/** Uploaded space files by id: {url, name, category}. */
	private final Map<String, Map<String, Object>> files = new HashMap<String, Map<String, Object>>();
	private int nextId = 1;

	HomeworkApi(SpaceApi classSpaces) {
		this.classSpaces = classSpaces;
		seed = JsonParser.parseString("{subjects:[{subjectId:'sj1',subjectName:'语文'},{subjectId:'sj2',subjectName:'数学'},"
				+ "{subjectId:'sj3',subjectName:'英语'}],standards:[{name:'五星制',values:'1,2,3,4,5',type:1},"
				+ "{name:'ABCD制',values:'A,B,C,D',type:1},{name:'分值制',values:'100',type:0}],"
				+ "remarks:['完成得很好，继续保持','书写认真','请注意订正错题']}").getAsJsonObject();
		space(SPACE);
	}

	private Space space(String id) {
		Space sp = spaces.get(id);
		if (sp == null) {
			sp = new Space(id);
			for (JsonElement e : seed.getAsJsonArray("subjects")) {
				JsonObject o = e.getAsJsonObject();
				Subject s = new Subject();
				s.subjectId = o.get("subjectId").getAsString();
				s.subjectName = o.get("subjectName").getAsString();
				s.subjectUrl = "";
				sp.subjects.add(s);
			}
			spaces.put(id, sp);
		}
		return sp;
	}

	/** The space with its members as the class space stand-in has them now. */
	private Space members(Space sp, SchoolState s) {
		sp.roles.clear();
		sp.childOf.clear();
		sp.roles.putAll(classSpaces.roles(sp.id));
		for (Map.Entry<String, String> e : sp.roles.entrySet()) {
			SchoolState.User u = s.user(e.getKey());
			if ("3".equals(e.getValue()) && u != null && !s.childrenOf(u).isEmpty()) {
				sp.childOf.put(u.userId, s.childrenOf(u).get(0).userId);
			}
		}
		return sp;
	}

	@Override
	public synchronized Object route(Req r, SchoolState s) throws IOException {
		String p = r.path;
		Matcher hw = HW.matcher(p);
		Matcher fb = FB.matcher(p);
		Matcher page = PAGE.matcher(p);
		boolean upload = p.equals(UPLOAD);
		if (!hw.matches() && !fb.matches() && !page.matches() && !upload) {
			return null;
		}
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return new StubServer.Status(401, SchoolState.noSession());
		}
		String me = session.user.userId;
		if (upload) {
			return upload(r, s);
		}
		Matcher m = hw.matches() ? hw : fb.matches() ? fb : page;
		Space sp = members(space(m.group(1)), s);
		String role = sp.roles.get(me);
		if (role == null) {
			return refuse(403, "NOT_MEMBER", "您不是该班级的成员");
		}
		String method = "POST".equals(r.method) && !r.text("_method").isEmpty() ? r.text("_method").toUpperCase() : r.method;
		String what = m.group(2);
		String id = m.group(3);
		Ctx c = new Ctx(s, sp, me, role, r, method);
		if (hw.matches()) {
			return homework(c, what, id);
		}
		if (page.matches()) {
			return page(c, what, id);
		}
		return feedback(c, what, id);
	}

	/** What one request works with. */
	private static final class Ctx {
		final SchoolState s;
		final Space sp;
		final String me, role, method;
		final Req r;

		Ctx(SchoolState s, Space sp, String me, String role, Req r, String method) {
			this.s = s;
			this.sp = sp;
			this.me = me;
			this.role = role;
			this.r = r;
			this.method = method;
		}

		boolean teacher() {
			return "1".equals(role) || "6".equals(role);
		}

		/** The student whose homework the caller sees: self, or a parent's child. */
		String student() {
			return sp.childOf.containsKey(me) ? sp.childOf.get(me) : me;
		}
	}

	private Object homework(Ctx c, String what, String id) {
		boolean get = "GET".equals(c.method);
		switch (what) {
		case "homeworks":
			if (id.isEmpty()) {
				return get ? homeworkList(c) : publish(c);
			}
			return get ? homeworkDetail(c, id) : deleteHomework(c, id);
		case "homework-subjects":
			return c.sp.subjects;
		case "homework-standards":
			return seed.getAsJsonArray("standards");
		case "homework-remarks":
			return remarks(c);
		case "homework-userworks":
			if (id.isEmpty()) {
				return userworks(c, c.r.text("homeworkId"));
			}
			if (id.endsWith("/detail")) {
				return statusLists(c, id.substring(0, id.length() - "/detail".length()));
			}
			if (id.endsWith("/evaluate")) {
				return evaluateDetail(c, id.substring(0, id.length() - "/evaluate".length()));
			}
			return get ? userworkDetail(c, id) : submit(c, id);
		case "homework-userwork-evaluates":
			return evaluate(c, id);
		case "homework-offline-evaluates":
			return get ? offline(c, id) : offlineSave(c, id);
		case "homework-summarys":
			return summary(c, id);
		case "homework-replications":
			return copy(c);
		case "homework-excellents":
			if (id.isEmpty()) {
				return get ? excellentList(c) : publishExcellent(c);
			}
			return get ? excellentDetail(c, id) : deleteExcellent(c, id);
		case "homework-excellent-comments":
			if (get) {
				return comments(c, id);
			}
			return id.isEmpty() ? comment(c) : deleteComment(c, id);
		case "homework-excellent-praises":
			return praise(c);
		case "homework-excellent-users":
			return excellentUsers(c, id);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Object refuse(int code, String key, String message) {
		return new StubServer.Status(code, SchoolState.fail(code, key, message));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private String newId(String prefix) {
		return prefix + (nextId++);
	}

	private String name(SchoolState s, String userId) {
		SchoolState.User u = s.user(userId);
		return u == null ? userId : (u.trueName != null && !u.trueName.isEmpty() ? u.trueName : u.name);
	}

	private String avatar(SchoolState s, String userId) {
		SchoolState.User u = s.user(userId);
		return u == null || u.avatarUrl == null ? "" : u.avatarUrl;
	}

	private static List<String> csv(String value) {
		List<String> out = new ArrayList<String>();
		for (String v : value.split(",")) {
			if (!v.trim().isEmpty()) {
				out.add(v.trim());
			}
		}
		return out;
	}

	private List<Map<String, Object>> fileList(List<String> ids) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String id : ids) {
			if (files.containsKey(id)) {
				out.add(files.get(id));
			}
		}
		return out;
	}

	private Subject subject(Space sp, String subjectId) {
		for (Subject s : sp.subjects) {
			if (s.subjectId.equals(subjectId)) {
				return s;
			}
		}
		return null;
	}

	private static int page(Req r) {
		try {
			return Math.max(0, Integer.parseInt(r.text("pageNumber")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static <T> List<T> slice(List<T> all, int page, int size) {
		int from = Math.min(all.size(), page * size);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	private Homework findHomework(Space sp, String id) {
		for (Homework h : sp.homework) {
			if (h.id.equals(id)) {
				return h;
			}
		}
		return null;
	}

	private Work findWork(Space sp, String id) {
		for (Homework h : sp.homework) {
			for (Work w : h.works) {
				if (w.id.equals(id)) {
					return w;
				}
			}
		}
		return null;
	}

	/** Who may evaluate, summarise or delete a homework: its publisher, or the space's admin (6). */
	private static boolean manages(Ctx c, Homework h) {
		return h.userId.equals(c.me) || "6".equals(c.role);
	}

	private static String standardValues(JsonArray standards, String name) {
		for (JsonElement e : standards) {
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
				return e.getAsJsonObject().get("values").getAsString();
			}
		}
		return "";
	}

	/** "0" for a standard marked by typing a score, "1" for one marked by choosing among its values. */
	private String standardType(String name) {
		for (JsonElement e : seed.getAsJsonArray("standards")) {
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
				return e.getAsJsonObject().get("type").getAsString();
			}
		}
		return "";
	}

	private static int count(Homework h, String flag) {
		int n = 0;
		for (Work w : h.works) {
			String v = "read".equals(flag) ? w.isRead : "submit".equals(flag) ? w.isSubmit : w.isEvaluate;
			n += "1".equals(v) ? 1 : 0;
		}
		return n;
	}

	/** A homework counts as evaluated once every work of it is. */
	private static String evaluated(Homework h) {
		return !h.works.isEmpty() && count(h, "evaluate") == h.works.size() ? "1" : "0";
	}

	private Map<String, Object> homeworkFields(Ctx c, Homework h) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Subject sub = subject(c.sp, h.subjectId);
		m.put("id", h.id);
		m.put("userId", h.userId);
		m.put("fullName", name(c.s, h.userId));
		m.put("avatar", avatar(c.s, h.userId));
		m.put("title", h.title);
		m.put("content", h.content);
		m.put("subjectId", h.subjectId);
		m.put("subjectName", sub == null ? "" : sub.subjectName);
		m.put("subjectUrl", sub == null ? "" : sub.subjectUrl);
		m.put("submitRequired", h.submitRequired);
		m.put("suggestTime", h.suggestTime);
		m.put("standard", h.standard);
		m.put("standardType", standardType(h.standard));
		m.put("standardValues", standardValues(seed.getAsJsonArray("standards"), h.standard));
		m.put("createTime", h.createTime);
		m.put("summary", h.summary);
		m.put("fileList", fileList(h.files));
		return m;
	}

	// ---------------------------------------------------------------- homework

	private Object homeworkList(Ctx c) {
		String subjectId = c.r.text("subjectId");
		String publisherId = c.r.text("publisherId");
		String evaluatedStatus = c.r.text("evaluatedStatus");
		String isSubmit = c.r.text("isSubmit");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = c.sp.homework.size() - 1; i >= 0; i--) {
			Homework h = c.sp.homework.get(i);
			if (!subjectId.isEmpty() && !subjectId.equals(h.subjectId)
					|| !publisherId.isEmpty() && !publisherId.equals(h.userId)) {
				continue;
			}
			Map<String, Object> row = homeworkFields(c, h);
			if (c.teacher()) {
				if (!evaluatedStatus.isEmpty() && !evaluatedStatus.equals(evaluated(h))) {
					continue;
				}
				row.put("isEvaluated", evaluated(h));
				row.put("readNum", count(h, "read"));
				row.put("submitNum", count(h, "submit"));
				row.put("evaluatedNum", count(h, "evaluate"));
				row.put("publishedNum", h.works.size());
			} else {
				Work w = workOf(h, c.student());
				if (w == null || !evaluatedStatus.isEmpty() && !evaluatedStatus.equals(w.isEvaluate)
						|| !isSubmit.isEmpty() && !isSubmit.equals(w.isSubmit)) {
					continue;
				}
				row.put("userWorkId", w.id);
				row.put("isSubmit", w.isSubmit);
				row.put("isEvaluated", w.isEvaluate);
				row.put("score", w.score);
				row.put("isExcellent", w.isExcellent);
			}
			rows.add(row);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("count", rows.size());
		out.put("data", slice(rows, page(c.r), HW_PAGE));
		return out;
	}

	private static Work workOf(Homework h, String userId) {
		for (Work w : h.works) {
			if (w.userId.equals(userId)) {
				return w;
			}
		}
		return null;
	}

	private List<String> students(Space sp) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> e : sp.roles.entrySet()) {
			if ("4".equals(e.getValue())) {
				out.add(e.getKey());
			}
		}
		return out;
	}

	private Object publish(Ctx c) {
		if (!c.teacher()) {
			return refuse(403, "NOT_TEACHER", "只有老师可以布置作业");
		}
		if (c.r.text("title").isEmpty() || subject(c.sp, c.r.text("subjectId")) == null) {
			return refuse(400, "BAD_HOMEWORK", "作业标题和学科不能为空");
		}
		Homework h = new Homework();
		h.id = newId("hw");
		h.userId = c.me;
		h.title = c.r.text("title");
		h.content = c.r.text("content");
		h.subjectId = c.r.text("subjectId");
		h.submitRequired = "1".equals(c.r.text("submitRequired")) ? "1" : "0";
		h.suggestTime = c.r.text("suggestTime");
		h.standard = c.r.text("standard");
		h.createTime = now();
		h.files.addAll(csv(c.r.text("attachment")));
		h.toAll = !"0".equals(c.r.text("isToAll"));
		List<String> to = h.toAll ? students(c.sp) : csv(c.r.text("toUserIds"));
		assign(c.sp, h, to);
		c.sp.homework.add(h);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("homeworkId", h.id);
		return out;
	}

	private void assign(Space sp, Homework h, List<String> to) {
		for (String userId : to) {
			if (!"4".equals(sp.roles.get(userId))) {
				continue;
			}
			Work w = new Work();
			w.id = newId("uw");
			w.userId = userId;
			w.hw = h;
			h.works.add(w);
		}
	}

	private Object homeworkDetail(Ctx c, String id) {
		Homework h = findHomework(c.sp, id);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		Map<String, Object> m = homeworkFields(c, h);
		m.put("isEvaluated", evaluated(h));
		m.put("readNum", count(h, "read"));
		m.put("submitNum", count(h, "submit"));
		m.put("evaluatedNum", count(h, "evaluate"));
		m.put("publishedNum", h.works.size());
		List<String> to = new ArrayList<String>();
		for (Work w : h.works) {
			to.add(w.userId);
		}
		m.put("toUserIds", String.join(",", to));
		return m;
	}

	private Object deleteHomework(Ctx c, String id) {
		Homework h = findHomework(c.sp, id);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		if (!"DELETE".equals(c.method) || !manages(c, h)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以删除作业");
		}
		c.sp.homework.remove(h);
		return new LinkedHashMap<String, Object>();
	}

	private Object remarks(Ctx c) {
		Set<String> texts = new LinkedHashSet<String>();
		for (JsonElement e : seed.getAsJsonArray("remarks")) {
			texts.add(e.getAsString());
		}
		for (Homework h : c.sp.homework) {
			for (Work w : h.works) {
				if (h.userId.equals(c.me) && !w.remark.isEmpty()) {
					texts.add(w.remark);
				}
			}
		}
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String t : texts) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("content", t);
			data.add(m);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("data", data);
		return out;
	}

	private Object userworks(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Work w : h.works) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("userWorkId", w.id);
			m.put("avatar", avatar(c.s, w.userId));
			m.put("fullName", name(c.s, w.userId));
			m.put("isSubmit", w.isSubmit);
			m.put("isEvaluate", w.isEvaluate);
			m.put("isRead", w.isRead);
			m.put("isExcellent", w.isExcellent);
			out.add(m);
		}
		return out;
	}

	private Object statusLists(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		String[] keys = { "evaluateData", "unEvaluateData", "submitData", "unSubmitData", "readData", "unReadData" };
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String k : keys) {
			out.put(k, new ArrayList<Map<String, Object>>());
		}
		for (Work w : h.works) {
			Map<String, Object> u = new LinkedHashMap<String, Object>();
			u.put("avatar", avatar(c.s, w.userId));
			u.put("fullName", name(c.s, w.userId));
			add(out, "1".equals(w.isEvaluate) ? "evaluateData" : "unEvaluateData", u);
			add(out, "1".equals(w.isSubmit) ? "submitData" : "unSubmitData", u);
			add(out, "1".equals(w.isRead) ? "readData" : "unReadData", u);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static void add(Map<String, Object> lists, String key, Map<String, Object> item) {
		((List<Map<String, Object>>) lists.get(key)).add(item);
	}

	/** The work as the teacher marks it: the student's answer, with the homework's standard. */
	private Object evaluateDetail(Ctx c, String userWorkId) {
		Work w = findWork(c.sp, userWorkId);
		if (w == null) {
			return refuse(404, "NO_USERWORK", "作业不存在");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userWorkId", w.id);
		m.put("userAvatar", avatar(c.s, w.userId));
		m.put("fullName", name(c.s, w.userId));
		m.put("submitTime", w.submitTime);
		m.put("content", w.content);
		m.put("fileList", fileList(w.files));
		m.put("isSubmit", w.isSubmit);
		m.put("isExcellent", w.isExcellent);
		m.put("remark", w.remark);
		m.put("score", w.score);
		m.put("standard", w.hw.standard);
		m.put("standardValues", standardValues(seed.getAsJsonArray("standards"), w.hw.standard));
		return m;
	}

	/** The student's (or parent's) view: the homework, and the own answer and result; read from now on. */
	private Object userworkDetail(Ctx c, String userWorkId) {
		Work w = findWork(c.sp, userWorkId);
		if (w == null) {
			return refuse(404, "NO_USERWORK", "作业不存在");
		}
		if (!c.teacher() && !w.userId.equals(c.student())) {
			return refuse(403, "NOT_YOURS", "这不是您的作业");
		}
		if (w.userId.equals(c.me)) {
			w.isRead = "1";
		}
		Map<String, Object> m = homeworkFields(c, w.hw);
		// the screen shows fullName as the one who did the work, and summary as the evaluation's text
		m.put("fullName", name(c.s, w.userId));
		m.put("summary", w.remark);
		m.put("userWorkId", w.id);
		m.put("isEvaluated", w.isEvaluate);
		m.put("score", w.score);
		m.put("remark", w.remark);
		m.put("isExcellent", w.isExcellent);
		m.put("isSubmit", w.isSubmit);
		m.put("submitTime", w.submitTime);
		m.put("userContent", w.content);
		m.put("userFullName", name(c.s, w.userId));
		m.put("userAvatar", avatar(c.s, w.userId));
		m.put("userFileList", fileList(w.files));
		return m;
	}

	private Object submit(Ctx c, String userWorkId) {
		Work w = findWork(c.sp, userWorkId);
		if (w == null) {
			return refuse(404, "NO_USERWORK", "作业不存在");
		}
		if (!"PUT".equals(c.method) || !w.userId.equals(c.me)) {
			return refuse(403, "NOT_YOURS", "只有学生本人可以提交作业");
		}
		if (!"1".equals(w.hw.submitRequired)) {
			return refuse(400, "NO_SUBMIT", "该作业无需在线提交");
		}
		if ("1".equals(w.isEvaluate)) {
			return refuse(400, "EVALUATED", "作业已批复，不能再提交");
		}
		w.content = c.r.text("content");
		w.files = csv(c.r.text("attachment"));
		w.isSubmit = "1";
		w.isRead = "1";
		w.submitTime = now();
		return new LinkedHashMap<String, Object>();
	}

	private Object evaluate(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		Work w = findWork(c.sp, c.r.text("userWorkId"));
		if (h == null || w == null || w.hw != h) {
			return refuse(404, "NO_USERWORK", "作业不存在");
		}
		if (!manages(c, h)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以批复");
		}
		Object bad = mark(w, c.r.text("standard"), c.r.text("score"), c.r.text("remark"));
		if (bad != null) {
			return bad;
		}
		w.isExcellent = "1".equals(c.r.text("isExcellent")) ? "1" : "0";
		Excellent e = excellentOf(c.sp, w);
		if ("1".equals(w.isExcellent) && e == null) {
			e = new Excellent();
			e.id = newId("ex");
			e.userId = w.userId;
			e.referrerId = c.me;
			e.title = h.title;
			e.subjectId = h.subjectId;
			e.userWorkId = w.id;
			e.createTime = now();
			c.sp.excellents.add(e);
		} else if (!"1".equals(w.isExcellent) && e != null) {
			c.sp.excellents.remove(e);
		}
		if (e != null) {
			e.reason = w.remark;
			e.standard = w.standard;
			e.score = w.score;
		}
		return new LinkedHashMap<String, Object>();
	}

	/** The excellent-work entry made when the work was marked excellent, or null. */
	private static Excellent excellentOf(Space sp, Work w) {
		for (Excellent e : sp.excellents) {
			if (w.id.equals(e.userWorkId)) {
				return e;
			}
		}
		return null;
	}

	/** Stores one mark after checking the score against the homework's standard; null when stored. */
	private Object mark(Work w, String standard, String score, String remark) {
		String values = standardValues(seed.getAsJsonArray("standards"), w.hw.standard);
		boolean ok;
		if ("分值制".equals(w.hw.standard)) {
			try {
				double v = Double.parseDouble(score);
				ok = v >= 0 && v <= Double.parseDouble(values);
			} catch (NumberFormatException e) {
				ok = false;
			}
		} else {
			ok = Arrays.asList(values.split(",")).contains(score);
		}
		if (!ok) {
			return refuse(400, "BAD_SCORE", "评分不符合评价标准：" + w.hw.standard);
		}
		w.score = score;
		w.remark = remark;
		w.standard = standard.isEmpty() ? w.hw.standard : standard;
		w.isEvaluate = "1";
		w.isRead = "1";
		return null;
	}

	private Object offline(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		String isEvaluate = c.r.text("isEvaluate");
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		Subject sub = subject(c.sp, h.subjectId);
		out.put("title", h.title);
		out.put("subjectUrl", sub == null ? "" : sub.subjectUrl);
		out.put("createTime", h.createTime);
		out.put("standard", h.standard);
		out.put("standardType", standardType(h.standard));
		out.put("standardValues", standardValues(seed.getAsJsonArray("standards"), h.standard));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (Work w : h.works) {
			if (!isEvaluate.isEmpty() && !isEvaluate.equals(w.isEvaluate)) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("userWorkId", w.id);
			m.put("userAvatar", avatar(c.s, w.userId));
			m.put("fullName", name(c.s, w.userId));
			m.put("score", w.score);
			m.put("remark", w.remark);
			m.put("isSubmit", w.isSubmit);
			data.add(m);
		}
		out.put("data", data);
		return out;
	}

	private Object offlineSave(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		if (!"PUT".equals(c.method) || !manages(c, h)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以批复");
		}
		JsonArray list = JsonParser.parseString(c.r.text("userEvaluates")).getAsJsonArray();
		for (JsonElement e : list) {
			JsonObject o = e.getAsJsonObject();
			Work w = findWork(c.sp, str(o, "userWorkId"));
			if (w == null || w.hw != h) {
				return refuse(404, "NO_USERWORK", "作业不存在");
			}
			Object bad = mark(w, str(o, "standard"), str(o, "score"), str(o, "remark"));
			if (bad != null) {
				return bad;
			}
			if (!str(o, "isSubmit").isEmpty()) {
				w.isSubmit = str(o, "isSubmit");
			}
		}
		return new LinkedHashMap<String, Object>();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private Object summary(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		if (!"PUT".equals(c.method) || !manages(c, h)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以写总评");
		}
		h.summary = c.r.text("summary");
		return new LinkedHashMap<String, Object>();
	}

	private Object copy(Ctx c) {
		Homework from = findHomework(c.sp, c.r.text("fromHomeworkId"));
		if (from == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		if (!manages(c, from)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以复制作业");
		}
		List<String> ids = new ArrayList<String>();
		for (String clazzId : csv(c.r.text("toClazzIds"))) {
			Space to = members(space(clazzId), c.s);
			if (!"1".equals(to.roles.get(c.me)) && !"6".equals(to.roles.get(c.me))) {
				return refuse(403, "NOT_TEACHER", "您不是该班级的老师");
			}
			Homework h = new Homework();
			h.id = newId("hw");
			h.userId = c.me;
			h.title = from.title;
			h.content = from.content;
			h.subjectId = from.subjectId;
			h.submitRequired = from.submitRequired;
			h.suggestTime = from.suggestTime;
			h.standard = from.standard;
			h.createTime = now();
			h.files.addAll(from.files);
			h.toAll = true;
			assign(to, h, students(to));
			to.homework.add(h);
			ids.add(h.id);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("homeworkIds", ids);
		return out;
	}

	// ---------------------------------------------------------------- excellent works

	private Excellent findExcellent(Space sp, String id) {
		for (Excellent e : sp.excellents) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	private Map<String, Object> excellentFields(Ctx c, Excellent e) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Subject sub = subject(c.sp, e.subjectId);
		Work w = e.userWorkId == null ? null : findWork(c.sp, e.userWorkId);
		m.put("id", e.id);
		m.put("userId", e.userId);
		m.put("fullName", name(c.s, e.userId));
		m.put("avatar", avatar(c.s, e.userId));
		m.put("referrerId", e.referrerId);
		m.put("referrerName", name(c.s, e.referrerId));
		m.put("referrerAvatar", avatar(c.s, e.referrerId));
		m.put("title", e.title);
		m.put("content", w == null ? "" : w.hw.content);
		m.put("userContent", w == null ? "" : w.content);
		m.put("reason", e.reason);
		m.put("remark", e.reason);
		m.put("subjectId", e.subjectId);
		m.put("subjectName", sub == null ? "" : sub.subjectName);
		m.put("subjectShortName", sub == null ? "" : sub.subjectName.substring(0, 1));
		m.put("subjectUrl", sub == null ? "" : sub.subjectUrl);
		m.put("standard", e.standard);
		m.put("score", e.score);
		m.put("userWorkId", e.userWorkId);
		m.put("createTime", e.createTime);
		m.put("commentCount", String.valueOf(e.comments.size()));
		m.put("praiseCount", String.valueOf(e.praises.size()));
		m.put("isPraise", e.praises.contains(c.me) ? "1" : "0");
		m.put("fileList", fileList(e.files));
		m.put("userFileList", w == null ? new ArrayList<Object>() : fileList(w.files));
		return m;
	}

	private Object excellentList(Ctx c) {
		String subjectId = c.r.text("subjectId");
		String studentId = c.r.text("studentId");
		String publisherId = c.r.text("publisherId");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = c.sp.excellents.size() - 1; i >= 0; i--) {
			Excellent e = c.sp.excellents.get(i);
			if (!subjectId.isEmpty() && !subjectId.equals(e.subjectId) || !studentId.isEmpty() && !studentId.equals(e.userId)
					|| !publisherId.isEmpty() && !publisherId.equals(e.referrerId)) {
				continue;
			}
			rows.add(excellentFields(c, e));
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("count", rows.size());
		out.put("data", slice(rows, page(c.r), HW_PAGE));
		return out;
	}

	private Object publishExcellent(Ctx c) {
		if (!c.teacher()) {
			return refuse(403, "NOT_TEACHER", "只有老师可以推荐优秀作业");
		}
		String student = c.r.text("toUserId");
		if (!"4".equals(c.sp.roles.get(student)) || c.r.text("title").isEmpty()) {
			return refuse(400, "BAD_EXCELLENT", "请填写标题并选择一名学生");
		}
		Excellent e = new Excellent();
		e.id = newId("ex");
		e.userId = student;
		e.referrerId = c.me;
		e.title = c.r.text("title");
		e.reason = c.r.text("reason");
		e.subjectId = c.r.text("subjectId");
		e.standard = c.r.text("standard");
		e.score = c.r.text("score");
		e.createTime = now();
		e.files.addAll(csv(c.r.text("attachment")));
		c.sp.excellents.add(e);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", e.id);
		return out;
	}

	private Object excellentDetail(Ctx c, String id) {
		Excellent e = findExcellent(c.sp, id);
		return e == null ? refuse(404, "NO_EXCELLENT", "优秀作业不存在") : excellentFields(c, e);
	}

	private Object deleteExcellent(Ctx c, String id) {
		Excellent e = findExcellent(c.sp, id);
		if (e == null) {
			return refuse(404, "NO_EXCELLENT", "优秀作业不存在");
		}
		if (!"DELETE".equals(c.method) || !e.referrerId.equals(c.me) && !"6".equals(c.role)) {
			return refuse(403, "NOT_ALLOWED", "只有推荐人或管理员可以删除");
		}
		c.sp.excellents.remove(e);
		return new LinkedHashMap<String, Object>();
	}

	private Object comments(Ctx c, String id) {
		Excellent e = findExcellent(c.sp, id);
		if (e == null) {
			return refuse(404, "NO_EXCELLENT", "优秀作业不存在");
		}
		List<Map<String, Object>> praises = new ArrayList<Map<String, Object>>();
		for (String userId : e.praises) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("userId", userId);
			m.put("fullName", name(c.s, userId));
			praises.add(m);
		}
		List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
		for (Comment k : e.comments) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", k.id);
			m.put("userId", k.userId);
			m.put("fullName", name(c.s, k.userId));
			m.put("avatar", avatar(c.s, k.userId));
			m.put("targetUserId", k.targetUserId);
			m.put("targetFullName", k.targetFullName);
			m.put("createTime", k.createTime);
			m.put("content", k.content);
			comments.add(m);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("praiseData", praises);
		out.put("commentData", comments);
		return out;
	}

	private Object comment(Ctx c) {
		Excellent e = findExcellent(c.sp, c.r.text("targetId"));
		if (e == null) {
			return refuse(404, "NO_EXCELLENT", "优秀作业不存在");
		}
		if (c.r.text("content").isEmpty()) {
			return refuse(400, "EMPTY_COMMENT", "评论内容不能为空");
		}
		Comment k = new Comment();
		k.id = newId("cm");
		k.userId = c.me;
		k.content = c.r.text("content");
		k.targetUserId = c.r.text("targetUserId");
		k.targetFullName = c.r.text("targetFullName");
		k.createTime = now();
		e.comments.add(k);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", k.id);
		return out;
	}

	private Object deleteComment(Ctx c, String commentId) {
		Excellent e = findExcellent(c.sp, c.r.text("homeworkExcellentId"));
		if (e == null || !"DELETE".equals(c.method)) {
			return refuse(404, "NO_EXCELLENT", "优秀作业不存在");
		}
		for (Comment k : e.comments) {
			if (k.id.equals(commentId)) {
				if (!k.userId.equals(c.me) && !c.teacher()) {
					return refuse(403, "NOT_ALLOWED", "只能删除自己的评论");
				}
				e.comments.remove(k);
				return new LinkedHashMap<String, Object>();
			}
		}
		return refuse(404, "NO_COMMENT", "评论不存在");
	}

	private Object praise(Ctx c) {
		Excellent e = findExcellent(c.sp, c.r.text("homeworkExcellentId"));
		if (e == null) {
			return refuse(404, "NO_EXCELLENT", "优秀作业不存在");
		}
		if ("1".equals(c.r.text("isPraise"))) {
			e.praises.add(c.me);
		} else {
			e.praises.remove(c.me);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("praiseCount", e.praises.size());
		return out;
	}

	/** The excellent works chosen among the works of one homework (marked excellent when evaluated). */
	private Object excellentUsers(Ctx c, String homeworkId) {
		Homework h = findHomework(c.sp, homeworkId);
		if (h == null) {
			return refuse(404, "NO_HOMEWORK", "作业不存在");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Work w : h.works) {
			Excellent e = excellentOf(c.sp, w);
			if (!"1".equals(w.isExcellent) || e == null) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("userId", w.userId);
			m.put("homeworkExcellentId", e.id);
			m.put("remark", w.remark);
			m.put("userAvatar", avatar(c.s, w.userId));
			m.put("fullName", name(c.s, w.userId));
			m.put("standard", w.standard);
			m.put("score", w.score);
			rows.add(m);
		}
		return slice(rows, page(c.r), HW_PAGE);
	}

	// ---------------------------------------------------------------- learning feedback

	private Feedback findFeedback(Space sp, String id) {
		for (Feedback f : sp.feedbacks) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	private Object feedback(Ctx c, String what, String id) {
		boolean get = "GET".equals(c.method);
		if ("feedbacks".equals(what)) {
			if (id.isEmpty()) {
				return get ? feedbackList(c) : publishFeedback(c);
			}
			return get ? feedbackDetail(c, id) : deleteFeedback(c, id);
		}
		Feedback f = findFeedback(c.sp, c.r.text("feedbackId"));
		if (f == null) {
			return refuse(404, "NO_FEEDBACK", "学情反馈不存在");
		}
		if ("feedback-records".equals(what)) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("readData", new ArrayList<Map<String, Object>>());
			out.put("unReadData", new ArrayList<Map<String, Object>>());
			for (String userId : f.toUserIds) {
				Map<String, Object> u = new LinkedHashMap<String, Object>();
				u.put("avatar", avatar(c.s, userId));
				u.put("fullName", name(c.s, userId));
				add(out, f.read.contains(userId) ? "readData" : "unReadData", u);
			}
			return out;
		}
		if (get) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Reply rep : f.replies) {
				if (!c.teacher() && !rep.userId.equals(c.me)) {
					continue;
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", rep.id);
				m.put("userId", rep.userId);
				m.put("fullName", name(c.s, rep.userId));
				m.put("userAvatar", avatar(c.s, rep.userId));
				m.put("replyContent", rep.content);
				m.put("createTime", rep.createTime);
				m.put("isReplied", 1);
				out.add(m);
			}
			return out;
		}
		if (!f.toUserIds.contains(c.me)) {
			return refuse(403, "NOT_RECEIVER", "只有收到反馈的家长或学生可以回复");
		}
		if (replied(f, c.me)) {
			return refuse(400, "REPLIED", "您已回复过");
		}
		if (c.r.text("content").isEmpty()) {
			return refuse(400, "EMPTY_REPLY", "回复内容不能为空");
		}
		Reply rep = new Reply();
		rep.id = newId("rp");
		rep.userId = c.me;
		rep.content = c.r.text("content");
		rep.createTime = now();
		f.replies.add(rep);
		return new LinkedHashMap<String, Object>();
	}

	private static boolean replied(Feedback f, String userId) {
		for (Reply rep : f.replies) {
			if (rep.userId.equals(userId)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> feedbackFields(Ctx c, Feedback f) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", f.id);
		m.put("ownerId", f.ownerId);
		m.put("fullName", name(c.s, f.ownerId));
		m.put("avatar", avatar(c.s, f.ownerId));
		m.put("createTime", f.createTime);
		m.put("content", f.content);
		m.put("totalCount", String.valueOf(f.toUserIds.size()));
		m.put("readCount", String.valueOf(f.read.size()));
		m.put("unReadCount", String.valueOf(f.toUserIds.size() - f.read.size()));
		m.put("isReplied", replied(f, c.me) ? "1" : "0");
		m.put("fileList", fileList(f.files));
		return m;
	}

	private Object feedbackList(Ctx c) {
		String publisherId = c.r.text("publisherId");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = c.sp.feedbacks.size() - 1; i >= 0; i--) {
			Feedback f = c.sp.feedbacks.get(i);
			if (!publisherId.isEmpty() && !publisherId.equals(f.ownerId) || !c.teacher() && !f.toUserIds.contains(c.me)) {
				continue;
			}
			rows.add(feedbackFields(c, f));
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("count", rows.size());
		out.put("data", slice(rows, page(c.r), FB_PAGE));
		return out;
	}

	private Object publishFeedback(Ctx c) {
		if (!c.teacher()) {
			return refuse(403, "NOT_TEACHER", "只有老师可以发布学情反馈");
		}
		if (c.r.text("content").isEmpty()) {
			return refuse(400, "EMPTY_FEEDBACK", "反馈内容不能为空");
		}
		Feedback f = new Feedback();
		f.id = newId("fb");
		f.ownerId = c.me;
		f.content = c.r.text("content");
		f.createTime = now();
		f.files.addAll(csv(c.r.text("attachment")));
		if ("0".equals(c.r.text("isToAll"))) {
			for (String userId : csv(c.r.text("toUserIds"))) {
				if (c.sp.roles.containsKey(userId)) {
					f.toUserIds.add(userId);
				}
			}
		} else {
			for (Map.Entry<String, String> e : c.sp.roles.entrySet()) {
				if ("3".equals(e.getValue()) || "4".equals(e.getValue())) {
					f.toUserIds.add(e.getKey());
				}
			}
		}
		c.sp.feedbacks.add(f);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", f.id);
		return out;
	}

	private Object feedbackDetail(Ctx c, String id) {
		Feedback f = findFeedback(c.sp, id);
		if (f == null) {
			return refuse(404, "NO_FEEDBACK", "学情反馈不存在");
		}
		if (f.toUserIds.contains(c.me)) {
			f.read.add(c.me);
		}
		return feedbackFields(c, f);
	}

	private Object deleteFeedback(Ctx c, String id) {
		Feedback f = findFeedback(c.sp, id);
		if (f == null) {
			return refuse(404, "NO_FEEDBACK", "学情反馈不存在");
		}
		if (!"DELETE".equals(c.method) || !f.ownerId.equals(c.me) && !"6".equals(c.role)) {
			return refuse(403, "NOT_ALLOWED", "只有发布人或管理员可以删除");
		}
		c.sp.feedbacks.remove(f);
		return new LinkedHashMap<String, Object>();
	}

	// ---------------------------------------------------------------- web pages (MobileBoxiao)

	/** The statistics, score and own-score pages the app opens in its web view, built from the stored marks. */
	private Object page(Ctx c, String what, String homeworkId) {
		StringBuilder rows = new StringBuilder();
		String title;
		if ("statPage".equals(what)) {
			title = "作业统计";
			rows.append("<tr><th>作业</th><th>布置</th><th>已读</th><th>提交</th><th>批复</th></tr>");
			for (Homework h : c.sp.homework) {
				rows.append("<tr><td>").append(esc(h.title)).append("</td><td>").append(h.works.size()).append("</td><td>")
						.append(count(h, "read")).append("</td><td>").append(count(h, "submit")).append("</td><td>")
						.append(count(h, "evaluate")).append("</td></tr>");
			}
		} else if ("scorePage".equals(what)) {
			Homework h = findHomework(c.sp, homeworkId);
			if (h == null) {
				return refuse(404, "NO_HOMEWORK", "作业不存在");
			}
			title = esc(h.title) + " 成绩";
			for (Work w : h.works) {
				rows.append("<tr><td>").append(esc(name(c.s, w.userId))).append("</td><td>").append(esc(w.score))
						.append("</td><td>").append(esc(w.remark)).append("</td></tr>");
			}
		} else {
			title = esc(name(c.s, c.student())) + " 的成绩";
			for (Homework h : c.sp.homework) {
				Work w = workOf(h, c.student());
				if (w != null) {
					rows.append("<tr><td>").append(esc(h.title)).append("</td><td>").append(esc(w.score)).append("</td></tr>");
				}
			}
		}
		SchoolState.StoredFile f = new SchoolState.StoredFile();
		f.contentType = "text/html;charset=utf-8";
		f.bytes = ("<html><head><meta name=\"author\" content=\"bxc-space-homework\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><table>" + rows + "</table></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return f;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- files

	/** bxc-space-file upload: each file part "file" stored with the file server; answers [{id}]. */
	@SuppressWarnings("unchecked")
	private Object upload(Req r, SchoolState s) throws IOException {
		Map<String, Object> stored = s.upload(r);
		Object data = stored.get("data");
		if (!(data instanceof List)) {
			return refuse(400, "BXC_FILE_EMPTY", "No file part in the upload.");
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : (List<Map<String, Object>>) data) {
			String id = String.valueOf(f.get("id"));
			String name = String.valueOf(f.get("name"));
			String lower = name.toLowerCase();
			Map<String, Object> bean = new LinkedHashMap<String, Object>();
			bean.put("url", f.get("url"));
			bean.put("name", name);
			bean.put("category", lower.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)") ? "image"
					: lower.matches(".*\\.(amr|mp3|aac|wav|m4a)") ? "audio" : "file");
			files.put(id, bean);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			out.add(m);
		}
		return out;
	}
}
