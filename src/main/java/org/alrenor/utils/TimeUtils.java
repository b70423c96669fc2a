/*
 * Turns epoch-millisecond times into display texts using SimpleDateFormat in the device's zone and
 * locale. It also supplies a server-corrected clock from the offset kept on the logged-in
 * UserInfo. The list and chat formatters pick a pattern by comparing calendar days of the time
 * against now or against a reference time, so their output changes as the current date changes.
 */
package org.alrenor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.alrenor.BxApplication;
import org.alrenor.model.UserInfo;

/**
 * Server clock and the date texts shown in lists and detail screens. Times are milliseconds
 * since the epoch.
 */
public class TimeUtils {

	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";
	private static final String DATE_SECOND = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Local time corrected by the server-minus-local difference measured at login
	 * (UserInfo.scTimeDiff); the local time when nobody is logged in.
	 */
	public static long getServerTime() {
		long diff = 0;
		try {
			UserInfo userInfo = BxApplication.getInstance().userInfo;
			if (userInfo != null) {
				diff = userInfo.getScTimeDiff();
			}
		} catch (IllegalStateException e) {
			// the application is not created yet
		}
		return System.currentTimeMillis() + diff;
	}

	/**
	 * Offset of the local time zone from UTC now, in milliseconds.
	 */
	public static long getTimeZoneOffset() {
		// Taken at the current instant, so it includes daylight saving time when that is in
		// effect.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	private static String format(long time, String pattern) {
		// A new formatter is made on every call because SimpleDateFormat instances are not
		// thread-safe.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** "yyyy-MM-dd" */
	public static String formatDate(long time) {
		return format(time, DATE);
	}

	/** "yyyy-MM-dd HH:mm" */
	public static String formatDateMinute(long time) {
		return format(time, DATE_MINUTE);
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String formatDateTime(long time) {
		return format(time, DATE_SECOND);
	}

	/**
	 * "HH:mm" for today, "MM-dd" earlier this year, "yyyy-MM-dd" before.
	 */
	public static String formatListTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// Only year and day of year are compared, in the default time zone. Two times a few
		// minutes apart across midnight count as different days.
		if (isSameDay(now, then)) {
			return format(time, "HH:mm");
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format(time, "MM-dd");
		}
		return format(time, DATE);
	}

	/**
	 * Time of a message against a reference time: "HH:mm" on the same day, "Yesterday HH:mm" the day
	 * before, "MM-dd HH:mm" in the same year, "yyyy-MM-dd HH:mm" before.
	 */
	public static String formatDayAwareTime(long time, long referenceTime) {
		Calendar ref = Calendar.getInstance();
		ref.setTimeInMillis(referenceTime);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		if (isSameDay(ref, then)) {
			return format(time, "HH:mm");
		}
		// Cloning keeps ref unchanged for the year comparison below. Subtracting one DAY_OF_YEAR
		// on the first day of a year moves to the last day of the previous year, so "Yesterday"
		// still works across New Year.
		Calendar dayBefore = (Calendar) ref.clone();
		dayBefore.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(dayBefore, then)) {
			return "Yesterday " + format(time, "HH:mm");
		}
		if (ref.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format(time, "MM-dd HH:mm");
		}
		return format(time, DATE_MINUTE);
	}

	/**
	 * formatDayAwareTime against the current time.
	 */
	public static String formatTimeRelativeToNow(long time) {
		return formatDayAwareTime(time, System.currentTimeMillis());
	}

	/**
	 * "Just now" within a minute, "n min ago" within an hour, otherwise as formatTimeRelativeToNow.
	 */
	public static String formatRelativeTime(long time) {
		long delta = System.currentTimeMillis() - time;
		// delta >= 0 keeps future times, such as those from a server clock ahead of the device,
		// out of the relative texts.
		if (delta >= 0 && delta < 60 * 1000L) {
			return "Just now";
		}
		if (delta >= 0 && delta < 60 * 60 * 1000L) {
			// For example, 150000 ms ago gives 150000 / 60000 = 2, which is "2 min ago".
			return (delta / (60 * 1000L)) + " min ago";
		}
		return formatTimeRelativeToNow(time);
	}

	/**
	 * The time the text stands for in the given pattern, or 0 when it does not parse.
	 */
	public static long parseTime(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
		} catch (ParseException e) {
			return 0;
		} catch (NullPointerException e) {
			// A null text or pattern makes SimpleDateFormat throw NullPointerException, and that
			// gets the same 0 as unparsable text.
			return 0;
		}
	}

	/**
	 * The date six days after a "yyyy/MM/dd" date (a timetable week's start), in the same form;
	 * the input itself when it does not parse.
	 */
	public static String addSixDays(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		try {
			Calendar c = Calendar.getInstance();
			// Calendar.add carries over month and year ends, so the 28th of a 31-day month gives
			// the 3rd of the next month.
			c.setTime(sdf.parse(date));
			c.add(Calendar.DAY_OF_YEAR, 6);
			return sdf.format(c.getTime());
		} catch (Exception e) {
			return date;
		}
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		// Both calendars must share a time zone for this to mean the same local day. All callers
		// here use the default zone.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
