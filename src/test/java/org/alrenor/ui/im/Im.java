/*
 * Test helpers shared by the IM tests. online and offline bracket the app's side: log in, run
 * MainService so it connects over XMPP, and later exit the app the way the app itself does. peer,
 * upload and download act as the other party, through a plain Smack client and plain HTTP to the
 * file server. tool, pickInBrowser, storage and received drive the chat screen's attachment panel,
 * the file browser, the external storage and the received-files folder. Callers use online before
 * building screens and offline in tearDown.
 */
package org.alrenor.ui.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.alrenor.TestApp;
import org.alrenor.service.MainService;
import org.alrenor.xmpp.XmppManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import schoolstub.XmppServer;

/** Helpers of the IM tests: the app's user online over XMPP, and a second party as a plain client. */
public final class Im {

	/**
	 * Appended to a user id to make a bare JID, as in u10001 plus this suffix.
	 */
	public static final String AT_DOMAIN = "@im.example";

	private Im() {
	}

	/**
	 * Logs in, runs MainService with the intent LoginTask starts it with (which connects), and
	 * waits until the XMPP login is done. Returns the intent that opens the main screen.
	 */
	public static Intent online(String phone, String pwd) {
		// Besides the main-screen intent, the login queues a start of MainService, taken next from
		// the shadow application.
		Intent main = TestApp.login(phone, pwd);
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		// Runs create and then onStartCommand with that intent, flags 0 and start id 1, as the
		// system would.
		Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		final XmppManager xmpp = XmppManager.getInstance(app);
		// Returns only once XmppManager reports a connection, so tests can send to the user
		// straight away.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return xmpp.isConnected();
			}
		});
		return main;
	}

	/** The app's exit path: closes the connection and the IM singletons, so the next test logs in afresh. */
	public static void offline() {
		org.alrenor.BxApplication.getInstance().exitApp();
	}

	/** A second party: a plain XMPP client logged in as userId (password = the seed's imPwd). */
	public static XMPPConnection peer(String userId, String pwd) throws Exception {
		// Host, port and service name of the test XMPP server, with SASL and TLS both off so the
		// login goes through in plain form.
		ConnectionConfiguration config = new ConnectionConfiguration("im.example", XmppServer.PORT, "im.example");
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		// Logs in with the resource peer; connect and login throw if the server is unreachable or
		// refuses.
		c.login(userId, pwd, "peer");
		return c;
	}

	/** A second party's upload to the file server: the stored file's URL. */
	public static String upload(String name, String type, byte[] data) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://file.schoolapp.example:18083/fs/upload").openConnection();
		c.setDoOutput(true);
		// Hand-built multipart body with boundary XyZ: a module field holding im, then the file
		// part with the given name and content type.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"module\"\r\n\r\nim\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: " + type + "\r\n\r\n";
		c.getOutputStream().write(head.getBytes("UTF-8"));
		c.getOutputStream().write(data);
		// The closing delimiter ends the multipart body.
		c.getOutputStream().write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		org.json.JSONObject answer = new org.json.JSONObject(in.next());
		in.close();
		// The first entry of the answer's data array is the stored file, and its url is returned.
		return answer.getJSONArray("data").getJSONObject(0).getString("url");
	}

	/**
	 * Reads the whole body at url, one byte at a time, into an array; the stream is closed only
	 * after a full read.
	 */
	public static byte[] download(String url) throws Exception {
		java.io.InputStream in = new java.net.URL(url).openStream();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}

	/** Opens the more panel of a chat or a room and clicks one of its tools: 0 gallery, 1 camera, 2 files. */
	public static void tool(android.app.Activity chat, int cell) {
		// Opens the more panel first; its pager fills only after that.
		chat.findViewById(org.alrenor.R.id.toolBtn).performClick();
		final android.support.v4.view.ViewPager tools = (android.support.v4.view.ViewPager) chat
				.findViewById(org.alrenor.R.id.more_pager);
		TestApp.waitFor(() -> tools.getChildCount() > 0); // the panel shows, then lays out its page
		((android.widget.GridView) tools.getChildAt(0)).performItemClick(null, cell, 0);
	}

	/** Answers the files tool: the file browser picks a new file (folder/name holding text) and returns. */
	public static void pickInBrowser(android.app.Activity chat, Intent files, String folder, String name, String text)
			throws Exception {
		// The file goes into its own folder under the chat's cache, so the browser, started at
		// that folder, lists it as the only entry.
		java.io.File dir = new java.io.File(chat.getCacheDir(), folder);
		dir.mkdirs();
		java.nio.file.Files.write(new java.io.File(dir, name).toPath(), text.getBytes("UTF-8"));
		Intent browse = new Intent(chat, org.alrenor.ui.file.LocaleFileBrowser.class).putExtra("startPath", dir.getPath());
		org.alrenor.ui.file.LocaleFileBrowser browser = Robolectric.buildActivity(org.alrenor.ui.file.LocaleFileBrowser.class,
				browse).setup().get();
		android.widget.ListView list = (android.widget.ListView) browser.findViewById(org.alrenor.R.id.listView);
		// Selects position 0, which is the new file since the folder holds nothing else.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The bottom button confirms the choice and sets the browser's result.
		browser.findViewById(org.alrenor.R.id.localefile_bottom_btn).performClick();
		// Hands the browser's result code to the chat as the answer to the files intent, with null
		// data.
		shadowOf(chat).receiveResult(files, shadowOf(browser).getResultCode(), null);
	}

	/** The phone's storage, mounted, and the same one the app's folders were set from when it started. */
	public static void storage() {
		// Mounted, so the app treats external storage as usable.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// External storage is the parent of Constants.baseDir, so paths the app builds from it
		// fall under the folders it set at start.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				new java.io.File(org.alrenor.Constants.baseDir).getParentFile().toPath());
	}

	/** The text of the file of that name and length, once it is saved under the app's received-files folder. */
	public static String received(final String prefix, final long length) throws Exception {
		// One-element array, so the anonymous class can record the file it finds.
		final java.io.File[] got = new java.io.File[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				java.io.File[] saved = new java.io.File(org.alrenor.Constants.fileRecvDir).listFiles();
				// listFiles returns null while the folder does not exist yet; the loop then ends
				// and the wait goes on.
				for (int i = 0; saved != null && i < saved.length; i++) {
					// Both the prefix and the exact length must match, so a partly written file is
					// not taken.
					if (saved[i].getName().startsWith(prefix) && saved[i].length() == length) {
						got[0] = saved[i];
					}
				}
				return got[0] != null;
			}
		});
		// Read whole and decoded as UTF-8.
		return new String(java.nio.file.Files.readAllBytes(got[0].toPath()), "UTF-8");
	}
}
