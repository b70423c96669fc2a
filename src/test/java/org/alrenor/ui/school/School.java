/*
 * Static helpers shared by the school module tests. `openModule` logs in, opens the school tab and
 * clicks a module tile, returning the intent started. `start` builds whatever activity an intent
 * names, and `next` waits for a screen of a given class while passing over other intents. `until`
 * wraps `TestApp.waitFor`, and `field` and `pull` reach private state by reflection. A test
 * usually chains `start(openModule(...))`, then `start(next(screen, X))` for each further screen.
 */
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
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.robolectric.Robolectric;

/** What the school module tests share: log in and open a module from the main screen's school tab. */
public final class School {

	private School() {
	}

	/** Logs in, opens the school modules tab and clicks the module; returns the intent it started. */
	public static Intent openModule(String phone, String pwd, int moduleId) {
		// Builds the main screen from the login intent. `tab3` shows the grid of school modules.
		BoXiao main = Robolectric.buildActivity(BoXiao.class, login(phone, pwd)).setup().get();
		main.findViewById(R.id.tab3).performClick();
		GridView grid = (GridView) main.findViewById(R.id.school_modules);
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Tiles are matched by module id. The click passes a null view and uses the position
			// as the id.
			if (((MySchoolItem) a.getItem(i)).getMoudleId() == moduleId) {
				grid.performItemClick(null, i, i);
				Intent next = shadowOf(main).getNextStartedActivity();
				assertNotNull(next);
				return next;
			}
		}
		// Reached when this user's grid has no tile with that id.
		throw new AssertionError("no module " + moduleId);
	}

	/** Logs in through the Login screen; returns the intent that opens the main screen. */
	public static Intent login(String phone, String pwd) {
		return TestApp.login(phone, pwd);
	}

	/** Builds the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		try {
			// The class comes from the intent's component name. The unchecked cast is not checked
			// until the result is assigned, so a caller whose variable type differs gets a
			// `ClassCastException` there.
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends a pull on the list as the finger's release does: calls the list's refresh listener. */
	public static void pull(PullToRefreshBase<?> view, boolean up) {
		try {
			// Reads the private field `onRefreshListener2`. If that field is renamed, this helper
			// fails with an `AssertionError`.
			java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("onRefreshListener2");
			f.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(view);
			if (up) {
				l.onPullUpToRefresh();
			} else {
				l.onPullDownToRefresh();
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the condition holds (main looper idled meanwhile). */
	public static void until(final java.util.function.BooleanSupplier c) {
		// Adapts the `BooleanSupplier` to the `Callable` that `waitFor` takes.
		TestApp.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return c.getAsBoolean();
			}
		});
	}

	/** A private field of a screen (its list of loaded items, say). */
	public static Object field(Object o, String name) {
		try {
			// Walks from the runtime class up through its superclasses, so fields declared in a
			// base screen are found. The first match wins, so a subclass field hides a same-named
			// field higher up.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					java.lang.reflect.Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}

	/** Waits for the activity to start a screen of the class (other intents, such as permission requests, are passed over). */
	public static Intent next(final Activity from, final Class<?> screen) {
		// A one-slot array carries the result out of the lambda, which can only capture
		// effectively final locals.
		final Intent[] found = new Intent[1];
		until(() -> {
			Intent i;
			// Each poll drains the pending intents. Non-matching ones are consumed and lost, and
			// intents without a component are skipped. Only the matching intent is returned; any
			// intents after it stay queued.
			while ((i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
