/*
 * Covers a parent finding a class space by keyword, applying to it with a reason, and the teacher
 * approving the request through settings, members and new members. It then checks the parent's
 * role and that the space appears on the parent's home tab. A second test creates 21 spaces to
 * check that search results page and that a new search starts over. Each screen is built by
 * Robolectric from the intent the previous one started. Results go back through
 * SpaceCreateTest.deliver, so every calling screen receives them as it would after a real return.
 */
package org.alrenor.ui.qz.setting;

import static org.alrenor.ui.qz.setting.SpaceCreateTest.deliver;
import static org.alrenor.ui.qz.setting.SpaceCreateTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.SpaceBean;
import org.alrenor.model.SpaceMember;
import org.alrenor.model.SpaceNewMemberBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.qz.QZHome2;
import org.alrenor.ui.qz.SpaceHomeTest;
import org.alrenor.ui.school.School;
import org.alrenor.ui.school.homework2.HomeworkTeacherTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching the spaces open to joining, applying to one, and the admin approving the request. */
@RunWith(RobolectricTestRunner.class)
public class SpaceJoinTest {

	/** The home tab's add menu, "join a space": the screen of the spaces open to joining. */
	static ApplyClassSpaceActivity openApply(BoXiao parent) {
		SpaceHomeTest.spaceList(parent);
		TabAiBoXiao tab = (TabAiBoXiao) parent.getSupportFragmentManager().findFragmentByTag("tab_home");
		tab.getView().findViewById(R.id.createQZ).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return Robolectric.buildActivity(ApplyClassSpaceActivity.class,
				TestApp.nextStarted(parent, ApplyClassSpaceActivity.class)).setup().get();
	}

	@Test
	public void parentSearchesAndAppliesTeacherApproves() {
		BoXiao parent = SpaceHomeTest.main("13900000002", "parent1");
		ApplyClassSpaceActivity search = openApply(parent);
		((EditText) search.findViewById(R.id.keyWord)).setText("二班");
		search.findViewById(R.id.img_search).performClick();
		ListView found = ((PullToRefreshListView) search.findViewById(R.id.space_pulllistview)).getRefreshableView();
		// Exactly one row beyond the headers, so the keyword 二班 must match 三年级二班 alone.
		TestApp.waitFor(() -> found.getCount() == found.getHeaderViewsCount() + 1);
		assertEquals("三年级二班", ((SpaceBean) found.getItemAtPosition(found.getHeaderViewsCount())).getClazzName());
		// List positions include the header rows, so the first result sits at position
		// getHeaderViewsCount().
		shadowOf(found).performItemClick(found.getHeaderViewsCount());

		SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class,
				TestApp.nextStarted(search, SpaceDetailActivity.class)).setup().get();
		TestApp.waitFor(() -> "三年级二班".equals(((TextView) detail.findViewById(R.id.clazz_name)).getText().toString()));
		detail.findViewById(R.id.apply_btn).performClick();
		ShadowActivity.IntentForResult applyReq = started(detail);
		ApplyClassSpaceReasonActivity apply = Robolectric.buildActivity(ApplyClassSpaceReasonActivity.class, applyReq.intent).setup().get();
		((EditText) apply.findViewById(R.id.apply_reason)).setText("我是李雷的家长");
		apply.findViewById(R.id.right_cancel).performClick();
		TestApp.waitFor(apply::isFinishing);
		assertEquals(379, shadowOf(apply).getResultCode());
		// Gives the reason screen's result back to the detail screen that requested it.
		deliver(detail, applyReq, apply);

		// the admin: settings -> members -> new members -> agree
		BoXiao teacher = SpaceHomeTest.main("13900000001", "teacher1");
		QZHome2 home = SpaceSettingTest.home(teacher, "三年级二班");
		SpaceSettingActivity setting = SpaceSettingTest.settings(home);
		setting.findViewById(R.id.rlo_space_member).performClick();
		ShadowActivity.IntentForResult membersReq = started(setting);
		SpaceMemberActivity members = Robolectric.buildActivity(SpaceMemberActivity.class, membersReq.intent).setup().get();
		// The test expects the new-member row to be visible to the teacher before opening it.
		assertEquals(View.VISIBLE, members.findViewById(R.id.rlo_new_member).getVisibility());
		members.findViewById(R.id.rlo_new_member).performClick();
		ShadowActivity.IntentForResult newReq = started(members);
		ClassSpaceNewMemberActivity requests = Robolectric.buildActivity(ClassSpaceNewMemberActivity.class, newReq.intent).setup().get();
		ListView list = (ListView) requests.findViewById(R.id.space_newmember_list);
		// Waits for the request whose description is the reason the parent typed. It then presses
		// agree on a freshly built view of that row.
		int at = SpaceHomeTest.waitRow(list, SpaceNewMemberBean.class, m -> "我是李雷的家长".equals(m.getDescription()));
		list.getAdapter().getView(at, null, list).findViewById(R.id.agree).performClick();
		// After agreeing, the same list must show u10002's request with status "1".
		SpaceHomeTest.waitRow(list, SpaceNewMemberBean.class, m -> "u10002".equals(m.getUserId()) && "1".equals(m.getStatus()));
		requests.findViewById(R.id.goback).performClick();
		// Delivering after goback passes the request screen's result to the members screen, whose
		// list is checked next.
		deliver(members, newReq, requests);

		// the parent is now a member with the parent role, and has the space on the home tab
		ListView memberList = SpaceCreateTest.memberList(members);
		// Role "3" is what the test expects for the approved parent.
		SpaceHomeTest.waitRow(memberList, SpaceMember.class, m -> "u10002".equals(m.getUserId()) && "3".equals(m.getRoleInClazz()));
		// Logs the parent in again so a new main screen loads its spaces from scratch.
		BoXiao again = SpaceHomeTest.main("13900000002", "parent1");
		assertNotNull(SpaceCreateTest.find(SpaceHomeTest.spaceList(again), "三年级二班"));
	}

	@Test
	public void pullingUpAppendsTheNextPageOfSpaces() {
		SpaceHomeTest.main("13900000001", "teacher1");
		// Creates 翻页班1 to 翻页班21 as the teacher, one more than a page of 20, so exactly one lands
		// on the second page.
		for (int i = 1; i <= 21; i++) {
			RequestParams p = new RequestParams();
			p.put("clazzName", "翻页班" + i);
			p.put("allowJoin", "0");
			// HomeworkTeacherTest.call runs the request with a handler. A null reply fails the
			// creation at once.
			assertNotNull(HomeworkTeacherTest.call(h -> AsyncHttpHelper.postClasses(h, p)));
		}
		BoXiao parent = SpaceHomeTest.main("13900000002", "parent1");
		ApplyClassSpaceActivity search = openApply(parent);
		// Waits for the screen's own first load, reading progressDialog by reflection, so the
		// search below is not mixed up with it.
		TestApp.waitFor(() -> !((android.app.Dialog) School.field(search, "progressDialog")).isShowing());
		((EditText) search.findViewById(R.id.keyWord)).setText("翻页班");
		search.findViewById(R.id.img_search).performClick();
		PullToRefreshListView pull = (PullToRefreshListView) search.findViewById(R.id.space_pulllistview);
		ListView found = pull.getRefreshableView();
		// The first page holds 20 rows and begins with 翻页班1.
		TestApp.waitFor(() -> found.getCount() == found.getHeaderViewsCount() + 20
				&& "翻页班1".equals(((SpaceBean) found.getItemAtPosition(found.getHeaderViewsCount())).getClazzName()));
		// School.pull with true pulls the list up to request the next page.
		School.pull(pull, true);
		// 20 from the first page plus 1 from the second.
		TestApp.waitFor(() -> found.getCount() == found.getHeaderViewsCount() + 21);
		assertEquals("翻页班1", ((SpaceBean) found.getItemAtPosition(found.getHeaderViewsCount())).getClazzName());
		assertEquals("翻页班21", ((SpaceBean) found.getItemAtPosition(found.getHeaderViewsCount() + 20)).getClazzName());
		// a new search starts again from the first page
		search.findViewById(R.id.img_search).performClick();
		// Back to 20 rows rather than 21 confirms that the search restarted from the first page.
		TestApp.waitFor(() -> found.getCount() == found.getHeaderViewsCount() + 20);
	}
}
