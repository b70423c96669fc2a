/*
 * Exercises ChatActivity end to end, with the app's user on one side and a plain XMPP client on
 * the other. openChatWithPeer logs in, has the peer send hi, waits for the recent list and opens
 * the chat from its first row. The tests then type and send, pick from long-press menus, attach
 * files from the gallery, camera or file browser, and record or play voice. They check what
 * reaches the peer's PacketCollector, the chat list's rows or chatMessageTable. row and stored
 * find a message by its text or by its packet id, fileMessage pumps the main looper while it waits
 * for a file message, and tearDown disconnects the peer and takes the app offline.
 */
package org.alrenor.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.im.Tip;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.xmpp.XmppManager;
import org.alrenor.xmpp.message.TipMessage;
import org.robolectric.shadows.ShadowAlertDialog;
import org.alrenor.TestApp;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.im.Im;
import org.alrenor.xmpp.receipt.ReceiptProvider;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One-to-one chat between the app's user (teacher u10001) and a second party (parent u10002). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Second client, set in openChatWithPeer or directly by a test; disconnected in tearDown.
	 */
	private XMPPConnection peer;

	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		Im.offline();
	}

	/** The app's user logged in, a message from the peer opened from the recent list. */
	private ChatActivity openChatWithPeer(String phone, String pwd, PacketCollector[] inbox) throws Exception {
		// The collector goes back to the caller through inbox[0], a one-element array, because the
		// method already returns the activity.
		Intent main = Im.online(phone, pwd);
		final BoXiao boxiao = Robolectric.buildActivity(BoXiao.class, main).setup().get();
		boxiao.findViewById(R.id.tab2).performClick();
		peer = Im.peer("u10002", "im10002pw");
		inbox[0] = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		// The bare JID is taken from the app's own connection by cutting off the resource after
		// the slash, so the helper works for whichever account logged in.
		Message hi = new Message(XmppManager.getInstance(boxiao).getConnection().getUser().split("/")[0],
				Message.Type.chat);
		hi.setBody("hi");
		peer.sendPacket(hi);
		// The first chat message back is the receipt for hi; taking it here leaves the inbox for
		// what the test sends later.
		inbox[0].nextResult(10000); // the receipt
		final ListView list = (ListView) boxiao.findViewById(R.id.chatHistoryList);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any row will do; the conversation with the peer is the only one expected.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(null, 0, 0);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				TestApp.nextStarted(boxiao, ChatActivity.class)).setup().get();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the screen's chat field is set, before any send.
				return chat.chat != null;
			}
		});
		return chat;
	}

	/**
	 * Types the text, presses send and returns the next chat message the peer gets, or null after
	 * 10 seconds.
	 */
	private static Message send(ChatActivity chat, String text, PacketCollector inbox) {
		((EditText) chat.findViewById(R.id.msgEt)).setText(text);
		chat.findViewById(R.id.send).performClick();
		return (Message) inbox.nextResult(10000);
	}

	/** Long-presses the row of the message with the given text and picks an item of its menu. */
	private static void pick(ChatActivity chat, final String text, int item) {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(chat, text) != null;
			}
		});
		// The long press goes on the own-text view, whose tag holds the row's IMMessage.
		row(chat, text).findViewById(R.id.myTxtView).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items count from 0 in the order the menu lists them.
		org.robolectric.Shadows.shadowOf(menu).clickOnItem(item);
	}

	/**
	 * Builds each row view afresh from the adapter and returns the first whose own-text tag is an
	 * IMMessage with exactly this text, or null.
	 */
	private static View row(ChatActivity chat, String text) {
		ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) chat.findViewById(R.id.listView))
				.getRefreshableView();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			View txt = v.findViewById(R.id.myTxtView);
			if (txt != null && txt.getTag() instanceof IMMessage && text.equals(((IMMessage) txt.getTag()).txt)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Searches only the first 50 stored messages of the session for the one whose openFireMsgId
	 * equals the packet id; null if absent.
	 */
	private static IMMessage stored(String sessionId, String openfireId) {
		List<IMMessage> page = BxApplication.getInstance().getSingletonManager().chatMessageTable
				.loadMessagePage(0, 50, sessionId);
		for (IMMessage m : page) {
			if (openfireId.equals(m.openFireMsgId)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void ownLastMessageIsRevokedOnBothSides() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// The peer's copy: its packet id is the id the app gave the message.
		final Message sent = send(chat, "oops", inbox[0]);

		pick(chat, "oops", 2); // copy, delete, revoke
		// The revoke reaches the peer as a further chat message carrying a tipmessage extension.
		Message tip = (Message) inbox[0].nextResult(10000);
		TipMessage tm = (TipMessage) tip.getExtension("tipmessage", "urn:xmpp:tipmessage");
		assertEquals(Tip.TipType.revokeMsg, tm.getTip().getTipType());
		// The tip names the revoked message by the same packet id the peer received.
		assertEquals(sent.getPacketID(), tm.getTip().getRevokedMsgId());
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				IMMessage m = stored("u10002", sent.getPacketID());
				// On the app's side the stored row keeps its id but loses its text and gains a
				// tip.
				return m != null && android.text.TextUtils.isEmpty(m.txt) && m.tip != null;
			}
		});
	}

	@Test
	public void revokeTipFromThePeerBlanksTheirMessage() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		openChatWithPeer("13900000001", "teacher1", inbox);
		// The receipt for hi was already taken, so the next result below is this message's
		// receipt.
		final Message said = new Message("u10001" + Im.AT_DOMAIN, Message.Type.chat);
		said.setBody("to be revoked");
		peer.sendPacket(said);
		inbox[0].nextResult(10000);
		// Builds the tip the way a revoke looks on the wire: type revokeMsg with the id of the
		// peer's earlier message.
		Tip tip = new Tip("revoked");
		tip.setTipType(Tip.TipType.revokeMsg);
		tip.setRevokedMsgId(said.getPacketID());
		Message revoke = new Message("u10001" + Im.AT_DOMAIN, Message.Type.chat);
		revoke.setBody("revoked");
		revoke.addExtension(new TipMessage(tip));
		peer.sendPacket(revoke);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				IMMessage m = stored("u10002", said.getPacketID());
				// For an incoming revoke the row is checked through isRevokedMsg, while the
				// own-revoke test checks the tip field.
				return m != null && android.text.TextUtils.isEmpty(m.txt) && m.isRevokedMsg();
			}
		});
	}

	@Test
	public void messageThatFailedIsResentFromItsMenu() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// Dropping the connection makes the next send fail.
		XmppManager.getInstance(chat).getConnection().disconnect();
		((EditText) chat.findViewById(R.id.msgEt)).setText("again");
		chat.findViewById(R.id.send).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View r = row(chat, "again");
				// The row's IMMessage must be marked as failed to send.
				return r != null && ((IMMessage) r.findViewById(R.id.myTxtView).getTag()).isSendFail();
			}
		});
		// Setting the status online gets XmppManager connected again; the wait also needs the chat
		// field set before resending.
		XmppManager.getInstance(chat).setStatus(XmppManager.STATUS_ONLINE);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XmppManager.getInstance(chat).isConnected() && chat.chat != null;
			}
		});
		pick(chat, "again", 0); // resend, delete
		Message resent;
		// Receipts for earlier messages can come first; they carry no body and are skipped until
		// the resent text arrives.
		do {
			resent = (Message) inbox[0].nextResult(10000);
			assertNotNull(resent);
		} while (resent.getBody() == null); // receipts
		assertEquals("again", resent.getBody());
	}

	@Test
	public void faceGoesOutAsItsTokenAndComesInAsAnImage() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		chat.findViewById(R.id.faceBtn).performClick();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) chat.findViewById(R.id.face_pager);
		// Each face grid is a child of the pager.
		TestApp.waitFor(() -> pager.getChildCount() > 0); // the panel shows, then lays out its pages
		// a face grid of the pager; the face index counts from the current page (the first)
		android.widget.GridView page = (android.widget.GridView) pager.getChildAt(0);
		page.performItemClick(null, 0, 0);
		// The clicked face is the first name in faceNames, and the input box then holds just that
		// token.
		String face = chat.faceNames.get(0);
		assertEquals(face, ((EditText) chat.findViewById(R.id.msgEt)).getText().toString());
		chat.findViewById(R.id.send).performClick();
		// The face goes out as its text token, not as an image.
		assertEquals(face, ((Message) inbox[0].nextResult(10000)).getBody());

		Message in = new Message("u10001" + Im.AT_DOMAIN, Message.Type.chat);
		// Incoming text that mixes plain words with a face token.
		in.setBody("ok" + face);
		peer.sendPacket(in);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) chat.findViewById(R.id.listView))
						.getRefreshableView();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.hisContent);
					// Only the peer's row whose text starts with ok is checked, and its text must
					// be Spanned.
					if (t != null && t.getText() instanceof android.text.Spanned && t.getText().toString().startsWith("ok")) {
						android.text.Spanned sp = (android.text.Spanned) t.getText();
						// Exactly one drawable span, so the token was turned into its image once.
						return sp.getSpans(0, sp.length(), android.text.style.DynamicDrawableSpan.class).length == 1;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void aMessageDeliveredTwiceWhileOfflineIsStoredOnce() throws Exception {
		// No app login yet: u10003 is offline, so the server stores what is sent to it.
		peer = Im.peer("u10002", "im10002pw");
		Message twice = new Message("u10003" + Im.AT_DOMAIN, Message.Type.chat);
		twice.setBody("once only");
		peer.sendPacket(twice);
		// The same packet, with the same id, is sent a second time.
		peer.sendPacket(twice);
		// Gives the server time to store both copies before the user comes online.
		Thread.sleep(500);
		Im.online("13900000003", "student1"); // u10003 gets both from offline storage, delayed
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stored("u10002", twice.getPacketID()) != null;
			}
		});
		// A second after the first copy is stored, a duplicate would have been stored too.
		Thread.sleep(1000);
		int rows = 0;
		for (IMMessage m : BxApplication.getInstance().getSingletonManager().chatMessageTable.loadMessagePage(0, 50,
				"u10002")) {
			rows += twice.getPacketID().equals(m.openFireMsgId) ? 1 : 0;
		}
		// Exactly one stored row carries this packet id.
		assertEquals(1, rows);
	}

	@Test
	public void aMessageOlderThanTwoMinutesOffersNoRevoke() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		send(chat, "old one", inbox[0]);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(chat, "old one") != null;
			}
		});
		IMMessage sent = (IMMessage) row(chat, "old one").findViewById(R.id.myTxtView).getTag();
		// Freshly sent, so it can still be revoked.
		assertTrue(sent.canBeRevoked());
		// Moves the insert time back 121 seconds, one second past the two minutes in the test's
		// name.
		sent.insertStamp -= 121 * 1000;
		row(chat, "old one").findViewById(R.id.myTxtView).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount()); // copy, delete
	}

	@Test
	public void fileChosenInTheBrowserIsUploadedAndSentAsAFileMessage() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// Cell 2 is the files tool; it starts LocaleFileMain, and that intent is the request
		// pickInBrowser answers.
		Im.tool(chat, 2);
		Im.pickInBrowser(chat, TestApp.nextStarted(chat, org.alrenor.ui.file.LocaleFileMain.class), "docs", "plan.txt",
				"weekly plan");
		// The upload and the send need the main looper, which fileMessage keeps running while it
		// waits.
		org.alrenor.xmpp.message.FileMessage fm = fileMessage(inbox[0]);
		assertEquals("plan.txt", fm.getFile().getFileName());
		// The bytes fetched back from the message's URL match the chosen file's text.
		assertEquals("weekly plan", new String(Im.download(fm.getFile().getUrl()), "UTF-8"));
	}

	@Test
	public void receivedFileIsOpenedAndDownloaded() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// The peer uploads first, so the message carries a real URL.
		String url = Im.upload("minutes.txt", "text/plain", "meeting minutes".getBytes("UTF-8"));
		// 15 is the byte length of the text, and UNLOAD marks the file as not yet fetched.
		org.alrenor.ui.file.BXFile file = new org.alrenor.ui.file.BXFile.UrlBuilder("f1", "minutes.txt", 15, null,
				org.alrenor.ui.file.BXFile.FileState.UNLOAD, url).build();
		peerSends(file);

		final ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) chat.findViewById(R.id.listView))
				.getRefreshableView();
		final View[] row = new View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					View v = list.getAdapter().getView(i, null, list).findViewById(R.id.hisFileView);
					// Only the peer's file views whose message has a bxFile count.
					if (v != null && v.getTag() instanceof IMMessage && ((IMMessage) v.getTag()).bxFile != null) {
						row[0] = v;
					}
				}
				return row[0] != null;
			}
		});
		row[0].performClick();
		Intent open = TestApp.nextStarted(chat, ChatFileViewer.class);
		final ChatFileViewer viewer = Robolectric.buildActivity(ChatFileViewer.class, open).setup().get();
		// Storage is mounted just before the download, since received files are saved under it.
		Im.storage();
		viewer.findViewById(R.id.fileOpBtn).performClick();
		// Waits for a file whose name starts with minutes and is 15 bytes long, then reads it.
		assertEquals("meeting minutes", Im.received("minutes", 15));
	}

	/** The peer sends a file message for an uploaded file. */
	private void peerSends(org.alrenor.ui.file.BXFile file) {
		Message m = new Message("u10001" + Im.AT_DOMAIN, Message.Type.chat);
		m.setBody("file");
		m.addExtension(new org.alrenor.xmpp.message.FileMessage(file));
		peer.sendPacket(m);
	}

	/** A real small JPEG picture written to the given file. */
	private static java.io.File picture(java.io.File file) throws Exception {
		// The parent folders are made first, since ImageIO.write cannot create them.
		file.getParentFile().mkdirs();
		// A 24 by 16 RGB picture with one coloured pixel, written as JPEG.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 5, 0xff8800);
		javax.imageio.ImageIO.write(img, "jpg", file);
		return file;
	}

	/** The phone's picture store (authority "media"): one picture, at path. */
	public static class Pictures extends android.content.ContentProvider {
		/**
		 * Static and set by the test before the provider is created and queried.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args,
				String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(
					new String[] { android.provider.MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The file the peer gets next, while the app's main looper runs. */
	private static org.alrenor.xmpp.message.FileMessage fileMessage(PacketCollector inbox) {
		// A 20-second deadline, checked against the wall clock.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The main looper is idled each round, so work the upload and the send post to it
			// keeps going while the test thread waits.
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			// Short 200 ms waits keep the loop turning; messages without the file extension, such
			// as receipts, are dropped.
			Message m = (Message) inbox.nextResult(200);
			if (m != null && m.getExtension("filemessage", "urn:xmpp:filemessage") != null) {
				return (org.alrenor.xmpp.message.FileMessage) m.getExtension("filemessage", "urn:xmpp:filemessage");
			}
		}
		// Reached only after 20 seconds without a file message.
		throw new AssertionError("no file message");
	}

	@Test
	public void pictureChosenInTheGalleryIsUploadedAndSentAsAFileMessage() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// The provider's only row points at a JPEG in the chat's cache.
		Pictures.path = picture(new java.io.File(chat.getCacheDir(), "pics/garden.jpg")).getPath();
		// Registered on the authority media before the gallery queries it.
		Robolectric.buildContentProvider(Pictures.class).create("media");
		Im.tool(chat, 0);
		Intent pick = TestApp.nextStarted(chat, org.alrenor.ui.file.LocaleFileGallery.class);
		final org.alrenor.ui.file.LocaleFileGallery gallery = Robolectric.buildActivity(
				org.alrenor.ui.file.LocaleFileGallery.class, pick).setup().get();
		final android.widget.GridView grid = (android.widget.GridView) gallery.findViewById(R.id.gridView);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// One picture, matching the provider's single row.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
			}
		});
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		gallery.findViewById(R.id.localefile_bottom_btn).performClick(); // compressed as chosen (normal)
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return gallery.isFinishing();
			}
		});
		// The gallery's result code goes back to the chat as the answer to the pick intent.
		org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, org.robolectric.Shadows.shadowOf(gallery).getResultCode(),
				null);

		org.alrenor.xmpp.message.FileMessage fm = fileMessage(inbox[0]);
		assertEquals("garden.jpg", fm.getFile().getFileName());
		// The uploaded bytes equal the compressed copy in compressDir, not the original picture.
		org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(
				new java.io.File(org.alrenor.Constants.compressDir, "garden.jpg").toPath()), Im.download(fm.getFile().getUrl()));
	}

	@Test
	public void cameraPictureIsPreviewedUploadedAndSentAsAFileMessage() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		Im.storage();
		Im.tool(chat, 1);
		// Cell 1 starts the system camera with an output target.
		Intent capture = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertNotNull(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
		// Writes a picture at the path the app chose, as a camera would.
		picture(new java.io.File(org.alrenor.utils.CameraUtils.lastImagePath));
		org.robolectric.Shadows.shadowOf(chat).receiveResult(capture, android.app.Activity.RESULT_OK, null);

		// After a good result the chat opens a preview of the picture.
		Intent show = TestApp.nextStarted(chat, PictureSendPreview.class);
		final PictureSendPreview preview = Robolectric.buildActivity(PictureSendPreview.class, show).setup().get();
		preview.findViewById(R.id.localefile_bottom_btn).performClick(); // compressed as chosen (normal)
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return preview.isFinishing();
			}
		});
		Intent sent = org.robolectric.Shadows.shadowOf(preview).getResultIntent();
		// The preview returns the path of the compressed file.
		assertTrue(sent.getStringExtra("filePath").startsWith(org.alrenor.Constants.compressDir));
		org.robolectric.Shadows.shadowOf(chat).receiveResult(show, org.robolectric.Shadows.shadowOf(preview).getResultCode(),
				sent);

		org.alrenor.xmpp.message.FileMessage fm = fileMessage(inbox[0]);
		// The sent name is the camera file's name, even though the compressed copy is what gets
		// uploaded.
		assertEquals(new java.io.File(org.alrenor.utils.CameraUtils.lastImagePath).getName(), fm.getFile().getFileName());
		org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(
				new java.io.File(sent.getStringExtra("filePath")).toPath()), Im.download(fm.getFile().getUrl()));
	}

	@Test
	public void receivedPictureIsShownAndOpensInTheGallery() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		byte[] jpeg = java.nio.file.Files.readAllBytes(picture(new java.io.File(chat.getCacheDir(), "class.jpg")).toPath());
		final String url = Im.upload("class.jpg", "image/jpeg", jpeg);
		// Built with the JPEG's real byte length and marked as not yet fetched.
		org.alrenor.ui.file.BXFile file = new org.alrenor.ui.file.BXFile.UrlBuilder("p1", "class.jpg", jpeg.length, null,
				org.alrenor.ui.file.BXFile.FileState.UNLOAD, url).build();
		peerSends(file);

		final ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) chat.findViewById(R.id.listView))
				.getRefreshableView();
		final View[] shown = new View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					View v = list.getAdapter().getView(i, null, list).findViewById(R.id.hisImageFileView);
					// Only a visible image view whose message carries this URL counts.
					if (v != null && v.getVisibility() == View.VISIBLE && v.getTag() instanceof IMMessage
							&& url.equals(((IMMessage) v.getTag()).bxFile.getUrl())) {
						shown[0] = v;
					}
				}
				return shown[0] != null;
			}
		});
		shown[0].performClick();
		Intent open = TestApp.nextStarted(chat, org.alrenor.ui.file.BxGallery.class);
		final org.alrenor.ui.file.BxGallery gallery = Robolectric.buildActivity(org.alrenor.ui.file.BxGallery.class, open)
				.setup().get();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager);
		TestApp.waitFor(new Callable<Boolean>() { // the current page holds the picture, loaded from the server
			@Override
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++) {
					View image = pager.getChildAt(i).findViewById(R.id.image);
					// The image's tag is the URL it shows; it is loaded once a drawable is set and
					// the placeholder is gone.
					if (url.equals(image.getTag()) && ((android.widget.ImageView) image).getDrawable() != null
							&& pager.getChildAt(i).findViewById(R.id.preImage).getVisibility() == View.GONE) {
						return true;
					}
				}
				return false;
			}
		});
		// The pager opens on the position of this URL in the list passed under org.boxiao.IMAGES.
		assertEquals(url, open.getStringArrayListExtra("org.boxiao.IMAGES").get(pager.getCurrentItem()));
	}

	/**
	 * Presses to talk in voice mode, writes the sound Robolectric's recorder leaves out into the
	 * controller's record file, holds for the given wall-clock time and releases away from the
	 * cancel area. Returns the record file.
	 */
	private static java.io.File talk(ChatActivity chat, long hold) throws Exception {
		// Switches the input to voice mode.
		chat.findViewById(R.id.voiceBtn).performClick();
		final View speak = chat.findViewById(R.id.pressToSpeak);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for layout, so the location read below is real.
				return speak.getHeight() > 1;
			}
		});
		int[] at = new int[2];
		speak.getLocationInWindow(at);
		// Puts the down event 50dp above the button's top, plus one pixel; with the top at 700 and
		// 50dp as 100 px, y is 601.
		int y = at[1] - chat.getResources().getDimensionPixelSize(R.dimen.view_50dp) + 1;
		View pad = chat.findViewById(R.id.audioRecorderView);
		// Touches go to the recorder pad; x is one pixel inside the button's left edge.
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 1, y, 0));
		// The record file is read by reflection after ACTION_DOWN, which sets it up.
		java.io.File record = org.robolectric.util.ReflectionHelpers.getField(chat.controller, "recordFile");
		// Six fixed bytes; the voice test compares the download with the same array.
		java.nio.file.Files.write(record.toPath(), new byte[] { 35, 33, 65, 77, 82, 10 });
		// Wall time passes for the hold, then one second of looper time runs the recorder's
		// timers.
		Thread.sleep(hold);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// ACTION_UP with event time 2000 ms ends the press.
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, at[0] + 1, -500, 0));
		return record;
	}

	@Test
	public void voiceHeldDownIsRecordedUploadedAndSent() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		talk(chat, 1500);
		org.alrenor.xmpp.message.FileMessage fm = fileMessage(inbox[0]);
		assertEquals(org.alrenor.ui.file.BXFile.MimeType.AUDIO, fm.getFile().getMimeType());
		assertTrue(fm.getFile().getFileName().endsWith(".amr"));
		// The duration text ends in a quote mark, so 2" parses as 2 and must be at least 1; on
		// failure the raw text is shown.
		assertTrue(fm.getFile().getNonCustomText(), Integer.parseInt(fm.getFile().getNonCustomText().replace("\"", "")) >= 1);
		// The downloaded bytes are exactly those written into the record file.
		org.junit.Assert.assertArrayEquals(new byte[] { 35, 33, 65, 77, 82, 10 }, Im.download(fm.getFile().getUrl()));
	}

	@Test
	public void voiceOfASecondOrLessIsDiscarded() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		// A hold of 0 ms is too short to keep.
		final java.io.File record = talk(chat, 0);
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The short recording's file is deleted.
				return !record.exists();
			}
		});
		assertEquals(chat.getString(R.string.audioRecordTooShort), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Nothing reaches the peer within 1.5 seconds.
		org.junit.Assert.assertNull(inbox[0].nextResult(1500));
	}

	@Test
	public void voiceFromThePeerIsDownloadedAndPlayedOnClick() throws Exception {
		PacketCollector[] inbox = new PacketCollector[1];
		final ChatActivity chat = openChatWithPeer("13900000001", "teacher1", inbox);
		String url = Im.upload("hello.amr", "audio/amr", "#!AMR voice".getBytes("UTF-8"));
		org.alrenor.ui.file.BXFile file = new org.alrenor.ui.file.BXFile.UrlBuilder("v1", "hello.amr", 11, null,
				org.alrenor.ui.file.BXFile.FileState.UNLOAD, url).build();
		// 3 seconds, shown in the row as 3 followed by a quote mark.
		file.setDuration(3);
		peerSends(file);

		final ListView list = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) chat.findViewById(R.id.listView))
				.getRefreshableView();
		final View[] row = new View[1];
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					View v = list.getAdapter().getView(i, null, list);
					View audio = v.findViewById(R.id.hisNonCustomFileView);
					if (audio != null && audio.getVisibility() == View.VISIBLE) {
						row[0] = v;
					}
				}
				return row[0] != null;
			}
		});
		assertEquals("3\"", ((TextView) row[0].findViewById(R.id.hisNonCustomTxt)).getText().toString());
		// The tag of the row's left view is the voice's IMMessage.
		final IMMessage voice = (IMMessage) row[0].findViewById(R.id.left).getTag();
		Im.storage();
		// Robolectric's MediaPlayer plays a source only if media info is added for it: here 3000
		// ms long with no preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(voice.bxFile.getFilePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		row[0].findViewById(R.id.left).performClick();
		// chatAdapter is private, so it is read by reflection.
		final ChatDetailAdapter adapter = org.robolectric.util.ReflectionHelpers.getField(chat, "chatAdapter");
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the adapter's audio task exists and reports playing.
				return adapter.audioTask != null && adapter.audioTask.isPlaying();
			}
		});
		android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(adapter.audioTask, "player");
		assertTrue(player.isPlaying());
		// The file at the message's path holds the bytes the peer uploaded.
		assertEquals("#!AMR voice", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(voice.bxFile.getFilePath()).toPath()), "UTF-8"));
		// the clip plays to its end, and the task ends (it holds AsyncTask's serial executor till then)
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		// Once playback ends, the message's play state returns to STOP.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return IMMessage.AudioPlayState.STOP.equals(voice.audioPlayState);
			}
		});
	}
}
