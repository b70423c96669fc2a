package org.alrenor.ui.school.contact;

import android.app.Activity;

import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.school.School;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactProbeTest {

	@Test
	public void teacher() throws Exception {
		Activity a = School.start(School.openModule("13900000001", "teacher1", MySchoolItem.CONTACT));
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		dump(a.getWindow().getDecorView(), "");
	}

	@Test
	public void parent() throws Exception {
		Activity a = School.start(School.openModule("13900000002", "parent1", MySchoolItem.CONTACT));
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		dump(a.getWindow().getDecorView(), "");
	}

	static void dump(android.view.View v, String ind) {
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String extra = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
		if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
			extra += " count=" + ((android.widget.AdapterView<?>) v).getAdapter().getCount();
		}
		System.err.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + extra + (v.getVisibility() != 0 ? " hidden" : ""));
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), ind + "  ");
			}
		}
	}
}
