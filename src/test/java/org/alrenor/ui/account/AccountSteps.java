package org.alrenor.ui.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.alrenor.R;
import org.alrenor.TestApp;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Waits the account screen tests share. */
final class AccountSteps {

	private AccountSteps() {
	}

	/** Waits until the activity (or a background task of it) starts the given screen; returns that intent. */
	static Intent started(final Activity from, final Class<?> expected) {
		TestApp.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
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
				return d != null && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
