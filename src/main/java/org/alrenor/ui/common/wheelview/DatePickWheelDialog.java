/*
 * Builds a date-and-time picker dialog from five NumberPicker wheels, filled from the current time
 * when it is constructed. The Builder collects the title and the two buttons' texts and listeners,
 * and create passes them to the private constructor. That constructor lays the wheels out in a row
 * and the buttons in a row below them. A shared listener on the year and month wheels resizes the
 * day wheel, and getSelectedCalendar reads all five wheels back into a Calendar.
 */
package org.alrenor.ui.common.wheelview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Dialog with wheels for year, month, day, hour and minute, starting at the current time, and two
 * buttons. Built with its Builder; the positive button's listener reads the choice with
 * getSelectedCalendar.
 */
public class DatePickWheelDialog extends Dialog {

	private final NumberPicker yearWheel;
	private final NumberPicker monthWheel;
	private final NumberPicker dayWheel;
	private final NumberPicker hourWheel;
	private final NumberPicker minuteWheel;

	private DatePickWheelDialog(Context context, Builder builder) {
		super(context);
		if (builder.title != null) {
			setTitle(builder.title);
		}
		Calendar now = Calendar.getInstance();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout wheels = new LinearLayout(context);
		wheels.setGravity(Gravity.CENTER);
		root.addView(wheels);
		int year = now.get(Calendar.YEAR);
		// The year wheel spans ten years either side of the current year and starts on it.
		yearWheel = addWheel(wheels, year - 10, year + 10, year);
		// Calendar months run 0 to 11, so the wheel shows them as 1 to 12.
		monthWheel = addWheel(wheels, 1, 12, now.get(Calendar.MONTH) + 1);
		// The first day range comes from the current month; after that only a year or month change
		// resets it.
		dayWheel = addWheel(wheels, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH),
				now.get(Calendar.DAY_OF_MONTH));
		hourWheel = addWheel(wheels, 0, 23, now.get(Calendar.HOUR_OF_DAY));
		minuteWheel = addWheel(wheels, 0, 59, now.get(Calendar.MINUTE));
		NumberPicker.OnValueChangeListener monthChanged = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Keeps the day wheel within the days of the chosen month.
				Calendar c = Calendar.getInstance();
				// clear drops the current time fields, so only year, month and day 1 decide the
				// month length below.
				c.clear();
				c.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
				// For February of a non-leap year this gives 28. NumberPicker lowers a current
				// value above the new maximum, so a chosen 31 becomes 28.
				dayWheel.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		// The year wheel shares the listener because February's length depends on the year; hour
		// and minute changes never touch the day wheel.
		yearWheel.setOnValueChangedListener(monthChanged);
		monthWheel.setOnValueChangedListener(monthChanged);

		LinearLayout buttons = new LinearLayout(context);
		root.addView(buttons);
		// The negative button is added first, so it sits left of the positive one.
		addButton(buttons, builder.negativeText, builder.negativeListener);
		addButton(buttons, builder.positiveText, builder.positiveListener);
		setContentView(root);
	}

	/**
	 * Adds a wheel spanning min to max, both inclusive, and starts it on value.
	 */
	private static NumberPicker addWheel(LinearLayout parent, int min, int max, int value) {
		NumberPicker wheel = new NumberPicker(parent.getContext());
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		wheel.setValue(value);
		parent.addView(wheel);
		return wheel;
	}

	private void addButton(LinearLayout parent, String text, final View.OnClickListener listener) {
		// A null text means that button is left out entirely.
		if (text == null) {
			return;
		}
		Button button = new Button(getContext());
		button.setText(text);
		// Without a listener the button just closes the dialog.
		button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listener that is passed in replaces this one, so it must dismiss the dialog
				// itself if the dialog should close.
				dismiss();
			}
		});
		// Zero width with weight 1 gives each button an equal share of the row.
		parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/** The date and time on the wheels, seconds zero. */
	public Calendar getSelectedCalendar() {
		Calendar c = Calendar.getInstance();
		// clear makes milliseconds zero too; the wheel month is shifted back to Calendar's 0-based
		// month, so wheel 3 becomes 2.
		c.clear();
		c.set(yearWheel.getValue(), monthWheel.getValue() - 1, dayWheel.getValue(),
				hourWheel.getValue(), minuteWheel.getValue(), 0);
		return c;
	}

	/**
	 * Nothing is required: without a title the dialog keeps the default, and a button whose text
	 * is never set is not shown.
	 */
	public static class Builder {
		private final Context context;
		private String title;
		private String positiveText;
		private View.OnClickListener positiveListener;
		private String negativeText;
		private View.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, View.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, View.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public DatePickWheelDialog create() {
			return new DatePickWheelDialog(context, this);
		}
	}
}
