package org.alrenor.ui.school;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.model.MySchoolItem;
import org.alrenor.ui.BoXiao;
import org.robolectric.Robolectric;

/** What the school module tests share: log in and open a module from the main screen's school tab. */
public final class School {

	private School() {
	}

	/** Logs in, opens the school modules tab and clicks the module; returns the intent it started. */
	public static Intent openModule(String phone, String pwd, int moduleId) {
		BoXiao main = Robolectric.buildActivity(BoXiao.class, TestApp.login(phone, pwd)).setup().get();
		main.findViewById(R.id.tab3).performClick();
		GridView grid = (GridView) main.findViewById(R.id.school_modules);
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((MySchoolItem) a.getItem(i)).getMoudleId() == moduleId) {
				grid.performItemClick(null, i, i);
				Intent next = shadowOf(main).getNextStartedActivity();
				assertNotNull(next);
				return next;
			}
		}
		throw new AssertionError("no module " + moduleId);
	}

	/** Builds the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
