/*
 * Helpers shared by the space tests find the home tab's refreshable list, locate adapter rows by
 * type and predicate, and tap a space to get the intent it starts. rowOf is the basic lookup,
 * waitRow polls it, and other test classes call both; the single test here opens a space home and
 * its notice entry.
 */
package org.alrenor.ui.qz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.Predicate;
import android.widget.ListView;
import android.widget.TextView;

import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.ClazzBean;
import org.alrenor.ui.BoXiao;
import org.alrenor.ui.common.fragment.TabAiBoXiao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The class spaces on the home tab and the home screen of one space. */
@RunWith(RobolectricTestRunner.class)
public class SpaceHomeTest {

	/** Logs in, opens the main screen and waits until the home tab lists the spaces. */
	public static ListView spaceList(BoXiao main) {
		// The list sits inside the pull-to-refresh view of the fragment tagged tab_home, so that
		// fragment must already be attached.
		TabAiBoXiao home = (TabAiBoXiao) main.getSupportFragmentManager().findFragmentByTag("tab_home");
		final ListView list = ((PullToRefreshListView) home.getView().findViewById(R.id.pull_refresh_scrollview))
				.getRefreshableView();
		// Header rows count toward getCount, so this waits for at least one space row.
		TestApp.waitFor(() -> list.getCount() > list.getHeaderViewsCount());
		return list;
	}

	/** The position of the first row holding an item of the type that matches, or -1. */
	public static <T> int rowOf(ListView list, Class<T> type, Predicate<T> match) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// isInstance also rejects null items and other row types before the predicate sees
			// them.
			if (type.isInstance(o) && match.test(type.cast(o))) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until such a row shows and returns its position. */
	public static <T> int waitRow(ListView list, Class<T> type, Predicate<T> match) {
		int[] at = { -1 };
		// The assignment inside the condition keeps the last position found, so no second scan is
		// needed after the wait.
		TestApp.waitFor(() -> (at[0] = rowOf(list, type, match)) >= 0);
		return at[0];
	}

	public static BoXiao main(String phone, String pwd) {
		return Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
	}

	/** Taps the row of the named space and returns the intent the tap started. */
	public static Intent tapSpace(BoXiao main, ListView list, String name) {
		// Starts after the headers, since only the rows past them are cast to ClazzBean.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			ClazzBean bean = (ClazzBean) list.getAdapter().getItem(i);
			if (name.equals(bean.getClazzName())) {
				shadowOf(list).performItemClick(i);
				org.robolectric.shadows.ShadowActivity.IntentForResult home = shadowOf(main).getNextStartedActivityForResult();
				// The space home is started for a result with this fixed request code.
				assertEquals(975, home.requestCode);
				return home.intent;
			}
		}
		throw new AssertionError("no space " + name);
	}

	@Test
	public void homeTabListsMySpacesAndOpensOne() {
		BoXiao main = main("13900000001", "teacher1");
		ListView list = spaceList(main);
		Intent intent = tapSpace(main, list, "三年级一班");
		assertEquals(QZHome2.class.getName(), intent.getComponent().getClassName());
		ClazzBean bean = (ClazzBean) intent.getSerializableExtra("bean");
		assertEquals("clz2001", bean.getClazzId());
		assertEquals("6", bean.getRoleInClazz());

		QZHome2 home = Robolectric.buildActivity(QZHome2.class, intent).setup().get();
		assertEquals("三年级一班", ((TextView) home.findViewById(R.id.title)).getText().toString());
		home.findViewById(R.id.rlo_notice).performClick();
		Intent notices = TestApp.nextStarted(home, QZNotice.class);
		assertEquals("clz2001", ((ClazzBean) notices.getSerializableExtra("bean")).getClazzId());
		// The teacher account must list at least two spaces.
		assertTrue(list.getCount() - list.getHeaderViewsCount() >= 2);
	}
}
