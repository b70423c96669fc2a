package org.alrenor.ui.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.school.School;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A web module of the school: its page from url_bxq, the page's bridge calls (title, config, file upload). */
@RunWith(RobolectricTestRunner.class)
public class MobileBoxiaoTest {

	static WebView web(MobileBoxiao screen) {
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.webview_ll);
		ViewGroup xwalk = (ViewGroup) container.getChildAt(0);
		return (WebView) xwalk.getChildAt(0);
	}

	@Test
	public void teacherOpensTheLeaveModuleAndItsPageUploadsAFile() throws Exception {
		final MobileBoxiao screen = School.start(School.openModule("13900000001", "teacher1", 101));
		String bxq = BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_bxq();
		School.until(() -> (bxq + "/bxq/mobile/leave/index.html").equals(shadowOf(web(screen)).getLastLoadedUrl()));

		// what the page's script calls on the bridge
		screen.setBxTitle("Leave requests");
		School.until(() -> "Leave requests".equals(((TextView) screen.findViewById(R.id.title)).getText().toString()));
		JSONObject config = new JSONObject(screen.requestConfig());
		assertTrue(config.getString("st").length() > 0);

		screen.upload("file", "page-token", bxq + "/bxq/mobile/leave/upload");
		Intent picker = shadowOf(screen).getNextStartedActivity();
		File f = new File(screen.getCacheDir(), "note.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("Doctor's note".getBytes("UTF-8"));
		out.close();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		shadowOf(screen).receiveResult(picker, 2, null);
		School.until(() -> String.valueOf(shadowOf(web(screen)).getLastLoadedUrl()).startsWith("javascript:ibxUploadListener"));
		String call = shadowOf(web(screen)).getLastLoadedUrl();
		assertTrue(call, call.contains("page-token") && call.contains("note.txt"));
		assertEquals(0, call.indexOf("javascript:ibxUploadListener(\"0\""));
	}
}
