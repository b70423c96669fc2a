/*
 * Drives the class-space trends screen end to end under Robolectric. The helpers open
 * QzTrendsActivity from a space's home through its trends row, read its feed ListView, and locate
 * feeds by content through SpaceHomeTest's row lookups. The tests post feeds either through the
 * HTTP API or through the publish screen, and hand each screen's result back to its caller with
 * SpaceCreateTest.deliver. They wait for asynchronous replies with TestApp.waitFor before
 * asserting. Several tests log in the teacher and the parent in turn with SpaceHomeTest.main, so
 * later steps act on the feeds that earlier steps posted.
 */
package org.alrenor.ui.qz;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.deliver;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.parcelled;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.function.Predicate;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.QzTrendsBean;
import org.alrenor.model.server.CommentData;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.TipOffActivity;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.qz.setting.SpaceSettingTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Class trends: the feed, publishing, praise, comments, pin, tip-off, delete, and items by type. */
@RunWith(RobolectricTestRunner.class)
public class QzTrendsTest {

	/**
	 * Opens the space home of 三年级一班, clicks its trends row and builds QzTrendsActivity from the
	 * intent that click started. The first page may still be loading when this returns, so callers
	 * reach rows only through row(), which waits.
	 */
	static QzTrendsActivity trends(BoXiao main) {
		QZHome2 home = SpaceSettingTest.home(main, "三年级一班");
		home.findViewById(R.id.rlo_trends).performClick();
		return Robolectric.buildActivity(QzTrendsActivity.class, TestApp.nextStarted(home, QzTrendsActivity.class)).setup().get();
	}

	static ListView feeds(QzTrendsActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/**
	 * Gives the position of a feed matching the predicate and waits through SpaceHomeTest.waitRow.
	 * find() looks only once; it is used where a negative result, meaning no row matches, is the
	 * expected outcome.
	 */
	static int row(QzTrendsActivity a, Predicate<QzTrendsBean> match) {
		return SpaceHomeTest.waitRow(feeds(a), QzTrendsBean.class, match);
	}

	static int find(ListView list, Predicate<QzTrendsBean> match) {
		return SpaceHomeTest.rowOf(list, QzTrendsBean.class, match);
	}

	/**
	 * Looks the row up again on every call instead of keeping a position. A reload, or a pin that
	 * moves the feed, therefore still yields the current bean.
	 */
	static QzTrendsBean feed(QzTrendsActivity a, String content) {
		return (QzTrendsBean) feeds(a).getAdapter().getItem(row(a, f -> content.equals(f.getContent())));
	}

	/**
	 * Builds a fresh row view from the adapter with no view to reuse. Clicks on its buttons then
	 * reach that feed's own row, whether or not the list has laid it out on screen.
	 */
	static View rowView(QzTrendsActivity a, String content) {
		return feeds(a).getAdapter().getView(row(a, f -> content.equals(f.getContent())), null, feeds(a));
	}

	/**
	 * Returns the most recent popup window in the application. Both the publish-kind menu and a
	 * row's praise and reply menu are read through it right after the click that opens them.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The logged-in user posts these feeds to the class space through the API; waits for all of them. */
	static void postFeeds(String clazzId, String... contents) {
		// The counter sits in a one-element array because the anonymous handler cannot assign a
		// captured local. It rises by one on each successful post.
		int[] posted = { 0 };
		for (String content : contents) {
			com.loopj.android.http.RequestParams p = new com.loopj.android.http.RequestParams();
			p.put("content", content);
			// Each post runs asynchronously and only onSuccess counts it. The wait below therefore
			// ends only once every post has succeeded.
			org.alrenor.net.AsyncHttpHelper.postNewsfeeds(new org.alrenor.net.BxTextHttpResponseHandler() {
				@Override
				public void onSuccess(int code, org.apache.http.Header[] headers, String response) {
					posted[0]++;
				}
			}, p, clazzId);
		}
		// With no contents the length is zero, so the condition holds at once.
		TestApp.waitFor(() -> posted[0] == contents.length);
	}

	@Test
	public void pullingUpAppendsTheNextPageOfTwentyWithoutDuplicates() throws Exception {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		// The contents run from 第0条 to 第24条, so each one is unique and matches the pattern checked
		// at the end.
		String[] contents = new String[25];
		for (int i = 0; i < 25; i++) {
			contents[i] = "第" + i + "条";
		}
		// The feeds are posted before the screen is opened, so they already exist when the first
		// page is requested.
		postFeeds("clz2002", contents);
		QZHome2 home = SpaceSettingTest.home(main, "三年级二班");
		home.findViewById(R.id.rlo_trends).performClick();
		QzTrendsActivity a = Robolectric.buildActivity(QzTrendsActivity.class, TestApp.nextStarted(home, QzTrendsActivity.class)).setup().get();
		ListView list = feeds(a);
		// The first page shows exactly 20 of the 25 feeds. The other 5 can only come from a second
		// page.
		TestApp.waitFor(() -> shown(list).size() == 20);
		// the first-pass layout leaves the list no height: give it a screen's, scrolled to the end
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Scrolls in 200-pixel steps until the last row is visible, stopping after 100 steps at
		// most. A list that already shows its last row does not scroll at all.
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(200);
		}
		// Each pair is a MotionEvent action and a y coordinate at x 50: down at 400, moves at 350,
		// 300, 250 and 200, then up at 200. This makes a 200-pixel upward drag at the end of the
		// list, which asks for the next page.
		for (int[] move : new int[][] { { 0, 400 }, { 2, 350 }, { 2, 300 }, { 2, 250 }, { 2, 200 }, { 1, 200 } }) {
			list.onTouchEvent(android.view.MotionEvent.obtain(0, 10, move[0], 50, move[1], 0));
		}
		// Uses at least 25 rather than exactly 25, because other feeds of the class may also be
		// listed. Only the posted ones are counted below.
		TestApp.waitFor(() -> shown(list).size() >= 25);
		java.util.Set<String> ids = new java.util.HashSet<String>(), mine = new java.util.HashSet<String>();
		for (QzTrendsBean f : shown(list)) {
			// HashSet.add returns false for an id already present, so a feed listed twice fails
			// here.
			assertTrue(ids.add(f.getId()));
			if (f.getContent() != null && f.getContent().matches("第\\d+条")) {
				mine.add(f.getContent());
			}
		}
		// mine holds distinct contents, so 25 means each of 第0条 to 第24条 was shown.
		assertEquals(25, mine.size());
	}

	/**
	 * Keeps only the QzTrendsBean items, in adapter order. An index into the result is therefore
	 * not an adapter position when other kinds of item are present.
	 */
	static java.util.List<QzTrendsBean> shown(ListView list) {
		java.util.List<QzTrendsBean> out = new java.util.ArrayList<QzTrendsBean>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof QzTrendsBean) {
				out.add((QzTrendsBean) list.getAdapter().getItem(i));
			}
		}
		return out;
	}

	@Test
	public void pictureFeedIsPraisedCommentedReportedPinnedAndDeleted() throws Exception {
		QzTrendsActivity teacher = trends(SpaceHomeTest.main("13900000001", "teacher1"));
		// right_1 opens the kind menu. Item 1 leads to the publish screen whose feed is checked
		// below to carry an image file.
		teacher.findViewById(R.id.right_1).performClick();
		ListView kinds = (ListView) popup().getContentView().findViewById(R.id.listview);
		shadowOf(kinds).performItemClick(1);
		ShadowActivity.IntentForResult req = started(teacher);
		QzTrendsPublishActivity publish = Robolectric.buildActivity(QzTrendsPublishActivity.class, req.intent).setup().get();
		((EditText) publish.findViewById(R.id.edt_text)).setText("运动会照片");
		publish.findViewById(R.id.pic).performClick();
		ShadowActivity.IntentForResult pick = started(publish);
		// The picker screen is never built. The file is added to BXFileManager's selection before
		// the picker's result is handed back, so the selection is in place when the publish screen
		// handles that result.
		BXFileManager.getInstance().getSelectedFiles().add(
				new BXFile.Builder(QzNoticeTest.file("race.jpg", 4096).getAbsolutePath()).build());
		shadowOf(publish).receiveResult(pick.intent, 2, null);
		publish.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(publish::isFinishing);
		assertEquals(20, shadowOf(publish).getResultCode());
		// Hands the publish screen's result to the trends screen for the request it started, which
		// is how the new feed reaches the teacher's list.
		deliver(teacher, req, publish);
		assertEquals("image", feed(teacher, "运动会照片").getFileList().get(0).getCategory());

		// the parent praises and comments through the row's menu, and reports the feed
		QzTrendsActivity parent = trends(SpaceHomeTest.main("13900000002", "parent1"));
		// The row menu is reopened through a fresh row view for each action, once for praise and
		// once for reply.
		rowView(parent, "运动会照片").findViewById(R.id.img_menu).performClick();
		popup().getContentView().findViewById(R.id.llo_praise).performClick();
		// u10002 is the parent's user id, which this test expects among the feed's supporters once
		// the praise has been handled.
		TestApp.waitFor(() -> feed(parent, "运动会照片").isSupport("u10002"));
		rowView(parent, "运动会照片").findViewById(R.id.img_menu).performClick();
		popup().getContentView().findViewById(R.id.llo_reply).performClick();
		((EditText) parent.findViewById(R.id.edt_content)).setText("拍得真好");
		parent.findViewById(R.id.send).performClick();
		TestApp.waitFor(() -> feed(parent, "运动会照片").getCommentList().size() == 1);
		// The feed id is kept so it can be compared with the target of the tip-off below.
		String feedId = feed(parent, "运动会照片").getId();

		// the admin pins it, reports and deletes the parent's comment, then deletes the feed
		QzTrendsActivity admin = trends(SpaceHomeTest.main("13900000001", "teacher1"));
		rowView(admin, "运动会照片").findViewById(R.id.tv_top).performClick();
		TestApp.waitFor(() -> "1".equals(feed(admin, "运动会照片").getIsTop()));
		// a pinned feed comes first
		assertEquals(find(feeds(admin), f -> true), row(admin, f -> "运动会照片".equals(f.getContent())));
		ListView comments = (ListView) rowView(admin, "运动会照片").findViewById(R.id.no_scroll_listview);
		assertEquals("拍得真好", ((CommentData) comments.getAdapter().getItem(0)).content);
		// The long press on comment 0 opens a dialog offering tip-off and delete. After the
		// tip-off screen has closed, a second long press reopens the dialog for the delete.
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.tip_off).performClick();
		TipOffActivity tipoff = Robolectric.buildActivity(TipOffActivity.class,
				TestApp.nextStarted(admin, TipOffActivity.class)).setup().get();
		// The tip-off target is the feed's id, even though the long press was on a comment.
		assertEquals(feedId, tipoff.getIntent().getStringExtra("targetId"));
		ListView reasons = (ListView) tipoff.findViewById(R.id.tipoff_list);
		shadowOf(reasons).performItemClick(0);
		tipoff.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(tipoff::isFinishing);
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		TestApp.waitFor(() -> feed(admin, "运动会照片").getCommentList().isEmpty());
		rowView(admin, "运动会照片").findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		ListView list = feeds(admin);
		// Also requiring a non-empty adapter means the wait ends only after the list has been
		// filled again, not on the empty list in between.
		TestApp.waitFor(() -> find(list, f -> "运动会照片".equals(f.getContent())) < 0 && list.getAdapter().getCount() > 0);
	}

	@Test
	public void theOnlyPictureDeletedInTheViewerLeavesThePostWithNone() throws Exception {
		QzTrendsActivity teacher = trends(SpaceHomeTest.main("13900000001", "teacher1"));
		teacher.findViewById(R.id.right_1).performClick();
		shadowOf((ListView) popup().getContentView().findViewById(R.id.listview)).performItemClick(1);
		QzTrendsPublishActivity publish = Robolectric.buildActivity(QzTrendsPublishActivity.class, started(teacher).intent).setup().get();
		publish.findViewById(R.id.pic).performClick();
		ShadowActivity.IntentForResult pick = started(publish);
		BXFileManager.getInstance().getSelectedFiles().add(
				new BXFile.Builder(QzNoticeTest.file("race.jpg", 4096).getAbsolutePath()).build());
		shadowOf(publish).receiveResult(pick.intent, 2, null);
		// Calls onItemClick on the publish screen's picture list at position 0, which opens the
		// picture viewer for the only picture.
		publish.onItemClick(null, null, 0, 0);
		ShadowActivity.IntentForResult view = started(publish);
		BxGallery gallery = Robolectric.buildActivity(BxGallery.class, parcelled(view.intent)).setup().get();
		gallery.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		// Returns the gallery's result to the publish screen so the deletion is known there before
		// the send is tried.
		deliver(publish, view, gallery);
		publish.findViewById(R.id.right_cancel).performClick();
		// With no picture left, the send is refused with the select_resource toast, and the screen
		// is not finishing.
		assertEquals(publish.getString(R.string.select_resource), ShadowToast.getTextOfLatestToast());
		assertFalse(publish.isFinishing());
	}

	@Test
	public void aNoticeFeedOpensTheNotice() throws Exception {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		QZNotice notices = QzNoticeTest.notices(SpaceSettingTest.home(main, "三年级一班"));
		QzNoticeTest.publish(notices, "运动会报名", false);
		QzTrendsActivity trends = trends(main);
		ListView list = feeds(trends);
		// Matches on both the feed type and the title, so an ordinary feed with the same text
		// cannot be picked.
		int at = row(trends, f -> "NOTICEFEEDS".equals(f.getFeedType()) && "运动会报名".equals(f.getTitle()));
		String noticeId = ((QzTrendsBean) list.getItemAtPosition(at)).getId();
		shadowOf(list).performItemClick(at);
		QzNoticeDetail detail = Robolectric.buildActivity(QzNoticeDetail.class,
				TestApp.nextStarted(trends, QzNoticeDetail.class)).setup().get();
		// The detail screen receives the id of the clicked feed as noticeId, so a notice feed's id
		// is the notice's own id.
		assertEquals(noticeId, detail.getIntent().getStringExtra("noticeId"));
		TestApp.waitFor(() -> "运动会报名".equals(((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString()));
		assertTrue(noticeId.startsWith("ntc"));
	}

	@Test
	public void videoFeedIsPublishedAndPlaysInTheViewer() throws Exception {
		QzTrendsActivity teacher = trends(SpaceHomeTest.main("13900000001", "teacher1"));
		teacher.findViewById(R.id.right_1).performClick();
		// Item 2 of the kind menu leads to the publish screen whose feed is checked below to carry
		// a video file.
		shadowOf((ListView) popup().getContentView().findViewById(R.id.listview)).performItemClick(2);
		ShadowActivity.IntentForResult req = started(teacher);
		QzTrendsPublishActivity publish = Robolectric.buildActivity(QzTrendsPublishActivity.class, req.intent).setup().get();
		((EditText) publish.findViewById(R.id.edt_text)).setText("合唱视频");
		publish.findViewById(R.id.pic).performClick();
		ShadowActivity.IntentForResult pick = started(publish);
		BXFileManager.getInstance().getSelectedFiles().add(
				new BXFile.Builder(QzNoticeTest.file("choir.mp4", 8192).getAbsolutePath()).build());
		shadowOf(publish).receiveResult(pick.intent, 2, null);
		publish.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(publish::isFinishing);
		deliver(teacher, req, publish);
		assertEquals("video", feed(teacher, "合唱视频").getFileList().get(0).getCategory());
		rowView(teacher, "合唱视频").findViewById(R.id.rlo_video).performClick();
		QzVideoActivity viewer = Robolectric.buildActivity(QzVideoActivity.class,
				TestApp.nextStarted(teacher, QzVideoActivity.class)).setup().get();
		// Opened from the teacher's own feed, the video viewer still keeps its delete button
		// invisible.
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void leavingWhileTheFeedLoadsLetsTheReplyArriveWithoutACrash() throws Exception {
		QZHome2 home = SpaceSettingTest.home(SpaceHomeTest.main("13900000001", "teacher1"), "三年级一班");
		home.findViewById(R.id.rlo_trends).performClick();
		// The controller is built with create, start and resume instead of setup, so the test can
		// then drive pause, stop and destroy itself.
		ActivityController<QzTrendsActivity> c = Robolectric.buildActivity(QzTrendsActivity.class,
				TestApp.nextStarted(home, QzTrendsActivity.class)).create().start().resume();
		// the user leaves before the first page's reply is handled; then the reply comes
		c.pause().stop().destroy();
		// The test passes once the destroyed activity's progressDialog stops showing. Any
		// exception thrown while the late reply is handled fails it instead.
		TestApp.waitFor(() -> !c.get().progressDialog.isShowing());
	}

	@Test
	public void theListLaysOutBetweenAFeedDeletedAndThePageReloaded() throws Exception {
		BoXiao main = SpaceHomeTest.main("13900000001", "teacher1");
		postFeeds("clz2001", "要删的动态");
		QzTrendsActivity a = trends(main);
		rowView(a, "要删的动态").findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		// one message at a time, up to the delete's reply, which empties the list and asks for page 0 again
		for (int i = 0; i < 4000 && !a.trendsList.isEmpty(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// a layout pass (its measure cached, as when only the bounds change) before the reload's reply
		ListView list = feeds(a);
		// Only layout is called, without measure, so the list reuses its earlier measurement while
		// trendsList is empty and the reload has not yet replied.
		list.layout(0, 0, 480, 800);
		TestApp.waitFor(() -> !a.progressDialog.isShowing());
		// After the reload, the deleted feed must not be listed again.
		assertTrue(find(list, f -> "要删的动态".equals(f.getContent())) < 0);
	}
}
