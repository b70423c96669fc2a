/*
 * Robolectric tests of the student and parent homework screens, working against the server the
 * app's HTTP helpers reach. Each test logs in a teacher and seeds homework with
 * HomeworkTeacherTest.publish, then logs in as a student or parent and opens the class space's
 * homework section. It then checks list rows, the submit flow, the score pages and the filters.
 * rowOf and rows find a homework by title in the pull-to-refresh list, while webView and page read
 * the HTML a MobileBoxiao screen asked for. TestApp.login sets the user for everything built after
 * it, so the order must stay: login, publish, login again, then open screens.
 */
package org.alrenor.ui.school.homework2;

import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.space;
import static org.alrenor.ui.school.homework2.HomeworkTeacherTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.HomeworkBean;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A student's (and parent's) homework in the seeded class space: list, submit, result. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkStudentTest {

	/**
	 * Returns the adapter position of the first HomeworkBean whose title equals title exactly, or
	 * -1. Items of other types are skipped, and the position can go straight to getView or
	 * getItem.
	 */
	static int rowOf(ListView lv, String title) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HomeworkBean && title.equals(((HomeworkBean) o).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	static ListView rows(HomeworkStudentActivity a) {
		// The activity holds a PullToRefreshListView wrapper; the adapter and rows belong to the
		// inner ListView that getRefreshableView returns.
		return ((PullToRefreshListView) a.findViewById(R.id.homework_student_list)).getRefreshableView();
	}

	@Test
	public void studentSubmitsAnAnswerWithAFileAndAVoiceNoteFromTheList() throws Exception {
		TestApp.login("13900000001", "teacher1");
		// Submission is required ("1"), so the student has something to hand in; the default
		// subject of publish is used.
		HomeworkTeacherTest.publish("口算练习二", "五星制", "1");
		TestApp.login("13900000003", "student1");
		final HomeworkStudentActivity list = HomeworkTeacherTest.section(space("u10003", "4"), R.id.rlo_homework,
				HomeworkStudentActivity.class);
		final ListView lv = rows(list);
		// The list loads asynchronously, so this polls until the title appears; the position is
		// looked up again afterwards because the poll keeps no result.
		waitFor(() -> rowOf(lv, "口算练习二") >= 0);
		int pos = rowOf(lv, "口算练习二");
		// A null convertView makes the adapter inflate a fresh row for this item, so the submit
		// button's visibility reflects this homework alone.
		View row = lv.getAdapter().getView(pos, null, lv);
		View submit = row.findViewById(R.id.submit);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		// The started Intent is kept so that the submit screen's result can later be delivered to
		// the list against this same request.
		Intent open = TestApp.nextStarted(list, HomeworkStudentSubmitActivity.class);
		final HomeworkStudentSubmitActivity sub = Robolectric.buildActivity(HomeworkStudentSubmitActivity.class, open).setup().get();
		((EditText) sub.findViewById(R.id.homework_content)).setText("答案见附件");
		// This simulates the file picker: the picker's Intent is taken but never built, the file
		// goes straight into BXFileManager's shared selection, and result code 2 is delivered as
		// the picker's answer.
		File f = new File(sub.getCacheDir(), "answer.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 7, 8, 9 });
		out.close();
		sub.findViewById(R.id.localeFileBtn).performClick();
		Intent picker = shadowOf(sub).getNextStartedActivity();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		shadowOf(sub).receiveResult(picker, 2, null);
		// Waits for two attachments on the screen, the picked file plus the recorded voice note.
		HomeworkTeacherTest.voiceNote(sub, R.id.rlo_homework_student_submit, 2);
		sub.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> sub.isFinishing());
		// Result code 664 is what the submit screen sets on success; the same code is handed to
		// the list below so that it reloads.
		assertEquals(664, shadowOf(sub).getResultCode());
		// the upload's progress dialog is closed too
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			assertTrue(!d.isShowing());
		}

		shadowOf(list).receiveResult(open, 664, null);
		waitFor(() -> rowOf(lv, "口算练习二") >= 0 && "1".equals(((HomeworkBean) lv.getAdapter().getItem(
				rowOf(lv, "口算练习二"))).getIsSubmit()));
		final String work = HomeworkEvaluateTest.myWork("口算练习二");
		org.json.JSONArray files = new org.json.JSONObject(HomeworkTeacherTest.call(h -> org.alrenor.net.AsyncHttpHelper.getUserwork(h,
				new com.loopj.android.http.RequestParams(), HomeworkTeacherTest.SPACE, work))).getJSONArray("userFileList");
		assertEquals(2, files.length());
		assertTrue(files.toString().contains("\"category\":\"audio\""));
	}

	static android.webkit.WebView webView(View v) {
		// Depth-first search: returns v itself if it is a WebView, otherwise searches its children
		// in order and returns the first match, or null. A non-ViewGroup ends the loop at once.
		if (v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** The page the web view of MobileBoxiao loaded, fetched with the headers it sent. */
	static String page(org.alrenor.ui.mobile.MobileBoxiao web) throws Exception {
		// The shadow WebView records the URL and the extra headers passed to loadUrl without
		// fetching anything, so the page is requested again here with the same headers.
		android.webkit.WebView view = webView(web.findViewById(R.id.webview_ll));
		String url = shadowOf(view).getLastLoadedUrl();
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		for (java.util.Map.Entry<String, String> h : shadowOf(view).getLastAdditionalHttpHeaders().entrySet()) {
			con.setRequestProperty(h.getKey(), h.getValue());
		}
		// The delimiter \A matches only at the start of input, so the whole body comes back as one
		// token; an empty body yields no token and "".
		java.util.Scanner in = new java.util.Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	@Test
	public void statisticsAndScorePagesShowTheStoredMarks() throws Exception {
		TestApp.login("13900000001", "teacher1");
		// Published without required submission; the first entry of the offline-evaluate data
		// gives the userWorkId to grade.
		String id = HomeworkTeacherTest.publish("听写第七课", "ABCD制", "0");
		final com.loopj.android.http.RequestParams p = new com.loopj.android.http.RequestParams();
		p.put("_method", "PUT");
		String work = new org.json.JSONObject(HomeworkTeacherTest.call(h -> org.alrenor.net.AsyncHttpHelper.getOfflineEvaluate(h,
				new com.loopj.android.http.RequestParams(), HomeworkTeacherTest.SPACE, id))).getJSONArray("data").getJSONObject(0)
				.getString("userWorkId");
		// The evaluation is sent with _method=PUT and grades the single work C on the ABCD scale.
		p.put("userEvaluates", "[{userWorkId:'" + work + "',standard:'ABCD制',score:'C',remark:'',isSubmit:'1'}]");
		HomeworkTeacherTest.call(h -> org.alrenor.net.AsyncHttpHelper.postOfflineEvaluate(h, p, HomeworkTeacherTest.SPACE, id));
		HomeworkTeacherActivity list = HomeworkTeacherTest.section(space("u10001", "1"), R.id.rlo_homework, HomeworkTeacherActivity.class);
		// right_2 on the teacher list opens the statistics page, whose row for this title must be
		// followed by four cells of 1.
		list.findViewById(R.id.right_2).performClick();
		org.alrenor.ui.mobile.MobileBoxiao stat = Robolectric.buildActivity(org.alrenor.ui.mobile.MobileBoxiao.class,
				TestApp.nextStarted(list, org.alrenor.ui.mobile.MobileBoxiao.class)).setup().get();
		assertTrue(page(stat).contains("<td>听写第七课</td><td>1</td><td>1</td><td>1</td><td>1</td>"));

		TestApp.login("13900000003", "student1");
		HomeworkStudentActivity mine = HomeworkTeacherTest.section(space("u10003", "4"), R.id.rlo_homework, HomeworkStudentActivity.class);
		// right_1 on the student list opens the score page, which must show the stored grade C.
		mine.findViewById(R.id.right_1).performClick();
		org.alrenor.ui.mobile.MobileBoxiao score = Robolectric.buildActivity(org.alrenor.ui.mobile.MobileBoxiao.class,
				TestApp.nextStarted(mine, org.alrenor.ui.mobile.MobileBoxiao.class)).setup().get();
		assertTrue(page(score).contains("<td>听写第七课</td><td>C</td>"));
	}

	@Test
	public void parentSeesTheChildsHomeworkWithoutSubmitButtonAndFiltersBySubmitted() throws Exception {
		TestApp.login("13900000001", "teacher1");
		// Subject sj1 is passed explicitly, unlike the publish default.
		HomeworkTeacherTest.publish("家长签字：语文试卷", "五星制", "1", "sj1");
		TestApp.login("13900000002", "parent1");
		final HomeworkStudentActivity list = HomeworkTeacherTest.section(space("u10002", "3"), R.id.rlo_homework,
				HomeworkStudentActivity.class);
		final ListView lv = rows(list);
		waitFor(() -> rowOf(lv, "家长签字：语文试卷") >= 0);
		View row = lv.getAdapter().getView(rowOf(lv, "家长签字：语文试卷"), null, lv);
		// The parent's row hides the submit button entirely (GONE, not INVISIBLE).
		assertEquals(View.GONE, row.findViewById(R.id.submit).getVisibility());
		// 语文 and "已提交": the child has handed in no 语文 homework
		HomeworkTeacherTest.filter(list, 0, 1);
		waitFor(() -> rowOf(lv, "家长签字：语文试卷") >= 0);
		// Entry 2 of the second filter tab empties the list and shows emptyView; entry 1 of the
		// same tab brings the row back.
		HomeworkTeacherTest.filter(list, 1, 2);
		waitFor(() -> list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
		assertEquals(-1, rowOf(lv, "家长签字：语文试卷"));
		HomeworkTeacherTest.filter(list, 1, 1);
		waitFor(() -> rowOf(lv, "家长签字：语文试卷") >= 0);
	}
}
