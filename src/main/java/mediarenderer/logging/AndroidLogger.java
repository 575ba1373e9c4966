/*
 * Writes log entries to logcat through android.util.Log at debug, warning, info and error levels.
 * Flags set in the constructor gate the calls: DEBUG for debug, DEBUGW for warning and DEBUGI for
 * info. Error calls either need DEBUG or GLOBALLY_ENABLE_ERROR_LOGGING, or write unconditionally.
 * Calls without an explicit tag get one from getCallerName, which walks the stack past classes
 * named like Logging to find the calling class. Only the paths through tag() prefix that name with
 * TAG.
 */
package mediarenderer.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class AndroidLogger implements ILogger {

	/**
	 * Prefix joined to the caller name by tag(); set by either setTag overload.
	 */
	private String TAG = "Logging";

	/**
	 * When false, getCallerName skips the stack walk, so every caller name is null and every line
	 * is 0.
	 */
	private boolean DETERMINE_CLASS_NAME = true;

	/**
	 * Public, so it can be changed directly as well as through its setter; it lets error calls
	 * through while DEBUG is off.
	 */
	public boolean GLOBALLY_ENABLE_ERROR_LOGGING = true;

	private boolean DEBUG = false;
	private boolean DEBUGW = false;
	private boolean DEBUGI = false;

	public final boolean LOG_BUTTONS = false;

	/**
	 * False silences every flag-gated method, but the ungated error methods below still write.
	 */
	public AndroidLogger(boolean enableLogging) {
		this.GLOBALLY_ENABLE_ERROR_LOGGING = enableLogging;
		this.DEBUG = enableLogging;
		this.DEBUGW = enableLogging;
		this.DEBUGI = enableLogging;
	}

	public AndroidLogger() {
		this(true);
	}

	public static AndroidLogger createAndroidLogger(String tag) {
		AndroidLogger logger = new AndroidLogger();
		logger.setTag(tag);
		return logger;
	}

	public static AndroidLogger createAndroidLogger() {
		AndroidLogger logger = new AndroidLogger();
		return logger;
	}

	public void setTag(final String tag) {
		this.TAG = tag;
	}

	/**
	 * Uses the app's display label as the prefix; if the package lookup throws
	 * NameNotFoundException, the prefix becomes "(unknown)".
	 */
	public void setTag(Context applicatoinContext) {
		PackageManager pm = applicatoinContext.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(applicatoinContext.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		this.TAG = applicationName;
	}

	public void setDebug(boolean debug) {
		this.DEBUG = debug;
	}

	public void setDebugW(final boolean debug) {
		this.DEBUGW = debug;
	}

	public void setDebugI(final boolean debug) {
		this.DEBUGI = debug;
	}

	public void setGloballyEnableErrorLogging(boolean log) {
		this.GLOBALLY_ENABLE_ERROR_LOGGING = log;
	}

	private static class CallerInfo {
		String name;
		int line;
	}

	/**
	 * The first loop advances to the first frame whose class name ends or starts with "Logging",
	 * and the second skips the run of frames ending in "Logging". For a call through the Logging
	 * facade, its frames are skipped and the next frame, the application caller, is taken. If no
	 * such frame is on the stack, the first loop runs off the end and the result stays empty.
	 */
	private CallerInfo getCallerName() {
		final CallerInfo info = new CallerInfo();
		if (DETERMINE_CLASS_NAME) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			int ct = 0;
			for (; ct < trace.length; ct++) { // skip frames up to the logging class
				if (trace[ct].getClassName().endsWith("Logging") || trace[ct].getClassName().startsWith(
						"Logging")) {
					break;
				}
			}
			for (; ct < trace.length; ct++) { // skip the logging frames themselves
				if (!trace[ct].getClassName().endsWith("Logging")) {
					break;
				}
			}

			if (ct < trace.length) {
				info.name = getName(trace[ct]);
				info.line = trace[ct].getLineNumber();
			}
		}
		return info;
	}

	/**
	 * Drops the package: "a.b.Foo$Bar" gives "Foo$Bar"; with no dot, lastIndexOf is -1 and the
	 * whole name is kept.
	 */
	private String getName(StackTraceElement ste) {
		String className = ste.getClassName();
		int idx = className.lastIndexOf('.');
		return className.substring(idx + 1);
	}

	/**
	 * "Foo" gives "Logging.Foo" with the default TAG, and an empty or null tag
	 * gives only TAG.
	 */
	private String tag(String tag) {
		final StringBuilder temp = new StringBuilder(TAG);
		if (tag != null && tag.length() > 0) {
			temp.append(".").append(tag);
		}
		return temp.toString();
	}

	public void Log(final String tag, final String message) {
		if (DEBUG) {
			Log.d(tag(tag), message);
		}
	}

	@Override
	public void Log(final String message) {
		if (DEBUG) {
			final CallerInfo info = getCallerName();
			int line = info.line;
			Log(info.name, "[" + line + "] " + message);
		}
	}

	public void LogW(final String tag, final String string) {
		if (DEBUGW) {
			Log.w(tag(tag), string);
		}
	}

	@Override
	public void LogW(final String message) {
		if (DEBUGW) {
			final CallerInfo info = getCallerName();
			int line = info.line;
			LogW(info.name, "[" + line + "] " + message);
		}
	}

	@Override
	public void Log(final Throwable exception) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			final CallerInfo info = getCallerName();
			Log(info.name, null, exception);
		}
	}

	public void Log(final Throwable exception, final String message) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			Log(getCallerName().name, message, exception);
		}
	}

	/**
	 * Uses the bare caller class name as the Android tag, without TAG; so do the later methods
	 * that pass getCallerName().name straight to Log.
	 */
	@Override
	public void LogE(final String message) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			Log.e(getCallerName().name, message);
		}
	}

	public void LogE(final String tag, final String message) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			Log.e(getCallerName().name + " " + tag, message);
		}
	}

	public void LogE(final Throwable exception, final String message) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			Log(getCallerName().name, message, exception);
		}
	}

	// these methods bypass the global debug flags
	public void alwaysLogE(final String message) {
		Log.e(getCallerName().name, message);
	}

	public void alwaysLogE(final String tag, final String message) {
		Log.e(getCallerName().name + " " + tag, message);
	}

	public void alwaysLogE(final Throwable exception, final String message) {
		Log.e(getCallerName().name, message, exception);
	}

	/**
	 * Writes at error level whatever the method name. A null msg is sent as an empty string.
	 */
	public void Log(final String tag, final String msg, final Throwable e) {
		if (DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) {
			if (msg != null) {
				Log.e(tag(tag), msg, e);
			} else {
				Log.e(tag(tag), "", e);
			}
		}
	}

	@Override
	public void LogW(final Throwable exception) {
		if (DEBUGW) {
			Log.w(getCallerName().name, "", exception);
		}
	}

	@Override
	public void LogI(final String message) {
		if (DEBUGI) {
			Log.i(getCallerName().name, message);
		}
	}

	public void LogI(final String tag, final String message) {
		if (DEBUGI) {
			Log.i(getCallerName().name + " " + tag, message);
		}
	}

	/**
	 * Both DEBUG and the per-call enabled must be true; the other boolean overloads pair enabled
	 * with their own level flag in the same way, apart from the LogE ones.
	 */
	@Override
	public void Log(final boolean enabled, final String message, final Throwable exception) {
		if (DEBUG && enabled) {
			Log.i(getCallerName().name, message, exception);
		}
	}

	@Override
	public void Log(final boolean enabled, final String message) {
		if (DEBUG && enabled) {
			Log.d(getCallerName().name, message);
		}
	}

	@Override
	public void Log(final boolean enabled, final Throwable exception) {
		if (DEBUG && enabled) {
			Log.d(getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void Log(final String message, final Throwable exception) {
		if (DEBUG) {
			Log.d(getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogI(final Throwable exception) {
		if (DEBUGI) {
			Log.i(getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogI(final boolean enabled, final String message, final Throwable exception) {
		if (DEBUGI && enabled) {
			Log.i(getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogI(final boolean enabled, final String message) {
		if (DEBUGI && enabled) {
			Log.i(getCallerName().name, message);
		}
	}

	@Override
	public void LogI(final boolean enabled, final Throwable exception) {
		if (DEBUGI && enabled) {
			Log.i(getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogI(final String message, final Throwable exception) {
		if (DEBUGI) {
			Log.i(getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogW(final String message, final Throwable exception) {
		if (DEBUGW) {
			Log.w(getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogW(final boolean enabled, final String message) {
		if (DEBUGW && enabled) {
			Log.w(getCallerName().name, message);
		}
	}

	@Override
	public void LogW(final boolean enabled, final Throwable exception) {
		if (DEBUGW && enabled) {
			Log.w(getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogW(final boolean enabled, final String message, final Throwable exception) {
		if (DEBUGW && enabled) {
			Log.w(getCallerName().name, message, exception);
		}
	}

	/**
	 * No flag check: always written, with the throwable's own message as the text.
	 */
	@Override
	public void LogE(final Throwable exception) {
		Log.e(getCallerName().name, exception.getMessage(), exception);
	}

	@Override
	public void LogE(final String message, final Throwable exception) {
		Log.e(getCallerName().name, message, exception);
	}

	/**
	 * Needs enabled and, through LogE(String), DEBUG or GLOBALLY_ENABLE_ERROR_LOGGING; the two
	 * throwable overloads below delegate to ungated methods and need only enabled.
	 */
	@Override
	public void LogE(final boolean enabled, final String message) {
		if (enabled) {
			LogE(message);
		}
	}

	@Override
	public void LogE(final boolean enabled, final Throwable exception) {
		if (enabled) {
			LogE(exception);
		}
	}

	@Override
	public void LogE(final boolean enabled, final String message, final Throwable exception) {
		if (enabled) {
			LogE(message, exception);
		}
	}

}
