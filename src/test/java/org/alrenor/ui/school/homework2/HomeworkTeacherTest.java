/*
 * Robolectric tests of the teacher's homework screens, plus shared helpers that the other school
 * tests import statically. space builds the ClazzBean a screen expects, and section or fromHome
 * opens a space's home screen and builds whatever activity a tap starts. call turns the app's
 * callback-based AsyncHttpHelper requests into blocking calls, so tests can seed data the way
 * publish does. picker, pickRow and handBack drive a child picker screen and deliver its result
 * back by hand, because Robolectric does not pass activity results between built activities. All
 * waiting goes through waitFor, so asynchronous loads are polled rather than read at once.
 */
package org.alrenor.ui.school.homework2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkBean;
import org.alrenor.model.server.SubjectData;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.ui.qz.QZHome2;
import org.apache.http.Header;
import org.json.JSONObject;
import com.loopj.android.http.RequestParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A teacher's homework in the seeded class space (id clz2001): publish, list, filters. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTeacherTest {

	/**
	 * Id of the seeded class space; every request and bean in these tests uses it.
	 */
	static final String SPACE = "clz2001";

	/** The space as QZHome2 gets it from the space list. */
	public static ClazzBean space(String userId, String role) {
		// Gson parses this single-quoted, unquoted-key JSON because fromJson reads leniently. The
		// values are inserted verbatim, so a quote inside them would break the text.
		return new Gson().fromJson("{clazzId:'" + SPACE + "',clazzName:'三年二班',userId:'" + userId
				+ "',roleInClazz:'" + role + "'}", ClazzBean.class);
	}

	/** Opens a section of the space's home screen and returns the screen it starts. */
	public static <T extends Activity> T section(ClazzBean bean, int row, Class<T> screen) {
		// QZHome2 receives the space under the "bean" extra. The target screen is built from the
		// Intent QZHome2 really started, so it gets the extras the app passes.
		Intent i = new Intent().putExtra("bean", bean);
		QZHome2 home = Robolectric.buildActivity(QZHome2.class, i).setup().get();
		home.findViewById(row).performClick();
		return Robolectric.buildActivity(screen, TestApp.nextStarted(home, screen)).setup().get();
	}

	/** Logs in, taps the named space on the home tab and one section of its home screen; returns the screen it starts. */
	public static <T extends Activity> T fromHome(String phone, String pwd, String space, int row, Class<T> screen) {
		QZHome2 home = org.alrenor.ui.qz.setting.SpaceSettingTest.home(org.alrenor.ui.qz.SpaceHomeTest.main(phone, pwd), space);
		home.findViewById(row).performClick();
		return Robolectric.buildActivity(screen, TestApp.nextStarted(home, screen)).setup().get();
	}

	/** Runs one of the app's AsyncHttpHelper calls and returns its answer (null on failure). */
	public static String call(java.util.function.Consumer<BxTextHttpResponseHandler> request) {
		// Slot 0 holds the body and slot 1 a completion marker; an array is used because the
		// anonymous handler can only capture final locals. Success fills both slots, failure only
		// the marker, so the wait ends either way and failure returns null.
		final String[] answer = new String[2];
		request.accept(new BxTextHttpResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, String body) {
				answer[0] = body;
				answer[1] = "done";
			}

			@Override
			public void onFailure(int code, Header[] headers, String body, Throwable t) {
				answer[1] = "failed " + code + " " + body;
			}
		});
		waitFor(() -> answer[1] != null);
		return answer[0];
	}

	/** Setup: the logged-in teacher publishes a homework to the whole class; returns its id. */
	static String publish(String title, String standard, String submitRequired) throws Exception {
		return publish(title, standard, submitRequired, "sj2");
	}

	/**
	 * Every field is sent as a string; isToAll "1" with empty toUserIds addresses the whole class.
	 * If the request fails, call returns null and building the JSONObject fails instead of
	 * returning an id.
	 */
	static String publish(String title, String standard, String submitRequired, String subjectId) throws Exception {
		final RequestParams p = new RequestParams();
		p.put("title", title);
		p.put("subjectId", subjectId);
		p.put("content", "");
		p.put("attachment", "");
		p.put("submitRequired", submitRequired);
		p.put("suggestTime", "0");
		p.put("standard", standard);
		p.put("toUserIds", "");
		p.put("type", "0");
		p.put("isToAll", "1");
		String answer = call(h -> AsyncHttpHelper.postHomeworks(h, p, SPACE));
		return new JSONObject(answer).getString("homeworkId");
	}

	public static void waitFor(Callable<Boolean> c) {
		TestApp.waitFor(c);
	}

	public static void clickRow(ListView lv, int pos) {
		// performItemClick needs a row view, so a freshly inflated one is passed; the position is
		// also given as the id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** Clicks `button` of `caller` and builds the picker it starts (at once or after a request). */
	public static <T extends Activity> T picker(Activity caller, int button, Class<T> screen) {
		caller.findViewById(button).performClick();
		// Each getNextStartedActivity call consumes one started Intent, so the poll drops a
		// permission request and keeps reading until the picker's Intent arrives. The holder array
		// carries that Intent out of the lambda.
		final Intent[] open = new Intent[1];
		waitFor(() -> {
			open[0] = shadowOf(caller).getNextStartedActivity();
			// a runtime permission request the screen made on creating is no picker
			return open[0] != null && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(open[0].getAction());
		});
		// The component check fails fast when the tap opened some other screen; the picker is then
		// built from the caller's own Intent and extras.
		assertEquals(screen.getName(), open[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, open[0]).setup().get();
	}

	/** Clicks the row showing `text` once the list has loaded it. */
	public static void pickRow(ListView lv, String text) {
		// The row index is computed again after the wait because the list can change between the
		// poll and the click.
		waitFor(() -> rowShowing(lv, text) >= 0);
		clickRow(lv, rowShowing(lv, text));
	}

	static int rowShowing(ListView lv, String text) {
		// Matches against each row's rendered text, so it works for any adapter item type. A
		// substring match counts and the first match wins, and a list with no adapter yet gives
		// -1.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			StringBuilder b = new StringBuilder();
			HomeworkDetailTest.collect(lv.getAdapter().getView(i, null, lv), b);
			if (b.toString().contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Hands a finished picker's result back to the screen that started it. */
	public static void handBack(Activity caller, Activity picker) {
		// Waiting for the picker to finish makes its result code and Intent final. They are keyed
		// on picker.getIntent(), the Intent the caller started it with.
		waitFor(picker::isFinishing);
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void teacherPublishesHomeworkWithSubjectStudentStandardFileAndVoiceAndFindsItInTheList() throws Exception {
		TestApp.login("13900000001", "teacher1");
		final HomeworkTeacherActivity list = section(space("u10001", "1"), R.id.rlo_homework, HomeworkTeacherActivity.class);
		// right_1 on the teacher list opens the publish screen.
		list.findViewById(R.id.right_1).performClick();
		Intent publish = TestApp.nextStarted(list, HomeworkPublishActivity.class);
		final HomeworkPublishActivity pub = Robolectric.buildActivity(HomeworkPublishActivity.class, publish).setup().get();
		((EditText) pub.findViewById(R.id.homework_name)).setText("背诵课文第三段");
		((EditText) pub.findViewById(R.id.homework_content)).setText("明天检查");
		((android.widget.CheckBox) pub.findViewById(R.id.cb_submit)).setChecked(true);
		// the subject among the class space's subjects, and one student chosen
		HomeworkSubjectActivity sub = picker(pub, R.id.rlo_select_subject, HomeworkSubjectActivity.class);
		pickRow((ListView) sub.findViewById(R.id.homework_subject_list), "语文");
		sub.findViewById(R.id.right_cancel).performClick();
		handBack(pub, sub);
		assertEquals("语文", ((TextView) pub.findViewById(R.id.select_subject)).getText().toString());
		HomeworkUserActivity who = picker(pub, R.id.rlo_select_student, HomeworkUserActivity.class);
		pickRow((ListView) who.findViewById(R.id.homework_user_group_list), "李雷");
		who.findViewById(R.id.right_cancel).performClick();
		handBack(pub, who);
		// "1人" is the count label for the single chosen student.
		assertEquals("1人", ((TextView) pub.findViewById(R.id.homework_student_num)).getText().toString());
		// the standard picked in HomeworkStandardActivity
		pub.findViewById(R.id.rlo_homework_standard).performClick();
		Intent stdPick = TestApp.nextStarted(pub, HomeworkStandardActivity.class);
		final HomeworkStandardActivity std = Robolectric.buildActivity(HomeworkStandardActivity.class, stdPick).setup().get();
		final ListView stdList = (ListView) std.findViewById(R.id.homework_standard_list);
		// The standard list is expected to load three entries; position 1 is the one later
		// asserted as ABCD制.
		waitFor(() -> stdList.getAdapter().getCount() == 3);
		clickRow(stdList, 1);
		std.findViewById(R.id.right_cancel).performClick();
		// Unlike handBack, the result is delivered here without waiting for the picker to finish.
		shadowOf(pub).receiveResult(stdPick, shadowOf(std).getResultCode(), shadowOf(std).getResultIntent());
		assertEquals("ABCD制", ((TextView) pub.findViewById(R.id.homework_standard)).getText().toString());
		// one picked file
		File f = new File(pub.getCacheDir(), "page3.jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		pub.findViewById(R.id.localeFileBtn).performClick();
		Intent picker = shadowOf(pub).getNextStartedActivity();
		BXFileManager.getInstance().getSelectedFiles().add(new BXFile.Builder(f.getPath()).build());
		// Same picker simulation as elsewhere: the shared BXFileManager selection plus result code
		// 2.
		shadowOf(pub).receiveResult(picker, 2, null);
		voiceNote(pub, R.id.rlo_homework_publish, 2);

		pub.findViewById(R.id.right_cancel).performClick();
		waitFor(() -> pub.isFinishing());
		// 512 is the publish screen's success code; passing it to the list triggers the reload
		// that puts the new homework first.
		assertEquals(512, shadowOf(pub).getResultCode());

		shadowOf(list).receiveResult(publish, 512, null);
		waitFor(() -> first(list) != null && "背诵课文第三段".equals(first(list).getTitle()));
		HomeworkBean hw = first(list);
		assertEquals("ABCD制", hw.getStandard());
		assertEquals("1", hw.getSubmitRequired());
		// The TreeSet sorts and de-duplicates the categories, so the string is "[audio, image]"
		// whatever order the server lists the files in.
		java.util.Set<String> kinds = new java.util.TreeSet<String>();
		for (int i = 0; i < hw.getFileList().size(); i++) {
			kinds.add(hw.getFileList().get(i).getCategory());
		}
		assertEquals("[audio, image]", kinds.toString());
		assertEquals(1, hw.getPublishedNum());
		// 语文 was picked, and it maps to subject sj1 (the pickers test checks the same mapping).
		assertEquals("sj1", hw.getSubjectId());
	}

	/**
	 * Records a voice note on a screen with press-to-speak: press on the label, 1.5 s, release away
	 * from the cancel area; waits until the screen holds `files` attachments.
	 */
	static void voiceNote(final Activity a, int pad, final int files) throws Exception {
		// Waits until layout gives the label a real height, so getLocationInWindow yields usable
		// coordinates. Touches go to the pad container, one pixel inside the label.
		final TextView speak = (TextView) a.findViewById(R.id.pressToSpeak);
		waitFor(() -> speak.getHeight() > 1);
		int[] at = new int[2];
		speak.getLocationInWindow(at);
		android.view.View v = a.findViewById(pad);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		// the sound the microphone gives: Robolectric's MediaRecorder writes none into the app's file
		FileOutputStream sound = new FileOutputStream((File) ExcellentWorkTest.field(a, "recordFile"));
		sound.write(new byte[] { 35, 33, 65, 77, 82, 10 });
		sound.close();
		// the recorder times itself by the wall clock and samples once a second of the looper's
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The release lands at y -500, well outside the window, and its event time comes after the
		// 1.5 s wait.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2000, android.view.MotionEvent.ACTION_UP, at[0] + 1, -500, 0));
		// The private selectedFiles collection is read by reflection until it holds the expected
		// attachment count.
		waitFor(() -> ((java.util.Collection<?>) ExcellentWorkTest.field(a, "selectedFiles")).size() == files);
	}

	/**
	 * Returns the first HomeworkBean in adapter order, or null while nothing has loaded.
	 */
	static HomeworkBean first(HomeworkTeacherActivity list) {
		ListView lv = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.homework_teacher_list))
				.getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof HomeworkBean) {
				return (HomeworkBean) o;
			}
		}
		return null;
	}

	/**
	 * Collects every HomeworkBean in display order, skipping other items; an empty list means
	 * nothing has loaded or matched.
	 */
	static java.util.List<HomeworkBean> shown(HomeworkTeacherActivity list) {
		ListView lv = ((org.alrenor.ui.common.pulltorefresh.PullToRefreshListView) list.findViewById(R.id.homework_teacher_list))
				.getRefreshableView();
		java.util.List<HomeworkBean> out = new java.util.ArrayList<HomeworkBean>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItem(i) instanceof HomeworkBean) {
				out.add((HomeworkBean) lv.getAdapter().getItem(i));
			}
		}
		return out;
	}

	/** Picks entry `pos` of drop-down filter `tab` (the menus of the DropDownMenu, in tab order). */
	static void filter(Activity a, int tab, final int pos) {
		// This relies on the DropDownMenu's layout. Child 0 holds the tab headers in order, and
		// child 2 is a container whose last child holds one choice ListView per tab at the same
		// index. Clicking the header opens that tab, then the poll waits until entry pos exists.
		android.view.ViewGroup menu = (android.view.ViewGroup) a.findViewById(R.id.dropDownMenu);
		((android.view.ViewGroup) menu.getChildAt(0)).getChildAt(tab).performClick();
		android.view.ViewGroup container = (android.view.ViewGroup) menu.getChildAt(2);
		android.view.ViewGroup popups = (android.view.ViewGroup) container.getChildAt(container.getChildCount() - 1);
		final ListView choices = (ListView) popups.getChildAt(tab);
		waitFor(() -> choices.getAdapter().getCount() > pos);
		clickRow(choices, pos);
	}

	@Test
	public void filtersBySubjectAndEvaluatedStatusAndPagesByTen() throws Exception {
		TestApp.login("13900000001", "teacher1");
		String first = null;
		// Eleven English homework items with subject sj3, one more than a page. first keeps the id
		// of the first one published, the only one graded.
		for (int i = 1; i <= 11; i++) {
			String id = publish("英语作业 " + i, "ABCD制", "0", "sj3");
			first = first == null ? id : first;
		}
		final RequestParams p = new RequestParams();
		p.put("_method", "PUT");
		final String graded = first;
		String work = new org.json.JSONObject(call(h -> AsyncHttpHelper.getOfflineEvaluate(h, new RequestParams(), SPACE, graded)))
				.getJSONArray("data").getJSONObject(0).getString("userWorkId");
		// Grades the first homework's single work A, so it is the only one evaluated.
		p.put("userEvaluates", "[{userWorkId:'" + work + "',standard:'ABCD制',score:'A',remark:'',isSubmit:'1'}]");
		call(h -> AsyncHttpHelper.postOfflineEvaluate(h, p, SPACE, graded));

		final HomeworkTeacherActivity list = section(space("u10001", "1"), R.id.rlo_homework, HomeworkTeacherActivity.class);
		// The first tab's choice list, reached by the same path filter uses; it must load four
		// subjects before filtering.
		final ListView subjects = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) list
				.findViewById(R.id.dropDownMenu)).getChildAt(2)).getChildAt(2)).getChildAt(0);
		waitFor(() -> subjects.getAdapter().getCount() == 4 && !shown(list).isEmpty());
		filter(list, 0, 3);
		// Subject entry 3 shows exactly ten sj3 items, the first page.
		waitFor(() -> shown(list).size() == 10 && "sj3".equals(shown(list).get(0).getSubjectId()));
		for (HomeworkBean hw : shown(list)) {
			assertEquals("sj3", hw.getSubjectId());
		}
		// pull-up asks for the next page and appends it
		java.lang.reflect.Field l = org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.class.getDeclaredField("onRefreshListener2");
		// The listener is a private field of PullToRefreshBase and is read by reflection, so the
		// pull-up runs without any touch gestures.
		l.setAccessible(true);
		((org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener2) l.get(list.findViewById(R.id.homework_teacher_list)))
				.onPullUpToRefresh();
		waitFor(() -> shown(list).size() == 11);
		// Entry 2 of the status tab leaves only the graded homework.
		filter(list, 1, 2);
		waitFor(() -> shown(list).size() == 1);
		assertEquals("英语作业 1", shown(list).get(0).getTitle());
		assertEquals("1", shown(list).get(0).getIsEvaluated());
	}

	@Test
	public void pickersRefuseAnEmptySubjectAndReopenWithTheEarlierChoice() throws Exception {
		TestApp.login("13900000001", "teacher1");
		HomeworkPublishActivity pub = Robolectric.buildActivity(HomeworkPublishActivity.class,
				new Intent().putExtra("bean", space("u10001", "1"))).setup().get();
		HomeworkSubjectActivity sub = picker(pub, R.id.rlo_select_subject, HomeworkSubjectActivity.class);
		final ListView subjects = (ListView) sub.findViewById(R.id.homework_subject_list);
		waitFor(() -> rowShowing(subjects, "语文") >= 0);
		sub.findViewById(R.id.right_cancel).performClick();
		// Confirming with no subject picked leaves the picker open.
		assertTrue(!sub.isFinishing());
		pickRow(subjects, "语文");
		sub.findViewById(R.id.right_cancel).performClick();
		handBack(pub, sub);
		// reopened, a bare confirm hands the earlier subject back
		HomeworkSubjectActivity again = picker(pub, R.id.rlo_select_subject, HomeworkSubjectActivity.class);
		final ListView again2 = (ListView) again.findViewById(R.id.homework_subject_list);
		waitFor(() -> rowShowing(again2, "语文") >= 0);
		again.findViewById(R.id.right_cancel).performClick();
		// Confirming the reopened picker without tapping returns the earlier SubjectData (sj1)
		// under the "subject" extra.
		assertEquals("sj1", ((SubjectData) shadowOf(again).getResultIntent().getSerializableExtra("subject")).subjectId);

		HomeworkUserActivity who = picker(pub, R.id.rlo_select_student, HomeworkUserActivity.class);
		pickRow((ListView) who.findViewById(R.id.homework_user_group_list), "李雷");
		who.findViewById(R.id.right_cancel).performClick();
		handBack(pub, who);
		// reopened with the student ticked; a tap unticks him and the homework goes to the whole class
		HomeworkUserActivity back = picker(pub, R.id.rlo_select_student, HomeworkUserActivity.class);
		final ListView users = (ListView) back.findViewById(R.id.homework_user_group_list);
		waitFor(() -> rowShowing(users, "李雷") >= 0);
		assertTrue(((android.widget.CheckBox) users.getAdapter().getView(rowShowing(users, "李雷"), null, users).findViewById(R.id.checkBox)).isChecked());
		// Tapping the ticked row unticks it, so the result carries an empty toUserIds and the
		// label reads "0人".
		pickRow(users, "李雷");
		back.findViewById(R.id.right_cancel).performClick();
		assertEquals("", shadowOf(back).getResultIntent().getStringExtra("toUserIds"));
		handBack(pub, back);
		assertEquals("0人", ((TextView) pub.findViewById(R.id.homework_student_num)).getText().toString());
	}
}
