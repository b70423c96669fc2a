/*
 * Stand-in for the app's HTTP backend, used by the tests (not part of the app).
 * Binds 127.0.0.1 on the ports the app's code names (18080 user/circle, 18081 homework/notice,
 * 18082 support/talk/ms) and on PER_USER_PORT for the hosts handed out at login (url_adapter,
 * url_bxq, fileServerAddr, studySpace.serverHost) and on 80 for the help page; stubs/hosts maps all those names to
 * 127.0.0.1. One dispatcher routes by path, whatever the port. State lives in SchoolState,
 * seeded from stubs/server/school.json (or -Dschoolstub.seed=FILE).
 *
 * Three paths are the stand-in's own, for the tests, and no app calls them:
 *   GET /stub/outbox?phoneNo=N   the last SMS "sent" to N: {phoneNo, code, text, time, count}
 *   GET /stub/captcha?picKey=K   the digits of picture code K: {picKey, code}
 *   GET /stub/recheck?userId=U   marks U's school account for re-check and pushes $ACCSTAUTS$: {accNo}
 */
package schoolstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {

	/** Ports the app's code names: ControllerNet / AsyncHttpHelper hosts. */
	public static final int[] FIXED_PORTS = { 18080, 18081, 18082 };
	/** Port of the per-user hosts given in the login answer (adapter., bxq., file., space.schoolapp.example). */
	public static final int PER_USER_PORT = 18083;
	/** Port of the help page's host, which the app names without a port. */
	public static final int HELP_PORT = 80;

	private static final String USER = "/ibc-user";
	private static final String SUPPORT = "/ibc-support";
	private static final String SCAN_LOGIN = USER + "/anonymous/user/scan/login";

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private ExecutorService executor;
	private SchoolState state;
	/** Routers of the other areas' paths, asked in turn when no account path matched. */
	private List<Area> areas;
	private final boolean log = Boolean.getBoolean("schoolstub.log");

	/** Starts the servers with fresh state; does nothing if they already run. */
	public synchronized void start() throws IOException {
		if (!servers.isEmpty()) {
			return;
		}
		state = SchoolState.load(System.getProperty("schoolstub.seed", "stubs/server/school.json"), PER_USER_PORT);
		areas = new ArrayList<Area>();
		SchoolApi school = new SchoolApi(System.getProperty("schoolstub.seed", "stubs/server/school.json"));
		SpaceApi classSpaces = new SpaceApi(school);
		areas.add(new SettingsApi()); // its tip-off paths lie under the homework and space paths
		areas.add(new HomeworkApi(classSpaces));
		areas.add(classSpaces);
		areas.add(school);
		areas.add(new OldHomeworkApi(new CircleApi()));
		areas.add(new ImApi(state));
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "schoolstub");
				t.setDaemon(true);
				return t;
			}
		});
		int[] ports = { FIXED_PORTS[0], FIXED_PORTS[1], FIXED_PORTS[2], PER_USER_PORT, HELP_PORT };
		try {
			for (int port : ports) {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
				server.createContext("/", this);
				server.setExecutor(executor);
				server.start();
				servers.add(server);
			}
		} catch (IOException e) {
			stop();
			throw new IOException("schoolstub: cannot bind 127.0.0.1 ports 18080-18083 and 80: " + e.getMessage(), e);
		}
	}

	/** Stops the servers; the state is dropped. */
	public synchronized void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		state = null;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("schoolstub.log") == null) {
			System.setProperty("schoolstub.log", "true");
		}
		StubServer server = new StubServer();
		server.start();
		XmppServer.start();
		System.err.println("schoolstub: listening on 127.0.0.1:18080-18083 and 80, XMPP (prosody) on 127.0.0.1:" + XmppServer.PORT);
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			Req r = new Req(ex);
			Object answer = route(r);
			if (answer instanceof SchoolState.StoredFile) {
				SchoolState.StoredFile f = (SchoolState.StoredFile) answer;
				send(ex, 200, f.contentType, f.bytes);
			} else if (answer instanceof Status) {
				code = ((Status) answer).code;
				sendJson(ex, code, ((Status) answer).body);
			} else if (answer == null) {
				code = 404;
				sendJson(ex, 404, SchoolState.fail(404, "NOT_FOUND", "No such path: " + r.path));
			} else {
				sendJson(ex, 200, answer);
			}
		} catch (Exception e) {
			code = 500;
			e.printStackTrace();
			sendJson(ex, 500, SchoolState.fail(500, "STUB_ERROR", String.valueOf(e)));
		} finally {
			if (log) {
				System.err.println("schoolstub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
			}
			ex.close();
		}
	}

	/** The answer for a path (a JSON-able object, or a StoredFile), or null for an unknown path. */
	private Object route(Req r) throws IOException {
		SchoolState s = state;
		String p = r.path;
		if (p.startsWith(SCAN_LOGIN)) {
			String suffix = p.substring(SCAN_LOGIN.length());
			return s.scanLogin(r, suffix);
		}
		if (p.startsWith("/fs/file/")) {
			String[] parts = p.substring("/fs/file/".length()).split("/");
			return s.file(parts[0]);
		}
		switch (p) {
		// user server, before login
		case USER + "/anonymous/user/login":
			return s.login(r);
		case USER + "/anonymous/user/getOrgTree":
			return s.orgTree();
		case USER + "/anonymous/user/vldSclAccNo":
			return s.validateSchoolAccount(r);
		case USER + "/anonymous/user/createUser":
			return s.createUser(r);
		case USER + "/anonymous/user/getScUserByName":
			return s.scUsersByName(r);
		case USER + "/anonymous/user/getScUserPassword":
			return s.scUserPassword(r);
		case USER + "/anonymous/user/generatePicVldCode":
			return s.pictureCode();
		case USER + "/anonymous/user/generateFindPwdSMSVldCode":
			return s.findPwdCode(r);
		case USER + "/anonymous/user/againGetFindPwdSMSVldCode":
			return s.findPwdCodeAgain(r);
		case USER + "/anonymous/user/getUserPassword":
			return s.resetPassword(r);
		// user server, signed in
		case USER + "/mobile/user/modifyRegisterPhone_validate":
			return signedIn(r, "phoneChangeStart");
		case USER + "/mobile/user/modifyRegisterPhone":
			return signedIn(r, "phoneChangeFinish");
		case USER + "/mobile/user/modifyUserInfo":
			return signedIn(r, "modifyUserInfo");
		case USER + "/mobile/user/uploadAvatr":
			return signedIn(r, "setAvatar");
		case USER + "/mobile/user/setCover":
			return signedIn(r, "setCover");
		case USER + "/mobile/user/queryConflict":
			return signedIn(r, "queryConflict");
		case USER + "/mobile/user/logout":
			return s.logout(s.sessionOf(r));
		// support server
		case SUPPORT + "/anonymous/support/getLatestVersion":
			return s.latestVersion(r);
		case SUPPORT + "/anonymous/support/suggest":
			return s.suggest(r);
		case SUPPORT + "/anonymous/support/uploadErrlog":
			return s.errorLog(r);
		case SUPPORT + "/mobile/support/getSystemMsg":
			return signedIn(r, "systemMessages");
		// url_adapter (per-user host)
		case "/mobile/api/ui/updatePwd":
			return signedIn(r, "updatePassword");
		case "/company.json":
			return s.company(s.sessionOf(r));
		case "/scanCode.json":
			return s.scanCodes(s.sessionOf(r));
		case "/resources/img/schoolbanner.png":
		case "/bxn-static-resource/custom-res/schoolbanner.png":
			return s.banner();
		// fileServerAddr (per-user host)
		case "/fs/upload":
			return s.upload(r);
		// the stand-in's own, for the tests
		case "/stub/outbox":
			return orNotFound(s.lastSms(r.text("phoneNo")), "nothing was sent to " + r.text("phoneNo"));
		case "/stub/captcha":
			return orNotFound(s.captcha(r.text("picKey")), "no picture code " + r.text("picKey"));
		case "/stub/recheck":
			return orNotFound(s.recheck(r.text("userId")), "no user " + r.text("userId"));
		default:
			for (Area area : areas) {
				Object answer = area.route(r, s);
				if (answer != null) {
					return answer;
				}
			}
			return null;
		}
	}

	/** The paths of one area of the backend, with that area's own state. */
	interface Area {
		/** The answer for the path, or null when the path is not this area's. */
		Object route(Req r, SchoolState s) throws IOException;
	}

	/** An area's answer sent with an HTTP status other than 200 (the new-generation paths fail so). */
	static final class Status {
		final int code;
		final Object body;

		Status(int code, Object body) {
			this.code = code;
			this.body = body;
		}
	}

	/** Runs a job that needs the caller's session; without one the app is told to log in again. */
	private Object signedIn(Req r, String job) {
		SchoolState s = state;
		SchoolState.Session session = s.sessionOf(r);
		if (session == null) {
			return SchoolState.noSession();
		}
		switch (job) {
		case "phoneChangeStart":
			return s.phoneChangeStart(session, r);
		case "phoneChangeFinish":
			return s.phoneChangeFinish(r);
		case "modifyUserInfo":
			return s.modifyUserInfo(session, r);
		case "setAvatar":
			return s.setAvatar(session, r);
		case "setCover":
			return s.setCover(session, r);
		case "queryConflict":
			return s.queryConflict(session, r);
		case "systemMessages":
			return s.systemMessages(r);
		case "updatePassword":
			return s.updatePassword(session, r);
		default:
			throw new IllegalArgumentException(job);
		}
	}

	private static Object orNotFound(Map<String, Object> found, String message) {
		return found != null ? found : new NotFound(message);
	}

	/** A 404 answer of the stand-in's own paths. */
	private static final class NotFound {
		final boolean status = false;
		final String message;

		NotFound(String message) {
			this.message = message;
		}
	}

	private void sendJson(HttpExchange ex, int code, Object body) throws IOException {
		if (body instanceof NotFound) {
			code = 404;
		}
		send(ex, code, "application/json;charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
