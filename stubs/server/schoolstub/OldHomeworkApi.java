/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The homework server of the older generation (ibc-homework on homework.schoolapp.example:18081:
 * homework of a circle, answers, submitted work, corrections, the comprehensive assessment) and
 * the talk board (talk on talk.schoolapp.example:18082, one board per homework). Circles and
 * their members and courses come from CircleApi, whose paths this area answers too. Answers are {status, status_code, data}.
 */
package schoolstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the older homework and talk-board requests from in-memory lists, after first letting
 * CircleApi answer its own paths and returning null for any path outside the homework and talk
 * prefixes. Each handled request seeds the circles, then runs while holding this object's lock,
 * and is refused without a session; it goes to one handler per homework path, or per board job for
 * talk paths. A submitted work (Done) holds at most one correction, and deleting a homework also
 * drops its submitted works. Homework, work, correction and talk ids come from one shared counter
 * with different prefixes, and their times come from now(). Lists are built newest first and are
 * cut to PAGE or TALK_PAGE items.
 */
final class OldHomeworkApi implements StubServer.Area {

	private static final String HW = "/ibc-homework/mobile/homework/";
	private static final String TALK = "/talk/mobile/talk/board/";
	private static final int PAGE = 20;
	private static final int TALK_PAGE = 10;

	static final class Homework {
		String homeworkId, circleId, teacherId, teacherName, courseId, content, attachment, costTime;
		String answerContent, answerAttachment, assessmentContent, assessmentAttachment;
		long crtTime, lastestFinish;
		int evaluationId, answerShowType;
		boolean assessed;
	}

	static final class Done {
		String doneHomeworkId, homeworkId, receiverId, receiverName, receiverId1, receiverName1, content, fileUrl;
		long crtTime;
		Correction correction;
	}

	static final class Correction {
		String id, teacherId, teacherName, content, attachment, evaluationValue;
		int evaluationId;
		boolean back, isPublic;
		long crtTime;
	}

	static final class Talk {
		String id, boardId, boardName, postUserId, postUserName, content;
		long postTime;
		final List<String[]> replies = new ArrayList<String[]>(); // {userId, name, time, content}
		final List<String> supporters = new ArrayList<String>();
	}

	private final CircleApi circles;
	private final List<Homework> homework = new ArrayList<Homework>();
	private final List<Done> done = new ArrayList<Done>();
	private final List<Talk> talks = new ArrayList<Talk>();
	private int nextId = 1;
	private long lastTime;

	OldHomeworkApi(CircleApi circles) {
		this.circles = circles;
	}

	/** A strictly increasing time, so items made in the same millisecond keep their order. */
	private long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	@Override
	public Object route(Req r, SchoolState s) {
		Object circleAnswer = circles.route(r, s);
		if (circleAnswer != null) {
			return circleAnswer;
		}
		if (!r.path.startsWith(HW) && !r.path.startsWith(TALK)) {
			return null;
		}
		circles.seed(s);
		synchronized (this) {
			SchoolState.Session session = s.sessionOf(r);
			if (session == null) {
				return SchoolState.noSession();
			}
			SchoolState.User me = session.user;
			if (r.path.startsWith(TALK)) {
				String rest = r.path.substring(TALK.length());
				int slash = rest.indexOf('/');
				return slash < 0 ? null : talk(s, me, rest.substring(0, slash), rest.substring(slash + 1), r);
			}
			switch (r.path.substring(HW.length())) {
			case "getReleaseHomeWork":
				return teacherList(s, me, r);
			case "getReleaseHomeWorkToStudent":
				return studentList(s, me, r);
			case "getEvaluationList":
				return evaluations();
			case "release":
				return release(s, me, r);
			case "deleteReleaseHomework":
				return deleteHomework(me, r.text("homeworkId"));
			case "getAnswer":
				return answer(me, r.text("homeworkId"));
			case "commitDoneHomework":
				return commit(s, me, r);
			case "finishedList":
				return submitList(s, me, r);
			case "getReplyAndCorrect":
				return replyAndCorrect(me, r.text("homeworkId"), r.text("receiverId"));
			case "setCorrect":
				return correct(me, r);
			case "deleteCorrect":
				return deleteCorrect(me, r.text("doneHomeworkId"));
			case "getPublicAndAssessment":
				return publicAndAssessment(me, r.text("homeworkId"));
			case "getComprehensiveSetAssessment":
				return assessment(r.text("homeworkId"));
			case "writeComprehensiveSetAssessment":
				return writeAssessment(me, r);
			case "deleteAssessment":
				return deleteAssessment(me, r.text("homeworkId"));
			default:
				return null;
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> noHomework() {
		return SchoolState.fail("HOMEWORK_NOT_EXIST", "The homework does not exist.");
	}

	private static Map<String, Object> notAllowed() {
		return SchoolState.fail("HOMEWORK_NO_PRIVILEGE", "You may not do this.");
	}

	private Homework find(String id) {
		for (Homework h : homework) {
			if (h.homeworkId.equals(id)) {
				return h;
			}
		}
		return null;
	}

	private Done findDone(String id) {
		for (Done d : done) {
			if (d.doneHomeworkId.equals(id)) {
				return d;
			}
		}
		return null;
	}

	private Done doneOf(Homework h, String studentId) {
		for (Done d : done) {
			if (d.homeworkId.equals(h.homeworkId) && d.receiverId.equals(studentId)) {
				return d;
			}
		}
		return null;
	}

	private static boolean inCircle(CircleApi.Circle c, String userId) {
		return c != null && c.members.containsKey(userId);
	}

	private static boolean teaches(SchoolState s, CircleApi.Circle c, SchoolState.User u) {
		return inCircle(c, u.userId) && s.roleOf(u) == 2;
	}

	/** The student a request acts for: the user, or a parent's child (when it is the given id). */
	private static SchoolState.User studentFor(SchoolState s, SchoolState.User me, String userId) {
		if (userId.isEmpty() || userId.equals(me.userId)) {
			return me;
		}
		for (SchoolState.User child : s.childrenOf(me)) {
			if (child.userId.equals(userId)) {
				return child;
			}
		}
		return null;
	}

	/** State of a student's work: 0 not submitted, 1 not graded, 2 graded, 3 returned. */
	private int stateOf(Homework h, String studentId) {
		Done d = doneOf(h, studentId);
		if (d == null) {
			return 0;
		}
		if (d.correction == null) {
			return 1;
		}
		return d.correction.back ? 3 : 2;
	}

	private Map<String, Object> homeworkJson(Homework h, int state) {
		CircleApi.Circle c = circles.circle(h.circleId);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("homeworkId", h.homeworkId);
		m.put("circleId", h.circleId);
		m.put("teacherId", h.teacherId);
		m.put("teacherName", h.teacherName);
		if (c != null) {
			for (CircleApi.Course k : c.courses) {
				if (k.courseId.equals(h.courseId)) {
					m.put("circleCourse", CircleApi.courseJson(c, k));
				}
			}
		}
		m.put("content", h.content);
		m.put("costTime", h.costTime);
		m.put("crtTime", h.crtTime);
		m.put("lastestFinish", h.lastestFinish);
		m.put("fileUrl", h.attachment);
		int count = 0;
		for (Done d : done) {
			if (d.homeworkId.equals(h.homeworkId)) {
				count++;
			}
		}
		m.put("countNum", count);
		m.put("state", state);
		m.put("evaluationId", h.evaluationId);
		return m;
	}

	/** The circle's homework, newest first, after the cursor homeworkId, within the optional filters. */
	private List<Homework> page(Req r, String circleId) {
		Homework cursor = find(r.text("homeworkId"));
		String courseId = r.text("courseId");
		long from = day(r.text("startTime"), 0), to = day(r.text("endTime"), 1);
		List<Homework> out = new ArrayList<Homework>();
		for (int i = homework.size() - 1; i >= 0; i--) {
			Homework h = homework.get(i);
			if (!h.circleId.equals(circleId) || (cursor != null && h.crtTime >= cursor.crtTime)
					|| (!courseId.isEmpty() && !courseId.equals(h.courseId)) || h.crtTime < from || h.crtTime >= to) {
				continue;
			}
			out.add(h);
		}
		return out;
	}

	/**
	 * Start of the day a search date names (epoch milliseconds, as HomeworkSearch sends its picked
	 * dates) plus extra days; no bound for an empty text.
	 */
	private static long day(String text, int extra) {
		if (text.isEmpty()) {
			return extra == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(text));
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		c.add(java.util.Calendar.DATE, extra);
		return c.getTimeInMillis();
	}

	// ---------------------------------------------------------------- homework

	private Map<String, Object> teacherList(SchoolState s, SchoolState.User me, Req r) {
		CircleApi.Circle c = circles.circle(r.text("circleId"));
		if (!teaches(s, c, me)) {
			return notAllowed();
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Homework h : page(r, c.circleId)) {
			if (out.size() < PAGE) {
				out.add(homeworkJson(h, 0));
			}
		}
		return SchoolState.ok(out);
	}

	/** homeworkState: the state (0-3, the index in HomeworkSearch's status list) to keep; empty for all. */
	private Map<String, Object> studentList(SchoolState s, SchoolState.User me, Req r) {
		CircleApi.Circle c = circles.circle(r.text("circleId"));
		SchoolState.User student = studentFor(s, me, r.text("userId"));
		if (student == null || !inCircle(c, student.userId)) {
			return notAllowed();
		}
		String filter = r.text("homeworkState");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Homework h : page(r, c.circleId)) {
			int state = stateOf(h, student.userId);
			if ((filter.isEmpty() || filter.equals(String.valueOf(state))) && out.size() < PAGE) {
				out.add(homeworkJson(h, state));
			}
		}
		return SchoolState.ok(out);
	}

	/**
	 * The marking schemes, ids as HomeworkApprove reads them (1 stars, 3 a typed score, others a
	 * named grade); data is the JSON array of the choices {key: name}, as a string.
	 */
	private static Map<String, Object> evaluations() {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		out.add(evaluation(1, "星级", "star", "[{\"a\":\"1\"},{\"b\":\"2\"},{\"c\":\"3\"},{\"d\":\"4\"},{\"e\":\"5\"}]"));
		out.add(evaluation(2, "等级", "grade", "[{\"a\":\"A\"},{\"b\":\"B\"},{\"c\":\"C\"},{\"d\":\"D\"}]"));
		out.add(evaluation(3, "百分制", "score", "[]"));
		return SchoolState.ok(out);
	}

	private static Map<String, Object> evaluation(int id, String name, String type, String data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("evaluationId", id);
		m.put("name", name);
		m.put("evaluationType", type);
		m.put("data", data);
		return m;
	}

	private Map<String, Object> release(SchoolState s, SchoolState.User me, Req r) {
		CircleApi.Circle c = circles.circle(r.text("circleId"));
		if (!teaches(s, c, me)) {
			return notAllowed();
		}
		boolean knownCourse = false;
		for (CircleApi.Course k : c.courses) {
			knownCourse |= k.courseId.equals(r.text("courseId"));
		}
		if (!knownCourse) {
			return SchoolState.fail("COURSE_NOT_EXIST", "Choose a course of this circle.");
		}
		if (r.text("content").isEmpty() || r.text("costTime").isEmpty() || r.text("evaluationId").isEmpty()) {
			return SchoolState.fail("HOMEWORK_FIELDS", "content, costTime and evaluationId are required.");
		}
		long deadline;
		try {
			deadline = Long.parseLong(r.text("lastestFinish"));
		} catch (NumberFormatException e) {
			return SchoolState.fail("HOMEWORK_DEADLINE", "lastestFinish must be a time in milliseconds.");
		}
		Homework h = new Homework();
		h.homeworkId = "hw" + (nextId++);
		h.circleId = c.circleId;
		h.teacherId = me.userId;
		h.teacherName = me.name;
		h.courseId = r.text("courseId");
		h.content = r.text("content");
		h.attachment = r.text("attachment");
		h.costTime = r.text("costTime");
		h.lastestFinish = deadline;
		h.evaluationId = Integer.parseInt(r.text("evaluationId"));
		h.answerContent = r.text("answerContent");
		h.answerAttachment = r.text("answerAttachment");
		h.answerShowType = "2".equals(r.text("answerShowTime")) ? 2 : 1;
		h.crtTime = now();
		homework.add(h);
		// the $HOMEWORK$ push {circleId, msg} to the circle's other members (IncrementDataController reads it)
		Map<String, Object> push = new LinkedHashMap<String, Object>();
		push.put("circleId", c.circleId);
		push.put("msg", me.name + ": " + h.content);
		List<String> to = new ArrayList<String>(c.members.keySet());
		to.remove(me.userId);
		XmppServer.push(to, "$HOMEWORK$", push, null);
		return SchoolState.ok(homeworkJson(h, 0));
	}

	private Map<String, Object> deleteHomework(SchoolState.User me, String id) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		if (!h.teacherId.equals(me.userId)) {
			return notAllowed();
		}
		homework.remove(h);
		for (int i = done.size() - 1; i >= 0; i--) {
			if (done.get(i).homeworkId.equals(id)) {
				done.remove(i);
			}
		}
		return SchoolState.ok(null);
	}

	/**
	 * The answer {content, fileUrl, showType}, or "" when there is none or, for anyone but the
	 * teacher, when it shows only after the deadline and that has not passed.
	 */
	private Map<String, Object> answer(SchoolState.User me, String id) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		boolean none = h.answerContent.isEmpty() && h.answerAttachment.isEmpty();
		boolean hidden = !h.teacherId.equals(me.userId) && h.answerShowType == 2
				&& System.currentTimeMillis() < h.lastestFinish;
		if (none || hidden) {
			return SchoolState.ok("");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("content", h.answerContent);
		m.put("fileUrl", h.answerAttachment);
		m.put("showType", h.answerShowType);
		return SchoolState.ok(m);
	}

	/** A student's work (or a parent's for the child, submitterId); a returned work may be sent again. */
	private Map<String, Object> commit(SchoolState s, SchoolState.User me, Req r) {
		Homework h = find(r.text("homeworkId"));
		if (h == null) {
			return noHomework();
		}
		SchoolState.User student = studentFor(s, me, r.text("submitterId"));
		CircleApi.Circle c = circles.circle(h.circleId);
		if (student == null || !inCircle(c, student.userId) || s.roleOf(student) != 1) {
			return notAllowed();
		}
		if (r.text("content").isEmpty() && r.text("attachment").isEmpty()) {
			return SchoolState.fail("HOMEWORK_EMPTY", "Write something or attach a file.");
		}
		Done d = doneOf(h, student.userId);
		if (d != null && (d.correction == null || !d.correction.back)) {
			return SchoolState.fail("HOMEWORK_SUBMITTED", "This homework was already submitted.");
		}
		if (d == null) {
			d = new Done();
			d.doneHomeworkId = "dh" + (nextId++);
			d.homeworkId = h.homeworkId;
			d.receiverId = student.userId;
			d.receiverName = student.name;
			done.add(d);
		}
		d.correction = null;
		d.content = r.text("content");
		d.fileUrl = r.text("attachment");
		d.crtTime = now();
		if (student != me) {
			d.receiverId1 = me.userId;
			d.receiverName1 = r.text("submitterName").isEmpty() ? me.name : r.text("submitterName");
		}
		return SchoolState.ok(null);
	}

	/** state "1": who submitted; "2": who did not (the circle's students). */
	private Map<String, Object> submitList(SchoolState s, SchoolState.User me, Req r) {
		Homework h = find(r.text("homeworkId"));
		if (h == null) {
			return noHomework();
		}
		CircleApi.Circle c = circles.circle(h.circleId);
		if (!teaches(s, c, me)) {
			return notAllowed();
		}
		boolean finished = "1".equals(r.text("state"));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (CircleApi.Member m : c.members.values()) {
			SchoolState.User u = s.user(m.userId);
			if (u == null || s.roleOf(u) != 1) {
				continue;
			}
			Done d = doneOf(h, u.userId);
			if ((d != null) != finished) {
				continue;
			}
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			one.put("userId", u.userId);
			one.put("name", u.name);
			one.put("avatarUrl", u.avatarUrl);
			one.put("phoneNo", u.phoneNo);
			one.put("crtTime", d == null ? 0L : d.crtTime);
			one.put("homeworkState", stateOf(h, u.userId));
			out.add(one);
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> doneJson(Done d) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("doneHomeworkId", d.doneHomeworkId);
		m.put("homeworkId", d.homeworkId);
		m.put("receiverId", d.receiverId);
		m.put("receiverName", d.receiverName);
		m.put("receiverId1", d.receiverId1);
		m.put("receiverName1", d.receiverName1);
		m.put("crtTime", d.crtTime);
		m.put("content", d.content);
		m.put("fileUrl", d.fileUrl);
		if (d.correction != null) {
			Correction k = d.correction;
			Map<String, Object> c = new LinkedHashMap<String, Object>();
			c.put("doneHomeworkId", d.doneHomeworkId);
			c.put("homeworkId", d.homeworkId);
			c.put("receiverId", k.teacherId);
			c.put("receiverName", k.teacherName);
			c.put("crtTime", k.crtTime);
			c.put("content", k.content);
			c.put("fileUrl", k.attachment);
			c.put("evaluationId", k.evaluationId);
			c.put("evaluationValue", k.evaluationValue);
			m.put("correctHomework", c);
		}
		return m;
	}

	/** A student's submitted work with its correction: the teacher, the student, or the student's parent. */
	private Map<String, Object> replyAndCorrect(SchoolState.User me, String id, String studentId) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		Done d = doneOf(h, studentId);
		if (d != null) {
			out.add(doneJson(d));
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> correct(SchoolState.User me, Req r) {
		Done d = findDone(r.text("doneHomeworkId"));
		Homework h = d == null ? null : find(d.homeworkId);
		if (h == null) {
			return noHomework();
		}
		if (!h.teacherId.equals(me.userId)) {
			return notAllowed();
		}
		Correction k = new Correction();
		k.id = "co" + (nextId++);
		k.teacherId = me.userId;
		k.teacherName = me.name;
		k.content = r.text("content");
		k.attachment = r.text("attachment");
		k.evaluationId = r.text("evaluationId").isEmpty() ? h.evaluationId : Integer.parseInt(r.text("evaluationId"));
		k.evaluationValue = r.text("evaluationValue");
		k.back = "true".equals(r.text("isBackDonework"));
		k.isPublic = "true".equals(r.text("isPublic"));
		k.crtTime = now();
		d.correction = k;
		return SchoolState.ok(null);
	}

	private Map<String, Object> deleteCorrect(SchoolState.User me, String doneId) {
		Done d = findDone(doneId);
		Homework h = d == null ? null : find(d.homeworkId);
		if (h == null || d.correction == null) {
			return SchoolState.fail("CORRECT_NOT_EXIST", "There is no correction to delete.");
		}
		if (!h.teacherId.equals(me.userId)) {
			return notAllowed();
		}
		d.correction = null;
		return SchoolState.ok(null);
	}

	/** The public corrections (all of them for the teacher) and the comprehensive assessment. */
	private Map<String, Object> publicAndAssessment(SchoolState.User me, String id) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		boolean teacher = h.teacherId.equals(me.userId);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int submitted = 0;
		for (Done d : done) {
			if (!d.homeworkId.equals(id)) {
				continue;
			}
			submitted++;
			if (teacher || (d.correction != null && d.correction.isPublic)) {
				// this list's model (DoneHomeworkListModel) takes the correction as its JSON text
				Map<String, Object> one = doneJson(d);
				if (one.containsKey("correctHomework")) {
					one.put("correctHomework", new com.google.gson.Gson().toJson(one.get("correctHomework")));
				}
				list.add(one);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("doneHomeworkList", list);
		m.put("isAssessment", h.assessed);
		m.put("assessmentContent", h.assessed ? h.assessmentContent
				: "全部共有" + submitted + "人提交作业。");
		m.put("fileUrl", h.assessed ? h.assessmentAttachment : "");
		return SchoolState.ok(m);
	}

	private Map<String, Object> assessment(String id) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("isAssessment", h.assessed);
		m.put("assessmentContent", h.assessed ? h.assessmentContent : "");
		m.put("fileUrl", h.assessed ? h.assessmentAttachment : "");
		return SchoolState.ok(m);
	}

	private Map<String, Object> writeAssessment(SchoolState.User me, Req r) {
		Homework h = find(r.text("homeworkId"));
		if (h == null) {
			return noHomework();
		}
		if (!h.teacherId.equals(me.userId)) {
			return notAllowed();
		}
		if (r.text("assessmentContent").isEmpty()) {
			return SchoolState.fail("ASSESSMENT_EMPTY", "Write the assessment.");
		}
		h.assessed = true;
		h.assessmentContent = r.text("assessmentContent");
		h.assessmentAttachment = r.text("attachment");
		return SchoolState.ok(null);
	}

	private Map<String, Object> deleteAssessment(SchoolState.User me, String id) {
		Homework h = find(id);
		if (h == null) {
			return noHomework();
		}
		if (!h.teacherId.equals(me.userId)) {
			return notAllowed();
		}
		h.assessed = false;
		h.assessmentContent = null;
		h.assessmentAttachment = null;
		return SchoolState.ok(null);
	}

	// ---------------------------------------------------------------- talk board

	private Map<String, Object> talkJson(SchoolState s, Talk t) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", t.id);
		m.put("content", com.google.gson.JsonParser.parseString(t.content));
		m.put("referenceObjectId", t.boardId);
		m.put("replyCount", String.valueOf(t.replies.size()));
		m.put("supportCount", String.valueOf(t.supporters.size()));
		m.put("postUserId", t.postUserId);
		m.put("postUserName", t.postUserName);
		m.put("postTime", t.postTime);
		List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();
		for (String[] rep : t.replies) {
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			one.put("i", rep[0]);
			one.put("f", rep[1]);
			one.put("t", rep[2]);
			one.put("c", rep[3]);
			replies.add(one);
		}
		m.put("reply", replies);
		List<Map<String, Object>> supporters = new ArrayList<Map<String, Object>>();
		for (String id : t.supporters) {
			SchoolState.User u = s.user(id);
			Map<String, Object> one = new LinkedHashMap<String, Object>();
			one.put("userId", id);
			one.put("fullName", u == null ? id : u.name);
			supporters.add(one);
		}
		m.put("supportUsers", supporters);
		return m;
	}

	private Talk findTalk(String boardId, String id) {
		for (Talk t : talks) {
			if (t.boardId.equals(boardId) && t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	private Object talk(SchoolState s, SchoolState.User me, String boardId, String job, Req r) {
		switch (job) {
		case "lasttalk":
		case "talks": {
			long before = Long.MAX_VALUE;
			if ("talks".equals(job)) {
				try {
					before = Long.parseLong(r.text("timeStamp"));
				} catch (NumberFormatException e) {
					return SchoolState.fail("TALK_TIMESTAMP", "timeStamp must be a time in milliseconds.");
				}
			}
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (int i = talks.size() - 1; i >= 0 && out.size() < TALK_PAGE; i--) {
				Talk t = talks.get(i);
				if (t.boardId.equals(boardId) && t.postTime < before) {
					out.add(talkJson(s, t));
				}
			}
			return SchoolState.ok(out);
		}
		case "postTalk": {
			String content = r.text("content");
			try {
				if (!com.google.gson.JsonParser.parseString(content).isJsonObject()) {
					throw new IllegalStateException();
				}
			} catch (RuntimeException e) {
				return SchoolState.fail("TALK_CONTENT", "content must be a JSON object {text, photos, video}.");
			}
			Talk t = new Talk();
			t.id = "t" + (nextId++);
			t.boardId = boardId;
			t.boardName = r.text("boardName");
			t.postUserId = me.userId;
			t.postUserName = me.name;
			t.content = content;
			t.postTime = now();
			talks.add(t);
			return SchoolState.ok(talkJson(s, t));
		}
		case "deleteTalk": {
			Talk t = findTalk(boardId, r.text("id"));
			if (t == null) {
				return SchoolState.fail("TALK_NOT_EXIST", "No such talk.");
			}
			if (!t.postUserId.equals(me.userId)) {
				return notAllowed();
			}
			talks.remove(t);
			return SchoolState.ok(null);
		}
		case "support":
		case "cancelSupport": {
			Talk t = findTalk(boardId, r.text("id"));
			if (t == null) {
				return SchoolState.fail("TALK_NOT_EXIST", "No such talk.");
			}
			t.supporters.remove(me.userId);
			if ("support".equals(job)) {
				t.supporters.add(me.userId);
			}
			return SchoolState.ok(null);
		}
		case "reply": {
			Talk t = findTalk(boardId, r.text("id"));
			if (t == null) {
				return SchoolState.fail("TALK_NOT_EXIST", "No such talk.");
			}
			if (r.text("content").isEmpty()) {
				return SchoolState.fail("TALK_EMPTY", "The reply is empty.");
			}
			t.replies.add(new String[] { me.userId, me.name, String.valueOf(now()), r.text("content") });
			return SchoolState.ok(null);
		}
		case "deleteReply": {
			Talk t = findTalk(boardId, r.text("id"));
			if (t == null) {
				return SchoolState.fail("TALK_NOT_EXIST", "No such talk.");
			}
			for (String[] rep : t.replies) {
				if (rep[2].equals(r.text("postTimeStamp"))) {
					if (!rep[0].equals(me.userId) && !t.postUserId.equals(me.userId)) {
						return notAllowed();
					}
					t.replies.remove(rep);
					return SchoolState.ok(null);
				}
			}
			return SchoolState.fail("REPLY_NOT_EXIST", "No such reply.");
		}
		default:
			return null;
		}
	}
}
