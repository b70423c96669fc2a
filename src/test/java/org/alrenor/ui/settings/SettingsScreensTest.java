/*
 * Each test logs in, opens the personal centre on tab4 and taps one of its rows, then builds and
 * drives the screen that row starts. The screens covered are the system message list and detail
 * with their unread count, feedback with the crash log, the About, Agreement and Help web pages,
 * and the network check dialog. The private tap helper stores the logged-in main activity in a
 * field that later steps reuse, so each test calls tap before anything else. Web page bodies are
 * read over HTTP by fetch, from the URL the screen's web view loaded last.
 */
package org.alrenor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.SysMsgListTable;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabSettings;
import org.alrenor.ui.common.fragment.TabSettingsTest;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens the personal centre opens: system messages, feedback, web pages, network check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Holds the activity built by the latest tap call and is null before it. The help steps and
	 * the network check use it after tap returns.
	 */
	private BoXiao main;

	/** Logs in, shows the personal centre and taps the row; returns the screen it started. */
	private Intent tap(String phone, String pwd, int row, Class<?> screen) {
		TabSettingsTest.prepare();
		main = Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
		main.findViewById(R.id.tab4).performClick();
		// The condition holds at once. The call sits between the tab click and the fragment
		// lookup, which finds the settings fragment only if it has been added under the tag
		// tab_settings by then.
		TestApp.waitFor(() -> true);
		TabSettings tab = (TabSettings) main.getSupportFragmentManager().findFragmentByTag("tab_settings");
		tab.getView().findViewById(row).performClick();
		// Only the intent is returned, not a started screen, so each caller builds the activity
		// itself with Robolectric.buildActivity.
		return TestApp.nextStarted(main, screen);
	}

	/**
	 * The "\\A" delimiter matches only at the start of input, so next() returns the whole body as
	 * one token. An empty body makes Scanner.next throw NoSuchElementException.
	 */
	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return body;
	}

	@Test
	public void systemMessagesAreFetchedStoredAndMarkedRead() throws Exception {
		Intent intent = tap("13900000001", "teacher1", R.id.setting_sysmsg, SysMsgList.class);
		SysMsgList list = Robolectric.buildActivity(SysMsgList.class, intent).setup().get();
		final ListView view = (ListView) list.findViewById(R.id.listview);
		SysMsgListTable table = BxApplication.getInstance().getSingletonManager().sysMsgListTable;
		// The list shows a header and a footer row, so an adapter count of 4 means 2 messages.
		TestApp.waitFor(() -> view.getAdapter().getCount() - 2 == 2); // header and footer of XListView
		assertEquals(2, table.getMsgList().size());
		int unread = table.countUnread();
		assertEquals(2, unread);

		// Position 1 is the first message, because position 0 is the header. Opening it drops the
		// unread count from 2 to 1 before the detail screen is even built.
		view.performItemClick(null, 1, 1);
		Intent detail = TestApp.nextStarted(list, SysMsgDetail.class);
		assertEquals(1, table.countUnread());
		SysMsgDetail screen = Robolectric.buildActivity(SysMsgDetail.class, detail).setup().get();
		String shown = ((TextView) screen.findViewById(R.id.tv_info)).getText().toString();
		// Either seeded message may be listed first, so both texts are accepted.
		assertTrue(shown.equals("Welcome to the school app.") || shown.startsWith("The winter holiday"));

		// a pushed message is stored meanwhile: a refresh changes the rows only on the UI thread, so
		// the list can be laid out (here: shrunk) while the fetch and the local load run
		BxApplication.getInstance().getSingletonManager().bxNotificationManager
				.showUnreadFlags("{type:'$SYSMSG$',data:{id:'m9',msg:'Exams',schoolId:'100001',crtTime:1,flag:0}}");
		TestApp.waitFor(() -> table.getMsgList().size() == 3);
		list.onRefresh();
		// Waits at most 500 × 10 ms = 5 s for a task to be queued on the main looper. isIdle stays
		// true while nothing is due.
		for (int wait = 0; wait < 500 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).runOneTask(); // the fetch's reply, which starts the local load
		// Gives the local load time to run before the list is laid out.
		Thread.sleep(300);
		// Taking one pixel off the bottom forces a new layout while the refresh is under way. The
		// wait below then expects 3 message rows (count 5).
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 1);
		TestApp.waitFor(() -> view.getAdapter().getCount() - 2 == 3);
	}

	@Test
	public void feedbackIsSentWithTheCrashLog() throws Exception {
		// a crash of a thread of the app writes the log FeedBack offers to upload
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash for the feedback test");
		});
		crash.start();
		crash.join();
		File log = new File(LogUtils4Exception.throwableLogPath);
		assertTrue(log.length() > 0);

		Intent intent = tap("13900000003", "student1", R.id.setting_feedback, FeedBack.class);
		FeedBack feedback = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
		assertEquals(View.VISIBLE, feedback.findViewById(R.id.uploadLogView).getVisibility());
		// The send button: with empty content it only shows the feedBackNotNull toast.
		feedback.findViewById(R.id.right_cancel).performClick();
		assertEquals(feedback.getString(R.string.feedBackNotNull), ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.fb_content)).setText("The timetable is late.");
		feedback.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(() -> feedback.isFinishing());
		// A successful send finishes the screen and removes the crash log.
		assertFalse(log.exists());
	}

	@Test
	public void helpAboutAndAgreementLoadTheirPagesFromTheServer() throws Exception {
		Intent intent = tap("13900000001", "teacher1", R.id.setting_about, About.class);
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		String aboutUrl = shadowOf((WebView) about.findViewById(R.id.webview_link)).getLastLoadedUrl();
		assertTrue(fetch(aboutUrl).contains("About the app"));

		// Agreement is built with no intent, not reached through a settings row.
		Agreement agreement = Robolectric.buildActivity(Agreement.class).setup().get();
		String agreementUrl = shadowOf((WebView) agreement.findViewById(R.id.webview_link)).getLastLoadedUrl();
		assertTrue(fetch(agreementUrl).contains("User agreement"));

		main.findViewById(R.id.tab4).performClick();
		TabSettings tab = (TabSettings) main.getSupportFragmentManager().findFragmentByTag("tab_settings");
		tab.getView().findViewById(R.id.setting_help).performClick();
		Help help = Robolectric.buildActivity(Help.class, TestApp.nextStarted(main, Help.class)).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) help.findViewById(R.id.view_content);
		// The help web view has no id here; it is taken as the first child of view_content.
		String helpUrl = shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
		String page = fetch(helpUrl);
		assertTrue(page.contains("Help centre"));

		// the page's script hands its meta title to the bridge; the page can then be shared
		assertTrue(page.contains("<meta name=\"title\" content=\"Help\">"));
		// Hands the meta title to the bridge method directly, with the value the page carries.
		help.setSharingTitle("Help");
		TestApp.waitFor(() -> help.findViewById(R.id.right_1).getVisibility() == View.VISIBLE);
		help.findViewById(R.id.right_1).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btn_wx_friend).performClick();
		assertFalse(share.isShowing());
		Intent wx = TestApp.nextStarted(help, WXEntryActivity.class);
		assertEquals("Help", wx.getStringExtra("title"));
		// The shared address is the loaded help URL unchanged.
		assertEquals(helpUrl, wx.getStringExtra("detailAddress"));
		// The default of true shows that isSend was set to false explicitly.
		assertFalse(wx.getBooleanExtra("isSend", true));
	}

	@Test
	public void networkCheckFailsCleanlyWhenThePublicSiteIsOutOfReach() {
		// Used only to log in and set main; the intent for the system message list is not used.
		tap("13900000001", "teacher1", R.id.setting_sysmsg, SysMsgList.class);
		ErrorMessageManager.showConnectionError(main);
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// While the check dialog is not yet shown, the latest dialog is still ask, so that case is
		// excluded first. The wait ends when the new dialog's msg text equals the check's failure
		// string.
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != ask
				&& ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null
				&& main.getString(R.string.net_check_ping_baidu_err).equals(
						((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString()));
		Dialog check = ShadowDialog.getLatestDialog();
		check.findViewById(R.id.close).performClick();
		assertFalse(check.isShowing());
	}
}
