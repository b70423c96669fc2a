package org.alrenor.ui.school.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.school.School;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolNoticeTest {

	@Test
	public void teacherSeesTheNotices() {
		final SchoolNotice screen = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.SCHOOLNOTICE));
		final ListView list = (ListView) ((PullToRefreshListView) screen.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 20;
			}
		});
		assertTrue(list.getAdapter().getCount() > 20);
	}
}
