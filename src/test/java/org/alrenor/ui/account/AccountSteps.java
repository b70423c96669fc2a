/*
 * Shared steps for the account screen tests. Each waiter polls a condition through TestApp.waitFor
 * and then reads a started intent or a dialog from Robolectric's shadows. started peeks first, so
 * the intent stays queued until it matches, and only then pops it. pickArea and bindAtAccountPage
 * build the register path from these: open Login, move to BindIdentity, wait for the area data,
 * pick three levels by name, then choose the first school and confirm.
 */
package org.alrenor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.alrenor.database.AreaTable;
import org.alrenor.model.AreaBean;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Waits the account screen tests share. */
final class AccountSteps {

	/**
	 * Private constructor: the class only holds static steps.
	 */
	private AccountSteps() {
	}

	/**
	 * Renews the HTTP tools; LoginConflictTest calls this before each of its tests.
	 */
	static void freshHttpTools() {
		TestApp.freshHttpTools();
	}

	/** Waits until the activity (or a background task of it) starts the given screen; returns that intent. */
	static Intent started(final Activity from, final Class<?> expected) {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peeking leaves the intent in the queue, so the getNextStartedActivity below
				// returns the very intent that matched.
				Intent next = shadowOf(from).peekNextStartedActivity();
				return next != null && next.getComponent() != null
						&& expected.getName().equals(next.getComponent().getClassName());
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	static void finished(final Activity a) {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isFinishing turns true once the activity has called finish.
				return a.isFinishing();
			}
		});
	}

	/** The text of the next one-button message dialog. */
	static String message() {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The latest dialog counts only while it is showing and holds the single-button
				// message view, so an AlertDialog does not pass.
				return d != null && d.isShowing() && d.findViewById(R.id.singledialog_msg) != null;
			}
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.singledialog_msg)).getText().toString();
	}

	/** The next AlertDialog shown. */
	static AlertDialog alert() {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// A dismissed AlertDialog fails isShowing, so after a dismiss this waits for a new
				// dialog rather than returning the old one.
				return d != null && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks one area level of a school picker and answers it with AreaSelectActivity's result for the named area. */
	static void pickArea(Activity screen, int layoutId, String name) {
		// The click starts AreaSelectActivity; its intent is used both to build that screen and as
		// the request passed to receiveResult.
		screen.findViewById(layoutId).performClick();
		Intent open = started(screen, AreaSelectActivity.class);
		AreaSelectActivity select = Robolectric.buildActivity(AreaSelectActivity.class, open).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView);
		// Scans rows in order until one's area name equals name exactly.
		int pos = 0;
		while (!name.equals(((AreaBean) list.getItemAtPosition(pos)).getAreaName())) {
			pos++;
		}
		// Clicking the row must set RESULT_OK, with the chosen area in the result intent.
		list.performItemClick(null, pos, pos);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Hands the picker's result back to the calling screen by hand, as its onActivityResult
		// would receive it.
		shadowOf(screen).receiveResult(open, Activity.RESULT_OK, shadowOf(select).getResultIntent());
	}

	/** Login → register; picks the area levels and the (first) school there, and goes to the school account page. */
	static BindIdentity bindAtAccountPage(String province, String city, final String district) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The register button on Login starts BindIdentity, whose intent then builds it.
		login.findViewById(R.id.registAccno).performClick();
		final BindIdentity bind = Robolectric.buildActivity(BindIdentity.class,
				started(login, BindIdentity.class)).setup().get();
		// Waits for the page's json and for level-4 rows under the given code in the local area
		// table, since the pickers read that table.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the org tree is in the local area table
				return bind.json != null && !AreaTable.getInstance().queryAreas(4, "110101", null).isEmpty();
			}
		});
		pickArea(bind, R.id.bind_layout1, province);
		pickArea(bind, R.id.bind_layout2, city);
		pickArea(bind, R.id.bind_layout3, district);
		// After the district pick the school list fills asynchronously, so the adapter must have
		// rows before a click.
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bind.adapter != null && bind.adapter.getCount() > 0;
			}
		});
		// Chooses the first school, then ok moves to the school account page.
		bind.areaListView.performItemClick(null, 0, 0);
		bind.findViewById(R.id.ok).performClick();
		return bind;
	}
}
