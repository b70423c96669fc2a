/*
 * Stand-in for the app's backend, used by the tests (not part of the app): the web pages of the
 * settings screens (help, about, user agreement on the *.school-app.example hosts) and the
 * tip-off calls of the class spaces (TipOffActivity).
 *
 *   GET  /help/phone/index.html, /support/about.html, /support/agreement.html   small HTML pages
 *   POST {space}bxc-space-timeline/mobile/api/space/v1/{clazzId}/feed-tipoffs
 *        (_method=PUT, tipoffType, targetId, content)
 *   POST {space}bxc-space-course/mobile/api/space/v1/{clazzId}/course-faq-tipoffs
 *        (tipoffType, targetId, content)
 *   POST {space}bxc-space-homework/mobile/api/space/v1/{clazzId}/homework-excellent-tipoffs
 *        (commentId, content)
 *   A tip-off answers the stored report as raw JSON (the space services are not status-wrapped).
 *
 * The stand-in's own path, for the tests: GET /stub/tipoffs?clazzId=C  {tipoffs:[...]}.
 */
package schoolstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SettingsApi implements StubServer.Area {

	private static final Pattern TIPOFF = Pattern.compile(
			"/bxc-space-(timeline|course|homework)/mobile/api/space/v1/([^/]+)/(feed-tipoffs|course-faq-tipoffs|homework-excellent-tipoffs)");

	private final List<Map<String, Object>> tipoffs = new ArrayList<Map<String, Object>>();
	private int nextId = 1;

	@Override
	public Object route(Req r, SchoolState s) {
		switch (r.path) {
		case "/help/phone/index.html":
			return page("Help", "Help centre", "Questions about the school app are answered here.");
		case "/support/about.html":
			return page("About", "About the app", "The school app links the school, teachers and families.");
		case "/support/agreement.html":
			return page("User agreement", "User agreement", "By using the app you accept the school's terms of use.");
		case "/stub/tipoffs":
			return tipoffsOf(r.text("clazzId"));
		}
		Matcher m = TIPOFF.matcher(r.path);
		if (!m.matches()) {
			return null;
		}
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return SchoolState.noSession();
		}
		return tipoff(session, m.group(3), m.group(2), r);
	}

	private synchronized Map<String, Object> tipoff(SchoolState.Session session, String kind, String clazzId, Req r) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("id", "t" + (nextId++));
		t.put("kind", kind);
		t.put("clazzId", clazzId);
		t.put("userId", session.user.userId);
		t.put("tipoffType", r.param("tipoffType"));
		t.put("targetId", "homework-excellent-tipoffs".equals(kind) ? r.text("commentId") : r.text("targetId"));
		t.put("content", r.text("content"));
		t.put("crtTime", System.currentTimeMillis());
		tipoffs.add(t);
		return t;
	}

	private synchronized Map<String, Object> tipoffsOf(String clazzId) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : tipoffs) {
			if (t.get("clazzId").equals(clazzId)) {
				out.add(t);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("tipoffs", out);
		return m;
	}

	/** A small page: its meta title is what the help page's share bridge reads. */
	private static SchoolState.StoredFile page(String metaTitle, String title, String text) {
		SchoolState.StoredFile f = new SchoolState.StoredFile();
		f.name = title;
		f.contentType = "text/html;charset=utf-8";
		f.bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"title\" content=\""
				+ metaTitle + "\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
				+ text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		return f;
	}
}
