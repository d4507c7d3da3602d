/*
 * Wraps Firebase Crashlytics in static helpers that do nothing while crash reporting is off. Init
 * fetches the Crashlytics instance only when the CrashlyticsEnabled preference is true or the
 * caller forces it. Every other method first checks IsInitialized, which is true once that
 * instance is non-null, so calls made before Init, or after an Init that skipped, are no-ops. Most
 * calls swallow any exception, and the share and level events go to GoogleFirebaseUtils rather
 * than Crashlytics.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.content.Context;

import com.solsatra.android.ANMP.Gloft5DHM.GoogleFirebase.GoogleFirebaseUtils;
import com.solsatra.android.ANMP.Gloft5DHM.PackageUtils.AndroidUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Pattern;

public class CrashlyticsUtils {

	/**
	 * Stays null until Init succeeds; its nullness is what IsInitialized reports.
	 */
	private static FirebaseCrashlytics crashlytics;
	/**
	 * Fallback when the preference has no stored value, so reporting is off unless turned on.
	 */
	private static Boolean defaultEnabled = false;
	/**
	 * Last result of IsInitialized, overwritten on each call.
	 */
	private static Boolean initialized = defaultEnabled;
	/**
	 * Last preference value read by IsEnabled.
	 */
	private static Boolean enabled = defaultEnabled;

	public static void Init(Context context) {
		Init(context, false);
	}

	public static void Init(Context context, boolean force) {
		try {
			// force starts Crashlytics even while the preference is off; an exception leaves
			// crashlytics null, so later calls stay no-ops.
			if (IsEnabled() || force) {
				crashlytics = FirebaseCrashlytics.getInstance();
			}
		} catch (Exception e) {
		}
	}

	public static boolean IsEnabled() {
		// Reads the preference on every call, so a changed setting takes effect at the next Init.
		enabled = AndroidUtils.GetPreferenceBool("CrashlyticsEnabled", "CrashlyticsPrefs", defaultEnabled);
		return enabled;
	}

	public static void ForceCrashJava() {
		// Throws outside any try so the app really crashes, but only when Crashlytics is running
		// to record it.
		if (IsInitialized()) {
			throw new RuntimeException("Test Crash");
		}
	}

	public static void SetUserId(String identifier) {
		try {
			if (IsInitialized()) {
				crashlytics.setUserId(identifier);
			}
		} catch (Exception e) {
		}
	}

	public static void LogException(String message) {
		try {
			if (IsInitialized()) {
				crashlytics.recordException(new Exception(message));
			}
		} catch (Exception e) {
		}
	}

	public static void LogCustomException(String message) {
		try {
			if (IsInitialized()) {
				// If the encoded string is malformed the constructor throws, and the catch below
				// drops the report.
				crashlytics.recordException(new EncodedStackTrace(message));
			}
		} catch (Exception e) {
		}
	}

	public static void LogCustomEventWithName(String eventName, String requiredParams) {
		try {
			if (IsInitialized()) {
				// Sends requiredParams under the fixed event name SHARE.
				GoogleFirebaseUtils.TrackEventFirebase("SHARE", requiredParams);
			}
		} catch (Exception e) {
		}
	}

	public static void LevelStart(String levelName, String requiredParams) {
		try {
			if (IsInitialized()) {
				GoogleFirebaseUtils.TrackEventFirebase("LEVEL_START", requiredParams);
			}
		} catch (Exception e) {
		}
	}

	public static void LevelEnd(String levelName, float score, boolean success, String requiredParams) {
		try {
			if (IsInitialized()) {
				GoogleFirebaseUtils.TrackEventFirebase("LEVEL_END", requiredParams);
			}
		} catch (Exception e) {
		}
	}

	public static void SendLog(String message) {
		try {
			if (IsInitialized()) {
				crashlytics.log(message);
			}
		} catch (Exception e) {
		}
	}

	public static void SetKeyBool(String key, boolean value) {
		try {
			if (IsInitialized()) {
				crashlytics.setCustomKey(key, value);
			}
		} catch (Exception e) {
		}
	}

	public static void SetKeyDouble(String key, double value) {
		try {
			if (IsInitialized()) {
				crashlytics.setCustomKey(key, value);
			}
		} catch (Exception e) {
		}
	}

	public static void SetKeyFloat(String key, float value) {
		try {
			if (IsInitialized()) {
				crashlytics.setCustomKey(key, value);
			}
		} catch (Exception e) {
		}
	}

	public static void SetKeyInt(String key, int value) {
		try {
			if (IsInitialized()) {
				crashlytics.setCustomKey(key, value);
			}
		} catch (Exception e) {
		}
	}

	public static void SetKeyString(String key, String value) {
		try {
			if (IsInitialized()) {
				crashlytics.setCustomKey(key, value);
			}
		} catch (Exception e) {
		}
	}

	public static boolean IsInitialized() {
		// Assigns and returns in one step, keeping initialized in step with crashlytics.
		return initialized = (crashlytics != null);
	}

	/**
	 * Throwable whose stack trace is parsed from a string of "////"-separated
	 * groups of four fields: class name, method name, file name, line number.
	 */
	private static class EncodedStackTrace extends Throwable {

		StackTraceElement[] stackTrace;

		public EncodedStackTrace(String cStack) {
			// Pattern.quote makes the separator literal rather than a regex.
			String[] stackLines = cStack.split(Pattern.quote("////"));
			// Integer division drops a trailing incomplete group: nine fields give two frames and
			// the ninth is ignored.
			stackTrace = new StackTraceElement[stackLines.length / 4];

			for (int i = 0; i < stackTrace.length; i++) {
				int offs = i * 4;
				String className = stackLines[offs];
				String methodName = stackLines[offs + 1];
				String fileName = stackLines[offs + 2];
				// Example: "Foo////bar////Foo.java////42" yields Foo.bar(Foo.java:42); a
				// non-numeric fourth field throws NumberFormatException.
				int line = Integer.parseInt(stackLines[offs + 3]);
				stackTrace[i] = new StackTraceElement(className, methodName, fileName, line);
			}

		}

		@Override
		public StackTraceElement[] getStackTrace() {
			return stackTrace;
		}

	}

	public static void SetCrashlyticsCollectionEnabled(boolean isEnabled) {
		// No try block here, so an exception from Crashlytics reaches the caller.
		if (IsInitialized()) {
			crashlytics.setCrashlyticsCollectionEnabled(isEnabled);
		}
	}

}
