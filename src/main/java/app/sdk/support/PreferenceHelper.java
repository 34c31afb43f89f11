/*
 * Wraps a single private SharedPreferences file with static typed getters and setters, which
 * SdkPreferences builds on. Each put opens a new editor and calls commit, so the write is
 * persisted synchronously before the call returns. Dates are stored as epoch milliseconds, with -1
 * standing for null.
 */
package app.sdk.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

@SuppressLint("CommitPrefEdits")
public class PreferenceHelper {
	/**
	 * Every read, write and clearAll goes through this one file name, so all keys from this class
	 * and its subclasses share one namespace.
	 */
	private final static String SHARED_PREFERENCES_NAME = "IBM_MCE_SDK_DATA";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	/**
	 * Writing true to the sync override key takes effect only when the registration class appears
	 * on the current thread's call stack; otherwise the call returns without writing. Writing
	 * false, or writing any other key, is committed directly.
	 */
	public static void putBoolean(Context context, String name, boolean value) {
		// Enabling the sync override is only honoured when called from the registration class
		if (value && "MCE_CAN_SYNC_OVERRIDE".equals(name)){
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			for (StackTraceElement e : stack){
				if (e.getClassName().equals(co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager.class.getName())){
					getEditor(context).putBoolean(name, value).commit();
					// Stopping at the first matching frame commits the value once, even if the
					// class appears in several frames.
					break;
				}
			}
		} else {
			getEditor(context).putBoolean(name, value).commit();
		}
	}

	public static void putInt(Context context, String name, int value) {
		getEditor(context).putInt(name, value).commit();
	}

	public static void putLong(Context context, String name, long value) {
		getEditor(context).putLong(name, value).commit();
	}
	
	public static void putString(Context context, String name, String value) {
		getEditor(context).putString(name, value).commit();
	}
	
	public static void putDate(Context context, String name, Date value) {
		long time;
		// A null Date is stored as -1, the same marker that getDate treats as absent.
		if (value != null) {
			time = value.getTime();
		} else {
			time = -1L;
		}
		getEditor(context).putLong(name, time).commit();
	}

	public static boolean getBoolean(Context context, String name,
			boolean defaultValue) {
		return getPreferences(context).getBoolean(name, defaultValue);
	}

	public static int getInt(Context context, String name, int defaultValue) {
		return getPreferences(context).getInt(name, defaultValue);
	}

	public static long getLong(Context context, String name, long defaultValue) {
		return getPreferences(context).getLong(name, defaultValue);
	}

	public static String getString(Context context, String name,
			String defaultValue) {
		return getPreferences(context).getString(name, defaultValue);
	}

	public static Date getDate(Context context, String name, Date defaultValue) {
		long time = getPreferences(context).getLong(name, -1L);
		// An unset key and a stored -1 both return defaultValue; for example, putDate(ctx, k,
		// null) followed by getDate(ctx, k, d) returns d.
		if (time == -1L) {
			return defaultValue;
		}

		return new Date(time);
	}
	
	/**
	 * Removes every key in the shared file, including all SdkPreferences values.
	 */
	public static void clearAll(Context context) {
		SharedPreferences.Editor editor = getEditor(context).clear();
		editor.commit();
	}
}
