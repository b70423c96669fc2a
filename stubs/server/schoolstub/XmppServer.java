/*
 * Stand-in for the app's XMPP server, used by the tests (not part of the app).
 * Runs Debian's prosody (0.12) with stubs/xmpp/prosody.cfg.lua on 127.0.0.1:5222 for the domain
 * im.example, its files in target/schoolstub-xmpp (or -Dschoolstub.xmppDir=DIR). Each app account
 * the HTTP stand-in knows is an XMPP account (userId, password imPwd): the seeded ones when the
 * stand-in starts, the registered ones as they are created. Push messages ($NOTICES$, $SYSMSG$, ...)
 * go out from the system account "bxpush" as plain (type normal) messages with the JSON body
 * {type, data, title} that the app's NotificationProvider hands to IncrementDataController. The
 * circle stand-in's group chats are rooms made here for their owner and members (circleRoom).
 */
package schoolstub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public final class XmppServer {

	public static final String DOMAIN = "im.example";
	public static final int PORT = 5222;
	/** The account the backend sends its pushes from. */
	static final String PUSH_USER = "bxpush";

	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final String pushPwd = Crypto.randomKey(12);
	private static Process process;
	private static XMPPConnection pusher;

	private XmppServer() {
	}

	static File dir() {
		return new File(System.getProperty("schoolstub.xmppDir", "target/schoolstub-xmpp")).getAbsoluteFile();
	}

	/** Fresh data; makes the accounts of the state's users (and the push account) and keeps new ones coming. */
	static void accounts(SchoolState state) throws IOException {
		File data = new File(dir(), "data");
		if (data.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(data.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		account(PUSH_USER, pushPwd);
		for (Map.Entry<String, String> e : state.imAccounts().entrySet()) {
			account(e.getKey(), e.getValue());
		}
		seedRosters();
		state.onNewAccount = (userId, pwd) -> {
			try {
				account(userId, pwd);
			} catch (IOException e) {
				throw new IllegalStateException("schoolstub: cannot make XMPP account " + userId, e);
			}
		};
	}

	/**
	 * Friends from stubs/server/im.json ("friends": pairs of userIds), written as mutual
	 * (subscription both) roster items in prosody's storage.
	 */
	private static void seedRosters() throws IOException {
		File seed = new File(System.getProperty("schoolstub.imSeed", "stubs/server/im.json"));
		if (!seed.isFile()) {
			return;
		}
		com.google.gson.JsonObject root = com.google.gson.JsonParser
				.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		Map<String, StringBuilder> rosters = new LinkedHashMap<String, StringBuilder>();
		for (com.google.gson.JsonElement e : root.getAsJsonArray("friends")) {
			String a = e.getAsJsonArray().get(0).getAsString();
			String b = e.getAsJsonArray().get(1).getAsString();
			rosters.computeIfAbsent(a, k -> new StringBuilder()).append(rosterItem(b));
			rosters.computeIfAbsent(b, k -> new StringBuilder()).append(rosterItem(a));
		}
		File dir = new File(dir(), "data/" + DOMAIN.replace(".", "%2e") + "/roster");
		dir.mkdirs();
		for (Map.Entry<String, StringBuilder> r : rosters.entrySet()) {
			String lua = "return {\n\t[false] = { [\"version\"] = 1; };\n" + r.getValue() + "};\n";
			Files.write(new File(dir, r.getKey() + ".dat").toPath(), lua.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String rosterItem(String userId) {
		return "\t[\"" + userId + "@" + DOMAIN + "\"] = { [\"subscription\"] = \"both\"; [\"groups\"] = {}; };\n";
	}

	/** An account in prosody's internal_plain storage (read by prosody on each login). */
	static void account(String userId, String pwd) throws IOException {
		File accounts = new File(dir(), "data/" + DOMAIN.replace(".", "%2e") + "/accounts");
		accounts.mkdirs();
		String lua = "return {\n\t[\"password\"] = \"" + pwd.replace("\\", "\\\\").replace("\"", "\\\"") + "\";\n};\n";
		Files.write(new File(accounts, userId.toLowerCase() + ".dat").toPath(), lua.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts prosody with fresh data (accounts kept) and waits until it takes connections. */
	public static synchronized void start() throws IOException {
		if (process != null) {
			return;
		}
		File config = new File("stubs/xmpp/prosody.cfg.lua").getAbsoluteFile();
		if (!config.isFile()) {
			throw new IOException("schoolstub: no " + config);
		}
		File d = dir();
		d.mkdirs();
		ProcessBuilder pb = new ProcessBuilder("prosody", "--config", config.getPath());
		pb.environment().put("SCHOOLSTUB_XMPP_DIR", d.getPath());
		pb.environment().put("SCHOOLSTUB_XMPP_MODULES", config.getParent());
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(d, "prosody.out"));
		try {
			process = pb.start();
		} catch (IOException e) {
			throw new IOException("schoolstub: cannot start the XMPP server 'prosody' (install Debian's package prosody): "
					+ e.getMessage(), e);
		}
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
				File log = new File(d, "prosody.log");
				if (log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
						.contains("Failed to open server port " + PORT)) {
					stop();
					throw new IOException("schoolstub: another XMPP server holds 127.0.0.1:" + PORT + " (see " + log + ")");
				}
				break;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					stop();
					throw new IOException("schoolstub: prosody did not listen on 127.0.0.1:" + PORT + ", see "
							+ new File(d, "prosody.log") + " and prosody.out");
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	public static synchronized void stop() {
		if (pusher != null) {
			pusher.disconnect();
			pusher = null;
		}
		if (process != null) {
			process.destroy();
			try {
				if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
			process = null;
		}
	}

	/**
	 * Sends a push {type, data, title} to each user (offline users get it when they log in).
	 * data is put into the body as it is: a JSON object/array, or a string.
	 */
	public static synchronized void push(Collection<String> userIds, String type, Object data, String title) {
		if (process == null) {
			return;
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("type", type);
		body.put("data", data);
		if (title != null) {
			body.put("title", title);
		}
		String json = gson.toJson(body);
		try {
			for (String userId : userIds) {
				Message m = new Message(userId + "@" + DOMAIN, Message.Type.normal);
				m.setBody(json);
				pusher().sendPacket(m);
			}
		} catch (Exception e) {
			System.err.println("schoolstub: push " + type + " failed: " + e);
		}
	}

	/** The push account's connection, logged in. */
	private static XMPPConnection pusher() throws XMPPException {
		if (pusher == null || !pusher.isAuthenticated()) {
			ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", PORT, DOMAIN);
			config.setSASLAuthenticationEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSendPresence(false);
			XMPPConnection c = new XMPPConnection(config);
			c.connect();
			c.login(PUSH_USER, pushPwd, "stub");
			pusher = c;
		}
		return pusher;
	}

	/**
	 * A circle's group chat roomId on the XMPP server (mod_boxiao_muc's circle request): made or
	 * updated with that owner and exactly these other members, or destroyed (members null). Waits
	 * for the server's answer.
	 */
	static synchronized void circleRoom(String roomId, String owner, Collection<String> members) {
		if (process == null) {
			return;
		}
		final StringBuilder xml = new StringBuilder("<circle xmlns=\"boxiao:x:muc\" room=\"" + roomId + "\"");
		if (members == null) {
			xml.append(" destroy=\"true\"/>");
		} else {
			xml.append(" owner=\"" + owner + "\">");
			for (String m : members) {
				xml.append("<member>" + m + "</member>");
			}
			xml.append("</circle>");
		}
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return xml.toString();
			}
		};
		iq.setType(IQ.Type.SET);
		try {
			XMPPConnection c = pusher();
			PacketCollector answers = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
			c.sendPacket(iq);
			IQ answer = (IQ) answers.nextResult(5000);
			answers.cancel();
			if (answer == null || answer.getType() != IQ.Type.RESULT) {
				System.err.println("schoolstub: circle room " + roomId + " failed: " + (answer == null ? "no answer" : answer.toXML()));
			}
		} catch (Exception e) {
			System.err.println("schoolstub: circle room " + roomId + " failed: " + e);
		}
	}
}
