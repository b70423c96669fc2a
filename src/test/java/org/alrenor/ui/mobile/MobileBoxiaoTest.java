/*
 * Drives the MobileBoxiao web screen as a logged-in teacher. Each test opens the school's web
 * module and waits until the WebView has loaded a page. It then calls the screen's bridge methods
 * directly, as page script would, and reads the outcome from the last URL the shadow WebView
 * loaded. An upload starts a picker activity, and the picker's result is fed back with
 * receiveResult. The screen then loads a javascript:ibxUploadListener call, which the test
 * inspects. The shared helpers run in order: open, then the screen's upload, then pick, then
 * uploadAnswer. Downloads are checked on disk under Constants.baseDir.
 */
package org.alrenor.ui.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.school.School;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A web module of the school: its page from url_bxq, the page's bridge calls (title, config, file upload). */
@RunWith(RobolectricTestRunner.class)
public class MobileBoxiaoTest {

	/**
	 * Finds the WebView two levels below webview_ll. The container's first child is itself a
	 * ViewGroup, and that group's first child is the WebView. Any change to this nesting breaks
	 * every lookup in the tests.
	 */
	static WebView web(MobileBoxiao screen) {
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.webview_ll);
		ViewGroup xwalk = (ViewGroup) container.getChildAt(0);
		return (WebView) xwalk.getChildAt(0);
	}

	@Test
	public void teacherOpensTheLeaveModuleAndItsPageUploadsAFile() throws Exception {
		// School.openModule builds the launch intent for module 101 as that teacher, and
		// School.start brings the screen up. The expected page URL is derived from the user's
		// url_bxq, so it follows whatever base the test server reports.
		final MobileBoxiao screen = School.start(School.openModule("13900000001", "teacher1", 101));
		String bxq = BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_bxq();
		// Polls until the shadow WebView's last loaded URL is exactly the url_bxq base plus
		// /bxq/mobile/leave/index.html.
		School.until(() -> (bxq + "/bxq/mobile/leave/index.html").equals(shadowOf(web(screen)).getLastLoadedUrl()));

		// what the page's script calls on the bridge
		screen.setBxTitle("Leave requests");
		// Polled with School.until rather than asserted at once, so a title update posted to a
		// later pass of the main looper still counts.
		School.until(() -> "Leave requests".equals(((TextView) screen.findViewById(R.id.title)).getText().toString()));
		// requestConfig returns a JSON string; only its st key is checked, and it must be
		// non-empty.
		JSONObject config = new JSONObject(screen.requestConfig());
		assertTrue(config.getString("st").length() > 0);

		// The token and URL passed here reappear in the listener call, which is why the assertion
		// below looks for page-token.
		screen.upload("file", "page-token", bxq + "/bxq/mobile/leave/upload");
		// The started picker intent is taken first, because receiveResult answers that exact
		// intent.
		Intent picker = shadowOf(screen).getNextStartedActivity();
		File f = new File(screen.getCacheDir(), "note.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("Doctor's note".getBytes("UTF-8"));
		out.close();
		// The file goes straight into BXFileManager's shared selection instead of through the
		// picker UI. The screen is then answered with result code 2 and a null data intent.
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		shadowOf(screen).receiveResult(picker, 2, null);
		// String.valueOf turns a null URL into the text "null", so the poll keeps waiting instead
		// of throwing.
		School.until(() -> String.valueOf(shadowOf(web(screen)).getLastLoadedUrl()).startsWith("javascript:ibxUploadListener"));
		String call = shadowOf(web(screen)).getLastLoadedUrl();
		assertTrue(call, call.contains("page-token") && call.contains("note.txt"));
		// An index of 0 requires the call to begin exactly with the listener and a first argument
		// of "0", with nothing in front of it.
		assertEquals(0, call.indexOf("javascript:ibxUploadListener(\"0\""));
	}

	/**
	 * Opens the same module as the first test and returns once any URL has loaded, whichever page
	 * it is.
	 */
	static MobileBoxiao open() {
		final MobileBoxiao screen = School.start(School.openModule("13900000001", "teacher1", 101));
		School.until(() -> shadowOf(web(screen)).getLastLoadedUrl() != null);
		return screen;
	}

	/** Answers the picker stand-in's system chooser with the file, and hands the picker's result to the screen. */
	static void pick(MobileBoxiao screen, Class<? extends Activity> pickerClass, File f) {
		// Checks that the screen started the expected picker class for this kind, so a wrong
		// picker fails here rather than at the result.
		Intent asked = shadowOf(screen).getNextStartedActivity();
		assertEquals(pickerClass.getName(), asked.getComponent().getClassName());
		// setup runs the real picker through create, start and resume. During that it starts its
		// own chooser, which is answered next with RESULT_OK and a file URI for f.
		Activity picker = Robolectric.buildActivity(pickerClass, asked).setup().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(f)));
		// The picker must have finished itself after the chooser's answer; only then are its
		// result code and intent final.
		assertTrue(picker.isFinishing());
		// Hands the picker's own result code and intent back to the screen as the answer to the
		// intent it started.
		shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The page's upload listener call once it names the file. */
	static String uploadAnswer(MobileBoxiao screen, String file) {
		// Waits for a listener call that names this file, not just any listener call. An earlier
		// upload in the same test leaves its own call as the last loaded URL.
		School.until(() -> String.valueOf(shadowOf(web(screen)).getLastLoadedUrl()).startsWith("javascript:ibxUploadListener")
				&& shadowOf(web(screen)).getLastLoadedUrl().contains(file));
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	@Test
	public void pageUploadsAPictureAndAVideoThroughTheMediaPickers() throws Exception {
		MobileBoxiao screen = open();
		String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_bxq() + "/bxq/mobile/album/upload";
		File photo = new File(screen.getCacheDir(), "sports-day.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// Writes a real 64 by 48 JPEG at quality 90, so the picture is decodable by the picker and
		// the upload.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		screen.upload("image", "album-token", url);
		pick(screen, MultiImageSelectorActivity.class, photo);
		String call = uploadAnswer(screen, ".jpg");
		assertTrue(call, call.startsWith("javascript:ibxUploadListener(\"0\"") && call.contains("image") && call.contains(".jpg"));

		File clip = new File(screen.getCacheDir(), "relay.mp4");
		// A few fixed bytes stand in for the clip's content. Only the video kind and the mp4 name
		// are checked afterwards.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		screen.upload("video", "album-token", url);
		pick(screen, MediaPickerActivity.class, clip);
		call = uploadAnswer(screen, "relay.mp4");
		assertTrue(call, call.contains("video") && call.contains("relay.mp4"));
	}

	@Test
	public void reloadAfterALoadErrorShowsThePageAgain() {
		MobileBoxiao screen = open();
		WebView web = web(screen);
		// Calls the screen's own WebViewClient with error code -2 for the current URL. The reload
		// panel must then be visible.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llo_reload).getVisibility());
		screen.findViewById(R.id.reload).performClick();
		// Clicking reload must make the WebView's parent container visible again.
		assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());
	}

	@Test
	public void pageDownloadsAFileIntoTheAppFolderOnly() throws Exception {
		MobileBoxiao screen = open();
		String url = BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_bxq() + "/bxq/mobile/leave/form.html";
		// Passes a URL, a folder relative to Constants.baseDir and a file name. The file is
		// expected at baseDir + download/leave/form.html.
		screen.downloadFile(url, "download/leave", "form.html");
		File saved = new File(Constants.baseDir + "download/leave/form.html");
		// Polls until the saved file is non-empty and its UTF-8 text contains the requested page
		// path.
		org.alrenor.TestApp.waitFor(() -> saved.length() > 0 && new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("/bxq/mobile/leave/form.html"));

		// A folder beginning with .. would resolve outside baseDir. The test expects nothing to be
		// written there.
		screen.downloadFile(url, "../outside", "form.html");
		// A refused download gives no signal to wait on, so a fixed 300 ms pause lets any
		// background write appear before absence is checked.
		Thread.sleep(300);
		assertTrue(!new File(Constants.baseDir + "../outside/form.html").exists());
	}
}
