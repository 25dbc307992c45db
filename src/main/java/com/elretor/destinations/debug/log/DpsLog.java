package com.elretor.destinations.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeToast;
import com.elretor.destinations.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * DpsLog - centralized front-end interface to the Android logging system.
 * Forwards info, warning, error and wtf calls to the standard android.util.Log interface; debug and
 * verbose calls log nothing. Differences to android.util.Log:
 * 1) ability to toggle logging on/off per category
 * 2) ability to call toast and log MSG at the same time
 */
public final class DpsLog {
	/**
	 * Debug output is dropped because the body is empty, though callers still build the argument
	 * array.
	 */
	public static void d(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void d(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
		}
	}

	public static void d(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void e(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.e(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void e(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
			// android.util.Log prints no stack trace when an UnknownHostException is in the cause
			// chain; wrapping hides it from that check, so the trace still appears. Only a
			// top-level UnknownHostException is wrapped; one nested as a cause is passed on
			// unchanged.
			if (tr instanceof UnknownHostException) {
				Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.e(category.getTag(), "", tr);
			}

		}
	}

	public static void e(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
			if (tr instanceof UnknownHostException) {
				Log.e(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.e(category.getTag(), createFormattedString(format, args), tr);
			}
		}
	}

	public static void i(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.i(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void v(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void w(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.w(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void w(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
			if (tr instanceof UnknownHostException) {
				Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.w(category.getTag(), tr);
			}

		}
	}

	public static void w(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
			if (tr instanceof UnknownHostException) {
				Log.w(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.w(category.getTag(), createFormattedString(format, args), tr);
			}

		}
	}

	public static void wtf(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.wtf(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void wtf(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
			if (tr instanceof UnknownHostException) {
				Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.wtf(category.getTag(), tr);
			}

		}
	}

	public static void wtf(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
			if (tr instanceof UnknownHostException) {
				Log.wtf(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
			} else {
				Log.wtf(category.getTag(), createFormattedString(format, args), tr);
			}

		}

	}

	/**
	 * Use the given String as the msg for both toasting and logging.
	 *
	 * @param category DpsLogCategory to allow the the toasting to be category-enabled too
	 * @param chromeCustomization customization passed on to the toast
	 * @param format   msg formatting
	 * @param args     to the formatter
	 */
	public static void toast(DpsLogCategory category, ChromeCustomization chromeCustomization, String format, Object... args) {

		//If 'category' is enabled
		if (category != null && category.isEnabled()) {

			// A null category or a null format logs and toasts nothing.
			String stringToLog = null;
			if (format != null) {
				stringToLog = createFormattedString(format, args);
			}

			if (stringToLog != null) {
				//always log feedback messages as warning messages
				Log.w(category.getTag(), stringToLog);

				// The toast shows the same text as the log line, for a long duration, on the
				// application context.
				ChromeToast.show(MainApplication.getAppContext(), stringToLog, Toast.LENGTH_LONG, chromeCustomization);
			}
		}
	}

	/**
	 * Formats output based on the given format string and corresponding args, if defined.
	 * If formatting fails, return the exception's string instead.
	 *
	 * @param format String
	 * @param args   Objects representing args to corresponding format parameters
	 * @return String formatted string, or error message if anything went wrong
	 */
	private static String createFormattedString(String format, Object... args) {
		String toReturn;
		try {
			// Locale.US keeps output independent of the device locale, so "%.1f" of 1.5 gives
			// "1.5" rather than "1,5".
			toReturn = String.format(Locale.US, format, args);
		} catch (Exception e) {
			// Formatting never throws out of a log call. A null format, or a mismatch such as "%d"
			// with a String argument, logs the exception text instead of the message.
			toReturn = e.toString();
		}
		return toReturn;
	}

	/**
	 * private constructor, since this is a utility class, hence all static
	 */
	private DpsLog() {
	}

	/**
	 * Return the Entity's name if we can; if not, return its entity ID
	 *
	 * @param entity Entity
	 */
	public static String getName(Entity<?> entity) {
		String toReturn;
		// Falls back to the entity ID only when the name is null; an empty name is returned as is.
		// A null entity throws NullPointerException.
		if (entity.getName() != null) {
			toReturn = entity.getName();
		} else {
			toReturn = entity.getEntityId();
		}
		return toReturn;
	}

}
