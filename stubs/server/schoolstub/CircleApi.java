/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * The circle server of the older generation (ibc-circle on circle.schoolapp.example:18080: circles,
 * members, join requests, courses, group chats) and its class notices (ibc-classnotice on
 * notice.schoolapp.example:18081). Answers are {status, status_code, data} as ControllerNet's
 * callers read them. Seeded with one circle of the seeded teacher (owner), parent and student.
 * Each circle's group chat is a room on the XMPP server with the circle's owner and members.
 */
package schoolstub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the circle, course and class-notice paths of the older backend from in-memory circles,
 * join requests and notices. route filters by path prefix, seeds the one demo circle on the first
 * matching request, requires a session, and then hands each path to one handler. Every handler
 * reads or changes the shared maps under this object's monitor, since route, seed and circle are
 * synchronized. Handlers that change membership call rooms to bring the XMPP group chats in line
 * and push to tell the affected users. Each answer is built by SchoolState.ok or SchoolState.fail.
 */
final class CircleApi implements StubServer.Area {

	/**
	 * route answers only paths under one of these three prefixes; any other path, like an unknown
	 * path under them, gets null from route.
	 */
	private static final String CIRCLE = "/ibc-circle/mobile/circle/";
	private static final String COURSE = "/ibc-circle/mobile/circlecourse/";
	private static final String NOTICE = "/ibc-classnotice/mobile/classnotice/";
	/** The user search the circle screens use to find people to add (QzController.searchUsersByPhone). */
	/** Member privileges as QzMember reads them. */
	static final int OWNER = 1, ADMIN = 2, MEMBER = 3;

	/**
	 * privilege holds OWNER, ADMIN or MEMBER; duty is free text that starts empty and is set by
	 * duty().
	 */
	static final class Member {
		String userId, duty;
		int privilege;
	}

	/**
	 * A disabled group stays in the list but is left out of circleJson and skipped by rooms, so it
	 * no longer appears in answers or in room updates.
	 */
	static final class Group {
		String groupId, groupName;
		boolean disabled;
	}

	static final class Course {
		String courseId, courseName, shortName;
	}

	/**
	 * members is keyed by userId in insertion order, so member lists come out in join order; seed
	 * and create both add the owner first.
	 */
	static final class Circle {
		String circleId, name, iconUrl, description, creatorId, creatorName;
		int studyLevel;
		long crtTime;
		final Map<String, Member> members = new LinkedHashMap<String, Member>();
		final List<Group> groups = new ArrayList<Group>();
		final List<Course> courses = new ArrayList<Course>();
	}

	static final class JoinRequest {
		String id, circleId, userId, content;
		int status; // 0 pending, 1 accepted, 2 refused
	}

	/**
	 * noticeInfo parses replies[1] with Long.parseLong, so a reply time has to be stored as
	 * decimal milliseconds.
	 */
	static final class Notice {
		String noticeId, circleId, title, content, fileUrl, releaseUserId, releaseUserName;
		long releaseTime;
		final List<String> readBy = new ArrayList<String>();
		final Map<String, String[]> replies = new LinkedHashMap<String, String[]>(); // userId -> {content, time}
	}

	/**
	 * All of this state is shared by every session and is only touched from synchronized methods.
	 */
	private final Map<String, Circle> circles = new LinkedHashMap<String, Circle>();
	private final List<JoinRequest> requests = new ArrayList<JoinRequest>();
	private final List<Notice> notices = new ArrayList<Notice>();
	/**
	 * One counter for notice, course, request and created-circle ids, so their numbers interleave:
	 * seeding uses k1 and k2 for the courses and n3 for the notice, so the first circle created
	 * afterwards is c104 (100 + 4).
	 */
	private int nextId = 1;
	private boolean seeded;

	/** The seeded circle: teacher u10001 owns it, parent u10002 and student u10003 are members. */
	synchronized void seed(SchoolState s) {
		// The guard makes seeding happen once per instance, on the first request that passes the
		// prefix filter in route.
		if (seeded) {
			return;
		}
		seeded = true;
		SchoolState.User owner = s.user("u10001");
		Circle c = new Circle();
		c.circleId = "c1";
		c.name = "三年级一班";
		c.description = "Class 3-1";
		c.iconUrl = "";
		c.creatorId = owner.userId;
		c.creatorName = owner.name;
		c.studyLevel = 1;
		// The circle is dated one day before seeding and its notice one hour after that, so the
		// notice always has an earlier release time than anything added later.
		c.crtTime = System.currentTimeMillis() - 86400000L;
		addMember(c, "u10001", OWNER);
		addMember(c, "u10002", MEMBER);
		addMember(c, "u10003", MEMBER);
		Group g = new Group();
		g.groupId = "qz-c1";
		g.groupName = c.name;
		c.groups.add(g);
		addCourse(c, "语文", "yw");
		addCourse(c, "数学", "sx");
		circles.put(c.circleId, c);
		// Creates the seeded circle's room with the owner and the two members.
		rooms(c, false);
		Notice n = new Notice();
		n.noticeId = "n" + (nextId++);
		n.circleId = c.circleId;
		n.title = "家长会";
		n.content = "周五下午三点开家长会。";
		n.fileUrl = "";
		n.releaseUserId = owner.userId;
		n.releaseUserName = owner.name;
		n.releaseTime = c.crtTime + 3600000L;
		notices.add(n);
	}

	private static void addMember(Circle c, String userId, int privilege) {
		// put replaces an existing entry for the same user, so adding a member again resets their
		// privilege and duty.
		Member m = new Member();
		m.userId = userId;
		m.privilege = privilege;
		m.duty = "";
		c.members.put(userId, m);
	}

	private void addCourse(Circle c, String name, String shortName) {
		Course k = new Course();
		// The new course is always appended, which addCourse(User, Req) relies on when it answers
		// with the last course of the list.
		k.courseId = "k" + (nextId++);
		k.courseName = name;
		k.shortName = shortName;
		c.courses.add(k);
	}

	/**
	 * Sends the $CIRCLE$ push {event, circleId, content} to the users (IncrementDataController reads
	 * it); content says what happened, the text of the app's notification.
	 */
	private static void push(Collection<String> userIds, String event, Circle c, String content) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("event", event);
		data.put("circleId", c.circleId);
		data.put("content", content);
		XmppServer.push(userIds, "$CIRCLE$", data, null);
	}

	/** The circle's group chats on the XMPP server: its owner and other members, or none once it is gone. */
	private static void rooms(Circle c, boolean gone) {
		// The room's owner is always the circle's creatorId; with gone set the member list is
		// null, which is how disband clears the rooms.
		for (Group g : c.groups) {
			if (!g.disabled) {
				XmppServer.circleRoom(g.groupId, c.creatorId, gone ? null : othersThan(c, c.creatorId));
			}
		}
	}

	/** The members of the circle but one. */
	private static List<String> othersThan(Circle c, String userId) {
		// Copies the keys, so removing userId leaves the circle untouched; if userId is not a
		// member, every member is returned.
		List<String> out = new ArrayList<String>(c.members.keySet());
		out.remove(userId);
		return out;
	}

	/** The circle of that id if it exists, for OldHomeworkApi. */
	synchronized Circle circle(String circleId) {
		return circleId == null ? null : circles.get(circleId);
	}

	@Override
	public synchronized Object route(Req r, SchoolState s) {
		// The prefix test runs before seed so that unrelated paths neither seed nor need a
		// session.
		String p = r.path;
		if (!p.startsWith(CIRCLE) && !p.startsWith(COURSE) && !p.startsWith(NOTICE)) {
			return null;
		}
		seed(s);
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return SchoolState.noSession();
		}
		SchoolState.User me = session.user;
		// The circle id sits in the middle of this path, so it cannot be a switch case: for
		// "/ibc-circle/mobile/circle/c1/user/onlineState" the substring is "c1". Every member is
		// reported with the same state "6".
		if (p.startsWith(CIRCLE) && p.endsWith("/user/onlineState")) {
			Circle c = circles.get(p.substring(CIRCLE.length(), p.length() - "/user/onlineState".length()));
			if (c == null) {
				return noCircle();
			}
			Map<String, String> states = new LinkedHashMap<String, String>();
			for (String id : c.members.keySet()) {
				states.put(id, "6");
			}
			return SchoolState.ok(states);
		}
		switch (p) {
		case CIRCLE + "getCircleList":
			// An empty userId parameter means the caller's own circles.
			return circleList(s, r.text("userId").isEmpty() ? me.userId : r.text("userId"));
		case CIRCLE + "getCircleUserList":
			return members(s, r.text("circleId"));
		case CIRCLE + "createCircle":
			return create(s, me, r);
		case CIRCLE + "addMember":
			return addMembers(s, me, r);
		case CIRCLE + "removeMember":
			return removeMembers(me, r);
		case CIRCLE + "quitCircle":
			return quit(me, r.text("circleId"));
		case CIRCLE + "disbandCircle":
			return disband(me, r.text("circleId"));
		case CIRCLE + "modifyCircleUserDuty":
			return duty(me, r);
		case CIRCLE + "modifyCircleUserPrivilege":
			return privileges(me, r);
		case CIRCLE + "modifyCircleInfo":
			return modifyInfo(me, r);
		case CIRCLE + "queryCircleByName":
			return byName(r.text("name"));
		case CIRCLE + "getNextCircles":
			return nextCircles(r.text("circleId"));
		case CIRCLE + "joinCircleRequest":
			return requestJoin(me, r);
		case CIRCLE + "queryJoinRequests":
			return joinRequests(s, me, r);
		case CIRCLE + "processRequest":
			return processRequest(me, r);
		case CIRCLE + "disabledGroup":
			return disableGroup(me, r.text("groupId"));
		case COURSE + "getCourse":
			return courses(r.text("circleId"));
		case COURSE + "addHomeworkCourse":
			return addCourse(me, r);
		case COURSE + "removeCourse":
			return removeCourses(me, r);
		case NOTICE + "latestNotices":
		// Both paths share one handler; which notices come back depends only on the noticeId
		// parameter.
		case NOTICE + "previousNotices":
			return noticeList(me, r.text("circleId"), r.text("noticeId"));
		case NOTICE + "deleteNotice":
			return deleteNotice(me, r.text("noticeId"));
		case NOTICE + "getNoticeInfo":
			return noticeInfo(s, r.text("noticeId"));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- answers

	private static Map<String, Object> noCircle() {
		return SchoolState.fail("CIRCLE_NOT_EXIST", "The circle does not exist.");
	}

	private static Map<String, Object> notAllowed() {
		return SchoolState.fail("CIRCLE_NO_PRIVILEGE", "Only the circle's owner or admins may do this.");
	}

	private static boolean isManager(Circle c, SchoolState.User u) {
		// Someone who is not a member has no Member entry and is never a manager.
		Member m = c.members.get(u.userId);
		return m != null && (m.privilege == OWNER || m.privilege == ADMIN);
	}

	private Map<String, Object> circleJson(Circle c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("circleId", c.circleId);
		m.put("name", c.name);
		m.put("iconUrl", c.iconUrl);
		m.put("description", c.description);
		m.put("creatorId", c.creatorId);
		m.put("creatorName", c.creatorName);
		m.put("crtTime", c.crtTime);
		m.put("studyLevel", c.studyLevel);
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		// Each group entry repeats circleId; disabled groups are skipped.
		for (Group g : c.groups) {
			if (g.disabled) {
				continue;
			}
			Map<String, Object> gm = new LinkedHashMap<String, Object>();
			gm.put("circleId", c.circleId);
			gm.put("groupId", g.groupId);
			gm.put("groupName", g.groupName);
			groups.add(gm);
		}
		m.put("groups", groups);
		return m;
	}

	private Map<String, Object> memberJson(SchoolState s, Member m) {
		// A member unknown to SchoolState is still listed, with the userId as name and the other
		// user fields null.
		SchoolState.User u = s.user(m.userId);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("userId", m.userId);
		out.put("name", u == null ? m.userId : u.name);
		out.put("phoneNo", u == null ? null : u.phoneNo);
		out.put("scUserId", u == null ? null : u.scUserName);
		out.put("avatarUrl", u == null ? null : u.avatarUrl);
		out.put("schoolId", u == null ? null : u.schoolId);
		out.put("role", u == null ? null : String.valueOf(s.roleOf(u)));
		out.put("privilege", m.privilege);
		out.put("duty", m.duty);
		out.put("onLineState", "6");
		return out;
	}

	/** The app accounts registered with that phone number (one per identity), as BaseUser. */
	private Map<String, Object> circleList(SchoolState s, String userId) {
		// Lists, in creation order, every circle in which userId is a member; an unknown userId
		// gives an empty list.
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Circle c : circles.values()) {
			if (c.members.containsKey(userId)) {
				out.add(circleJson(c));
			}
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> members(SchoolState s, String circleId) {
		Circle c = circles.get(circleId);
		if (c == null) {
			return noCircle();
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Member m : c.members.values()) {
			out.add(memberJson(s, m));
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> create(SchoolState s, SchoolState.User me, Req r) {
		if (r.text("name").isEmpty()) {
			return SchoolState.fail("CIRCLE_NAME_EMPTY", "The circle needs a name.");
		}
		Circle c = new Circle();
		// With the seeded state the first circle created is c104, since nextId is then 4.
		c.circleId = "c" + (100 + nextId++);
		c.name = r.text("name");
		c.iconUrl = r.text("iconUrl");
		c.description = r.text("description");
		c.creatorId = me.userId;
		c.creatorName = me.name;
		// A missing studyLevel defaults to 1; a value that is not a number makes parseInt throw.
		c.studyLevel = r.text("studyLevel").isEmpty() ? 1 : Integer.parseInt(r.text("studyLevel"));
		c.crtTime = System.currentTimeMillis();
		addMember(c, me.userId, OWNER);
		// Ids of users that do not exist are skipped here, unlike addMembers, which refuses the
		// whole request.
		for (String id : r.params("userIds")) {
			if (s.user(id) != null) {
				addMember(c, id, MEMBER);
			}
		}
		Group g = new Group();
		g.groupId = "qz-" + c.circleId;
		g.groupName = c.name;
		c.groups.add(g);
		circles.put(c.circleId, c);
		rooms(c, false);
		// The creator is not notified of their own circle.
		push(othersThan(c, me.userId), "ADDUSER", c, me.name + " added you to the circle " + c.name + ".");
		return SchoolState.ok(circleJson(c));
	}

	private Map<String, Object> addMembers(SchoolState s, SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		// Every id is checked before any is added, so a single unknown user leaves the circle
		// unchanged.
		for (String id : r.params("userIds")) {
			if (s.user(id) == null) {
				return SchoolState.fail("USER_NOT_EXIST", "No user " + id + ".");
			}
		}
		List<String> added = new ArrayList<String>();
		for (String id : r.params("userIds")) {
			// Users already in the circle are neither re-added nor notified.
			if (!c.members.containsKey(id)) {
				addMember(c, id, MEMBER);
				added.add(id);
			}
		}
		rooms(c, false);
		push(added, "ADDUSER", c, me.name + " added you to the circle " + c.name + ".");
		return SchoolState.ok(null);
	}

	private Map<String, Object> removeMembers(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		List<String> removed = new ArrayList<String>();
		for (String id : r.params("userIds")) {
			Member m = c.members.get(id);
			// The owner cannot be removed; ids that are not members are ignored.
			if (m != null && m.privilege != OWNER) {
				c.members.remove(id);
				removed.add(id);
			}
		}
		rooms(c, false);
		push(removed, "REMOVEUSER", c, me.name + " removed you from the circle " + c.name + ".");
		return SchoolState.ok(null);
	}

	private Map<String, Object> quit(SchoolState.User me, String circleId) {
		Circle c = circles.get(circleId);
		if (c == null) {
			return noCircle();
		}
		Member m = c.members.get(me.userId);
		if (m == null) {
			return SchoolState.fail("CIRCLE_NOT_MEMBER", "You are not in this circle.");
		}
		if (m.privilege == OWNER) {
			return SchoolState.fail("CIRCLE_OWNER_QUIT", "The owner cannot quit; disband the circle instead.");
		}
		// Quitting sends no push; only the rooms are updated, so the leaver drops out of the group
		// chat.
		c.members.remove(me.userId);
		rooms(c, false);
		return SchoolState.ok(null);
	}

	private Map<String, Object> disband(SchoolState.User me, String circleId) {
		Circle c = circles.get(circleId);
		if (c == null) {
			return noCircle();
		}
		Member m = c.members.get(me.userId);
		if (m == null || m.privilege != OWNER) {
			return notAllowed();
		}
		// The circle leaves the map first, but c still holds its members, so rooms and push reach
		// everyone who was in it.
		circles.remove(circleId);
		rooms(c, true);
		push(othersThan(c, me.userId), "DISBANDCIRCLE", c, me.name + " disbanded the circle " + c.name + ".");
		return SchoolState.ok(null);
	}

	private Map<String, Object> duty(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		Member m = c.members.get(r.text("userId"));
		if (m == null) {
			return SchoolState.fail("CIRCLE_NOT_MEMBER", "No such member.");
		}
		// A manager may set anyone's duty; any other member may only set their own.
		if (!isManager(c, me) && !me.userId.equals(m.userId)) {
			return notAllowed();
		}
		m.duty = r.text("duty");
		push(othersThan(c, me.userId), "UPDATECIRCLEUSER", c, me.name + " changed the members of the circle " + c.name + ".");
		return SchoolState.ok(null);
	}

	/** userPrivilege values "userId:2" (admin) or "userId:3" (member). */
	private Map<String, Object> privileges(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		Member mine = c.members.get(me.userId);
		if (mine == null || mine.privilege != OWNER) {
			return notAllowed();
		}
		// Only the owner gets here. "u10002:2" makes that member an admin and "u10002:3" a plain
		// member; an entry with another value such as ":1", a third part, or a user who is not a
		// member is skipped, and the owner's privilege never changes.
		for (String v : r.params("userPrivilege")) {
			String[] parts = v.split(":");
			Member m = parts.length == 2 ? c.members.get(parts[0]) : null;
			if (m != null && m.privilege != OWNER && ("2".equals(parts[1]) || "3".equals(parts[1]))) {
				m.privilege = Integer.parseInt(parts[1]);
			}
		}
		push(othersThan(c, me.userId), "UPDATECIRCLEUSER", c, me.name + " changed the members of the circle " + c.name + ".");
		return SchoolState.ok(null);
	}

	private Map<String, Object> modifyInfo(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		// A parameter that is absent leaves its field as it was.
		if (r.param("name") != null) {
			c.name = r.text("name");
		}
		if (r.param("description") != null) {
			c.description = r.text("description");
		}
		if (r.param("iconUrl") != null) {
			c.iconUrl = r.text("iconUrl");
		}
		return SchoolState.ok(circleJson(c));
	}

	private Map<String, Object> byName(String name) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Circle c : circles.values()) {
			// The match is a case-sensitive substring; an empty name matches nothing rather than
			// everything.
			if (!name.isEmpty() && c.name.contains(name)) {
				out.add(circleJson(c));
			}
		}
		return SchoolState.ok(out);
	}

	/** Circles after the given one (all of them for an empty id), ten at a time. */
	private Map<String, Object> nextCircles(String circleId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		// With circles c1, c104 and c105, the id "c1" gives c104 and c105, an empty id gives the
		// first ten circles, and an id that matches no circle gives an empty list.
		boolean after = circleId.isEmpty();
		for (Circle c : circles.values()) {
			if (after && out.size() < 10) {
				out.add(circleJson(c));
			}
			if (c.circleId.equals(circleId)) {
				after = true;
			}
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> requestJoin(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		// Only membership is checked, so the same user can file several pending requests for one
		// circle.
		if (c.members.containsKey(me.userId)) {
			return SchoolState.fail("CIRCLE_ALREADY_MEMBER", "You are already in this circle.");
		}
		JoinRequest q = new JoinRequest();
		q.id = "r" + (nextId++);
		q.circleId = c.circleId;
		q.userId = me.userId;
		q.content = r.text("content");
		requests.add(q);
		List<String> managers = new ArrayList<String>();
		for (Member m : c.members.values()) {
			if (m.privilege == OWNER || m.privilege == ADMIN) {
				managers.add(m.userId);
			}
		}
		push(managers, "REQUESTJOIN", c, me.name + " asks to join the circle " + c.name + ": " + q.content);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("requestId", q.id);
		// The answer always offers plain membership, whatever the circle.
		data.put("userType", MEMBER);
		return SchoolState.ok(data);
	}

	private Map<String, Object> joinRequests(SchoolState s, SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		String state = r.text("requestState");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (JoinRequest q : requests) {
			// An empty requestState lists requests of every status; otherwise it is compared with
			// the status as text, "0", "1" or "2".
			if (!q.circleId.equals(c.circleId) || (!state.isEmpty() && !state.equals(String.valueOf(q.status)))) {
				continue;
			}
			SchoolState.User u = s.user(q.userId);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", q.id);
			m.put("userName", u == null ? q.userId : u.name);
			m.put("status", q.status);
			out.add(m);
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> processRequest(SchoolState.User me, Req r) {
		JoinRequest q = null;
		// Request ids come from nextId and are unique, so at most one request matches.
		for (JoinRequest each : requests) {
			if (each.id.equals(r.text("requestId"))) {
				q = each;
			}
		}
		if (q == null) {
			return SchoolState.fail("REQUEST_NOT_EXIST", "No such request.");
		}
		Circle c = circles.get(q.circleId);
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		String state = r.text("requestState");
		if (!"1".equals(state) && !"2".equals(state)) {
			return SchoolState.fail("REQUEST_STATE", "requestState must be 1 or 2.");
		}
		// The status may be set again on a request already processed; only an accept for someone
		// not yet in the circle changes membership, and a refusal sends no push.
		q.status = Integer.parseInt(state);
		if (q.status == 1 && !c.members.containsKey(q.userId)) {
			addMember(c, q.userId, MEMBER);
			rooms(c, false);
			push(java.util.Collections.singletonList(q.userId), "ADDUSER", c,
					me.name + " accepted your request to join the circle " + c.name + ".");
		}
		return SchoolState.ok(null);
	}

	/** Destroys a circle's group chat (the owner of the circle only). */
	private Map<String, Object> disableGroup(SchoolState.User me, String groupId) {
		for (Circle c : circles.values()) {
			for (Group g : c.groups) {
				// A group that is already disabled counts as missing, so a second call answers
				// GROUP_NOT_EXIST.
				if (g.groupId.equals(groupId) && !g.disabled) {
					Member m = c.members.get(me.userId);
					if (m == null || m.privilege != OWNER) {
						return notAllowed();
					}
					g.disabled = true;
					// Null owner and members remove the room from the XMPP server.
					XmppServer.circleRoom(g.groupId, null, null);
					return SchoolState.ok(null);
				}
			}
		}
		return SchoolState.fail("GROUP_NOT_EXIST", "No such group.");
	}

	private Map<String, Object> courses(String circleId) {
		Circle c = circles.get(circleId);
		if (c == null) {
			return noCircle();
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Course k : c.courses) {
			out.add(courseJson(c, k));
		}
		return SchoolState.ok(out);
	}

	/**
	 * Each course carries its circle's id and study level.
	 */
	static Map<String, Object> courseJson(Circle c, Course k) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("courseId", k.courseId);
		m.put("courseName", k.courseName);
		m.put("shortName", k.shortName);
		m.put("circleId", c.circleId);
		m.put("studyLevel", c.studyLevel);
		return m;
	}

	private Map<String, Object> addCourse(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		if (r.text("courseName").isEmpty()) {
			return SchoolState.fail("COURSE_NAME_EMPTY", "The course needs a name.");
		}
		addCourse(c, r.text("courseName"), r.text("shortName"));
		// The course just added is the last element because addCourse(Circle, ...) appends.
		return SchoolState.ok(courseJson(c, c.courses.get(c.courses.size() - 1)));
	}

	private Map<String, Object> removeCourses(SchoolState.User me, Req r) {
		Circle c = circles.get(r.text("circleId"));
		if (c == null) {
			return noCircle();
		}
		if (!isManager(c, me)) {
			return notAllowed();
		}
		List<String> ids = r.params("courseId");
		// Walks backwards so that removing index i does not shift the courses still to be checked;
		// ids that match no course are ignored.
		for (int i = c.courses.size() - 1; i >= 0; i--) {
			if (ids.contains(c.courses.get(i).courseId)) {
				c.courses.remove(i);
			}
		}
		return SchoolState.ok(null);
	}

	/** The circle's notices, newest first; with a noticeId only those older than it. Reading marks them read. */
	private Map<String, Object> noticeList(SchoolState.User me, String circleId, String beforeId) {
		Circle c = circles.get(circleId);
		if (c == null) {
			return noCircle();
		}
		// An empty or unknown beforeId leaves before at Long.MAX_VALUE, so the newest notices come
		// back.
		long before = Long.MAX_VALUE;
		for (Notice n : notices) {
			if (n.noticeId.equals(beforeId)) {
				before = n.releaseTime;
			}
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		// Walking from the end gives newest first because notices are appended as they are
		// released; at most 20 per call, and a notice with the same release time as the one named
		// is left out as well.
		for (int i = notices.size() - 1; i >= 0 && out.size() < 20; i--) {
			Notice n = notices.get(i);
			if (!n.circleId.equals(circleId) || n.releaseTime >= before) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("noticeId", n.noticeId);
			m.put("circleId", n.circleId);
			m.put("title", n.title);
			m.put("content", n.content);
			m.put("fileUrl", n.fileUrl);
			m.put("releaseTime", n.releaseTime);
			m.put("releaseUserId", n.releaseUserId);
			m.put("releaseUserName", n.releaseUserName);
			// readFlg shows the state before this call, and the caller is then marked as having
			// read it: the first fetch gives false, every later one true.
			m.put("readFlg", n.readBy.contains(me.userId));
			if (!n.readBy.contains(me.userId)) {
				n.readBy.add(me.userId);
			}
			out.add(m);
		}
		return SchoolState.ok(out);
	}

	private Map<String, Object> deleteNotice(SchoolState.User me, String noticeId) {
		for (Notice n : notices) {
			if (n.noticeId.equals(noticeId)) {
				Circle c = circles.get(n.circleId);
				// The notice's author may delete it, as may an owner or admin of its circle while
				// that circle exists.
				if (!n.releaseUserId.equals(me.userId) && (c == null || !isManager(c, me))) {
					return notAllowed();
				}
				// The method returns right after remove, so the loop never continues over the
				// changed list.
				notices.remove(n);
				return SchoolState.ok(null);
			}
		}
		return SchoolState.fail("NOTICE_NOT_EXIST", "No such notice.");
	}

	/** Who read / did not read, replied / did not reply: lists of QzNoticeReply. */
	private Map<String, Object> noticeInfo(SchoolState s, String noticeId) {
		for (Notice n : notices) {
			if (!n.noticeId.equals(noticeId)) {
				continue;
			}
			// If the circle is gone, all four lists are empty.
			Circle c = circles.get(n.circleId);
			List<Map<String, Object>> read = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> unRead = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> replied = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> unReplied = new ArrayList<Map<String, Object>>();
			if (c != null) {
				for (Member m : c.members.values()) {
					// The releaser is left out of every list.
					if (m.userId.equals(n.releaseUserId)) {
						continue;
					}
					SchoolState.User u = s.user(m.userId);
					String[] reply = n.replies.get(m.userId);
					// A member goes into one read list and one reply list, and both hold this same
					// map.
					Map<String, Object> one = new LinkedHashMap<String, Object>();
					one.put("replierId", m.userId);
					one.put("replierName", u == null ? m.userId : u.name);
					one.put("avatarUrl", u == null ? null : u.avatarUrl);
					one.put("replyContent", reply == null ? null : reply[0]);
					one.put("replyTime", reply == null ? 0L : Long.parseLong(reply[1]));
					(n.readBy.contains(m.userId) ? read : unRead).add(one);
					(reply != null ? replied : unReplied).add(one);
				}
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("replyList", replied);
			data.put("unReplyList", unReplied);
			data.put("readList", read);
			data.put("unReadList", unRead);
			return SchoolState.ok(data);
		}
		return SchoolState.fail("NOTICE_NOT_EXIST", "No such notice.");
	}
}
