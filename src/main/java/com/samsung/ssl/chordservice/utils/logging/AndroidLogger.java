package com.samsung.ssl.chordservice.utils.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class AndroidLogger implements ILogger
{
	/**
	 * This is the prefix used by tag(). Methods that tag with the caller's class name alone ignore
	 * it.
	 */
	private String TAG = "Logging";
	
	// Determine the calling class name and line for the log tag
	private boolean mDetermineClassName = true;
	
	// log errors and exceptions regardless of the debug settings
	private boolean mGloballyEnableErrorLogging = true;
	
	// Log debug msgs and exceptions
	private boolean mDebug = false;
	// Log warnings
	private boolean mDebugW = false;
	// Log infos
	private boolean mDebugI = false;
		
	
	/**
	 * Passing false turns off every level and the global error flag. LogE(Throwable), LogE(String,
	 * Throwable) and the alwaysLogE methods still write, because they check no flag.
	 */
	public AndroidLogger(boolean enableLogging)
	{
		this.mGloballyEnableErrorLogging = enableLogging;
		this.mDebug = enableLogging;
		this.mDebugW = enableLogging;
		this.mDebugI = enableLogging;
	}

	public AndroidLogger()
	{
		this(true);
	}
	
	public static AndroidLogger createAndroidLogger(String tag)
	{
		AndroidLogger ret = new AndroidLogger();
		ret.setTag(tag);
		
		return ret;
	}
	
	public static AndroidLogger createAndroidLogger()
	{
		AndroidLogger ret = new AndroidLogger();

		return ret;
	}
		
	public AndroidLogger setTag(String tag)
	{
		this.TAG = tag;
		
		return this;
	}
	
	public AndroidLogger setTag(Context applicatoinContext)
	{
		PackageManager pm = applicatoinContext.getPackageManager();
		ApplicationInfo ai = null;
		try
		{
			ai = pm.getApplicationInfo(applicatoinContext.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}
		
		// If the package lookup fails, the tag falls back to "(unknown)".
		String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

		this.TAG = applicationName;
		
		return this;
	}
	
	/**
	 * Sets whether to show debug level events.
	 * 
	 * @param debug
	 */
	public AndroidLogger setDebug(boolean debug)
	{
		this.mDebug = debug;
		return this;
	}
	
	/**
	 * Sets whether to show warning events.
	 * 
	 * @param debug
	 */
	public AndroidLogger setDebugW(boolean debug)
	{
		this.mDebugW = debug;
		return this;
	}
	
	public AndroidLogger setDebugI(boolean debug)
	{
		this.mDebugI = debug;
		return this;
	}
	
	/**
	 * Sets globally wheter to log exceptions and errors or not (default: true). <b>Be careful when
	 * disabling!</b>
	 * 
	 * @param log
	 */
	public AndroidLogger setGloballyEnableErrorLogging(boolean log)
	{
		this.mGloballyEnableErrorLogging = log;
		return this;
	}
	
	private CallerInfo getCallerName()
	{
		CallerInfo info = new CallerInfo();
		if (mDetermineClassName)
		{
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			
			// The first loop stops at the first frame whose fully qualified class name ends or
			// starts with "Logging". The facade class ends with it, but this class does not. The
			// second loop steps past the run of frames ending in "Logging", so the frame after
			// them is the facade's caller. If no frame matches, name stays null and line stays 0.
			int ct = 0;
			// break loop at the first frame of a class whose name starts or ends with "Logging"
			for (; ct < trace.length
					&& !(trace[ct].getClassName().endsWith("Logging") || trace[ct].getClassName().startsWith("Logging")); ct++)
				;
			
			// skip the frames inside classes ending with "Logging"
			for (; ct < trace.length && (trace[ct].getClassName().endsWith("Logging")); ct++)
				;
			
			// we finally reached the method who called the logging stuff
			if (ct < trace.length)
			{
				// Only the simple class name and the line are kept; the method name is dropped.
				info.name = (getName(trace[ct]));
				info.line = (trace[ct].getLineNumber());
			}
		}
		
		return info;
	}
	
	private static class CallerInfo
	{
		String name;
		int line;
	}
	
	/**
	 * Strips the package, so "a.b.Foo" gives "Foo" and "a.b.Foo$Bar" gives "Foo$Bar". With no dot,
	 * lastIndexOf returns -1 and the whole name is returned.
	 */
	private String getName(StackTraceElement ste)
	{
		String className = ste.getClassName();
		int idx = className.lastIndexOf('.');
		return className.substring(idx + 1);
	}
	
	/**
	 * Builds the logcat tag as TAG, then ".", then tag. For example, TAG "Logging" with "Foo"
	 * gives "Logging.Foo". An empty or null tag yields TAG alone.
	 */
	private String tag(String tag)
	{
		StringBuilder temp = new StringBuilder(this.TAG);
		if (tag != null && tag.length() > 0)
		{
			temp.append(".").append(tag);
		}
		return temp.toString();
	}
	
	/**
	 * Logs debug events with the given tag.
	 * 
	 * @param tag
	 * @param string
	 */
	public void Log(String tag, String string)
	{
		if (mDebug)
		{
			Log.d(tag(tag), string);
		}
	}
	
	/**
	 * Logs debug messages prefixed with the caller's line number. If debugging is disabled it does
	 * nothing.
	 */
	@Override
	public void Log(String message)
	{
		if (mDebug)
		{
			// With TAG "Logging" and a caller Foo at line 42, "hi" is written under tag
			// "Logging.Foo" as "[42] hi".
			CallerInfo info = getCallerName();
			int line = info.line;
			Log(info.name, "[" + line + "] " + message);
		}
	}
	
	/**
	 * Logs warning events with the given tag.
	 * 
	 * @param tag
	 * @param string
	 */
	public void LogW(String tag, String string)
	{
		if (mDebugW)
		{
			Log.w(tag(tag), string);
		}
	}
	
	/**
	 * Logs warning messages prefixed with the caller's line number. If warning logging is disabled it
	 * does nothing.
	 */
	@Override
	public void LogW(String message)
	{
		if (mDebugW)
		{
			CallerInfo info = getCallerName();
			int line = info.line;
			this.LogW(info.name, "[" + line + "] " + message);
		}
	}
	
	/**
	 * Logs an exception. The exception will be logged only, if the global error
	 * logging is enabled or debugging in general is enabled.
	 * 
	 * @param exception
	 */
	@Override
	public void Log(Throwable exception)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			CallerInfo info = getCallerName();
			this.Log(info.name, null, exception);
		}
	}
	
	/**
	 * Logs an exception with an additional note. The exception will be logged only, if the global
	 * error logging is enabled or debugging in general is enabled.
	 * 
	 * @param exception
	 * @param message
	 */
	public void Log(Throwable exception, String message)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			
			this.Log(this.getCallerName().name, message, exception);
		}
	}
	
	/**
	 * Logs an error. It will be logged only if debugging or the global error logging is enabled.
	 * 
	 * @param message
	 */
	@Override
	public void LogE(String message)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			// Unlike Log(String, String) and LogW(String, String), this tag is only the caller's
			// simple class name, without the TAG prefix.
			Log.e(this.getCallerName().name, message);
		}
	}
	
	/**
	 * Logs an error with an additional tag. It will be logged only if debugging or the global error
	 * logging is enabled.
	 * 
	 * @param tag
	 * @param message
	 */
	public void LogE(String tag, String message)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			// The tag is the caller's class name and the given tag joined by a space, such as "Foo
			// net".
			Log.e(this.getCallerName().name + " " + tag, message);
		}
	}
	
	/**
	 * Logs an exception with an additional note. It will be logged only if debugging or the global
	 * error logging is enabled.
	 * 
	 * @param exception
	 * @param message
	 */
	public void LogE(Throwable exception, String message)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			this.Log(this.getCallerName().name, message, exception);
		}
	}
	
	/**
	 * Logs an error. Debug and global error settings are overrideden. Use with caution.
	 * 
	 * @param message - message to log
	 */
	public void alwaysLogE(String message)
	{
		Log.e(this.getCallerName().name, message);
	}
	
	/**
	 * Logs an error. Debug and global error settings are overrideden. Use with caution.
	 * 
	 * @param message - the error message
	 * @param tag - an additional (short) tag
	 */
	public void alwaysLogE(String tag, String message)
	{
		Log.e(this.getCallerName().name + " " + tag, message);
	}
	
	/**
	 * Logs an exception with an additional note. Debug and global error settings are overrideden. Use
	 * with caution.
	 * 
	 * @param exception - the exception
	 * @param message - the error message
	 */
	public void alwaysLogE(Throwable exception, String message)
	{
		Log.e(this.getCallerName().name, message, exception);
	}
	
	/**
	 * Logs an exception with a message. Will be logged only if debug is enabled or the global error
	 * logging is enabled.
	 * 
	 * @param tag - logcat tag
	 * @param msg - optional message to log
	 * @param e - the exception
	 */
	public void Log(String tag, String msg, Throwable e)
	{
		if (this.mDebug || this.mGloballyEnableErrorLogging)
		{
			// A null msg is passed as an empty string, so only the exception and its stack trace
			// carry content.
			if (msg != null)
			{
				Log.e(this.tag(tag), msg, e);
			}
			else
			{
				Log.e(this.tag(tag), "", e);
			}
		}
	}
	
	/**
	 * Logs an exception only if warning logging is on.
	 * 
	 * @param exception
	 */
	@Override
	public void LogW(Throwable exception)
	{
		if (this.mDebugW)
		{
			Log.w(this.getCallerName().name, "", exception);
		}
	}

	@Override
	public void LogI(String message)
	{
		if (this.mDebugI)
		{
			Log.i(this.getCallerName().name, message);
		}
	}
	
	/**
	 * Logs the given message only if info logging is enabled.
	 * 
	 * @param tag - additional tag, appended to the caller's class name
	 * @param message - the message to log
	 */
	public void LogI(String tag, String message)
	{
		if (this.mDebugI)
		{
			Log.i(this.getCallerName().name + " " + tag, message);
		}
	}

	@Override
	public void Log(boolean enabled, String message, Throwable exception)
	{
		// Gated by mDebug, but written at info priority rather than debug.
		if (this.mDebug && enabled)
		{
			Log.i(this.getCallerName().name, message, exception);
		}
	}

	@Override
	public void Log(boolean enabled, String message)
	{
		if (this.mDebug && enabled)
		{
			Log.d(this.getCallerName().name, message);
		}	
	}

	@Override
	public void Log(boolean enabled, Throwable exception)
	{
		if (this.mDebug && enabled)
		{
			Log.d(this.getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void Log(String message, Throwable exception)
	{
		if (this.mDebug)
		{
			Log.d(this.getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogI(Throwable exception)
	{
		if (this.mDebugI)
		{
			Log.i(this.getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogI(boolean enabled, String message, Throwable exception)
	{
		if (this.mDebugI && enabled)
		{
			Log.i(this.getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogI(boolean enabled, String message)
	{
		if (this.mDebugI && enabled)
		{
			Log.i(this.getCallerName().name, message);
		}
	}

	@Override
	public void LogI(boolean enabled, Throwable exception)
	{
		if (this.mDebugI && enabled)
		{
			Log.i(this.getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogI(String message, Throwable exception)
	{
		if (this.mDebugI)
		{
			Log.i(this.getCallerName().name, message, exception);
		}
	}
	
	@Override
	public void LogW(String message, Throwable exception)
	{
		if (this.mDebugW)
		{
			Log.w(this.getCallerName().name, message, exception);
		}
	}

	@Override
	public void LogW(boolean enabled, String message)
	{
		if (this.mDebugW && enabled)
		{
			Log.w(this.getCallerName().name, message);
		}	
	}

	@Override
	public void LogW(boolean enabled, Throwable exception)
	{
		if (this.mDebugW && enabled)
		{
			Log.w(this.getCallerName().name, exception.getMessage(), exception);
		}
	}

	@Override
	public void LogW(boolean enabled, String message, Throwable exception)
	{
		if (this.mDebugW && enabled)
		{
			Log.w(this.getCallerName().name, message, exception);
		}
	}

	/**
	 * Writes regardless of every flag. A null exception throws NullPointerException at
	 * getMessage().
	 */
	@Override
	public void LogE(Throwable exception)
	{
		Log.e(this.getCallerName().name, exception.getMessage(), exception);
	}

	@Override
	public void LogE(String message, Throwable exception)
	{
		Log.e(this.getCallerName().name, message, exception);
	}

	@Override
	public void LogE(boolean enabled, String message)
	{
		// enabled is checked here, and LogE(String) then also requires mDebug or global error
		// logging.
		if (enabled)
		{
			this.LogE(message);
		}
	}

	@Override
	public void LogE(boolean enabled, Throwable exception)
	{
		// LogE(Throwable) checks no flag, so enabled is the only gate. The same holds for the
		// three-argument form below.
		if (enabled)
		{
			this.LogE(exception);
		}
	}

	@Override
	public void LogE(boolean enabled, String message, Throwable exception)
	{
		if (enabled)
		{
			this.LogE(message, exception);
		}
	}

}
