package com.samsung.ssl.wifidirectgroupmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Wraps android.util.Log and tags each entry with the calling class name. The DEBUG, DEBUGW and
 * DEBUGI flags gate debug, warning and info output. Most error output logs when DEBUG or
 * GLOBALLY_ENABLE_ERROR_LOGGING is set.
 */
public final class AndroidLogger implements ILogger {
	
	private String TAG = "Logging";
	
	private boolean DETERMINE_CLASS_NAME = true;
	public boolean GLOBALLY_ENABLE_ERROR_LOGGING = true;
	private boolean DEBUG = false;
	private boolean DEBUGW = false;
	
	private boolean DEBUGI = false;
	
	public final boolean LOG_BUTTONS = false;
	
	/**
	 * One flag drives every level, including error logging, so AndroidLogger(false) also silences
	 * the gated error methods.
	 */
	public AndroidLogger(boolean DEBUG){
		this.DEBUG = DEBUG;
		DEBUGW = DEBUG;
		DEBUGI = DEBUG;
		GLOBALLY_ENABLE_ERROR_LOGGING = DEBUG;
	}
	
	public AndroidLogger(){
		this(true);
	}
	
	/**
	 * Returns a logging wrapper that is tagged with the given
	 * name. Logging operations will output the given tag
	 * prepended to the class name of the caller.
	 * 
	 * @param tag The name to use as a tag.
	 * @return The newly-created logging wrapper.
	 * 
	 */
	public static AndroidLogger createAndroidLogger(String tag){
		AndroidLogger logger = new AndroidLogger();
		logger.setTag(tag);
		return logger;
	}
	
	/**
	 * Returns a logging wrapper that uses the default tag.
	 * Logging operations will output this tag prepended to
	 * the class name of the caller.
	 * 
	 * @return The newly-created logging wrapper.
	 * 
	 */
	public static AndroidLogger createAndroidLogger(){
		return new AndroidLogger();
	}
	
	/**
	 * Sets the default tag to use in logging operations.
	 * The default tag is prepended to all logging output.
	 * 
	 * @param tag The new default tag.
	 */
	public void setTag(String tag){
		TAG = tag;
	}
	
	/**
	 * Sets the default tag to the name of the app whose
	 * context is passed in.
	 * 
	 * @param context An application context.
	 */
	public void setTag(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
		    ai = pm.getApplicationInfo( context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		    ai = null;
		}
		// Falls back to "(unknown)" when the package lookup fails.
		final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
		TAG = applicationName;
	}
		
	public void setDebug(boolean debug){
		DEBUG = debug;
	}
	
	public void setDebugW(boolean debug){
		DEBUGW = debug;
	}
	
	public void setDebugI(boolean debug){
		DEBUGI = debug;
	}
	
	public void setGloballyEnableErrorLogging(boolean globallyEnableErrorLogging){
		GLOBALLY_ENABLE_ERROR_LOGGING = globallyEnableErrorLogging;
	}
	
	/**
	 * Gets the name of and ln of the element of the stack trace that is
	 * relevant to the logging operation. Essentially skips other elements
	 * from the Logging class.
	 * 
	 * @return The caller info; its name is null if the caller is unknown.
	 */
	private CallerInfo getCallerName() {
		// Each call walks the whole thread stack. Turning off class names with
		// setShowClassNames(false) skips that walk and leaves name null and line 0.
		final CallerInfo ci = new CallerInfo();
		if(DETERMINE_CLASS_NAME == false) return ci;
		int i;
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Finds the first frame whose class name starts or ends with "Logging". If none does, i
		// reaches the end and the caller stays unknown.
		for(i = 0; i < stackTrace.length; ++i){
			if(stackTrace[i].getClassName().endsWith("Logging") || stackTrace[i].getClassName().startsWith("Logging")) break;
		}
		// Skips only consecutive frames ending in "Logging". A frame that merely starts with
		// "Logging" stops this loop and is itself reported.
		for(; i < stackTrace.length; ++i){
			if(!stackTrace[i].getClassName().endsWith("Logging")) break;
		}
		// Unmatched stacks leave name null and line 0.
		if(i < stackTrace.length) {
			ci.name = getName(stackTrace[i]);
			ci.line = stackTrace[i].getLineNumber();
		}
		return ci;
	}
	
	/**
	 * Gets the bare name string from a StackTraceElement.
	 * 
	 * @return Just the class name, without the package.
	 */
	private String getName(StackTraceElement ste){
		final String name = ste.getClassName();
		// lastIndexOf gives -1 when there is no package, so substring(0) keeps the whole name. For
		// example, "a.b.Foo" gives "Foo". Nested classes keep their "$" suffix.
		final int idx = name.lastIndexOf('.');
		final String shortName = name.substring(idx + 1);
		return shortName;
	}
	
	/**
	 * Appends the "TAG" to whatever is passed in so something like
	 * "<app_name>.<tag>" can later be passed as a tag to the underlying
	 * Android logging mechanism.
	 * 
	 * @param tag A string like "[0]" used to identify the app and/or log
	 * entry.
	 */
	private String tag(String tag){
		// With TAG "Logging", the tag "Foo" gives "Logging.Foo". A null or empty tag gives just
		// "Logging".
		final StringBuilder temp = new StringBuilder(TAG);
		if(tag != null && tag.length() > 0){
			temp.append(".").append(tag);
		}
		return temp.toString();
	}
	
	/**
	 * Sends a DEBUG level log message. Will log if the DEBUG field is set to
	 * true.
	 * 
	 * @param tag: Displayed along with the tag used to instantiate this logging object.
	 * @param message: Message to send to the log.
	 */
	public void Log(String tag, String message){
		if(DEBUG) Log.d(tag(tag), message);
	}

	@Override
	public void Log(String message) {
		if(DEBUG) {
			final CallerInfo ci = getCallerName();
			final int line = ci.line;
			// Prefixes the caller's line, for example "[42] started". It shows "[0]" when the
			// caller is unknown.
			Log(ci.name, "[" + line + "] " + message);
		}
	}	
	
	/**
	 * Sends a WARNING level log message. Will log if DEBUGW is set to
	 * true.
	 * 
	 * @param tag: Displayed along with the tag used to instantiate this logging object.
	 * @param message: Message to send to the log.
	 */
	public void LogW(String tag, String message){
		if(DEBUGW) Log.w(tag(tag), message);
	}
	
	@Override
	public void LogW(String message) {
		if(DEBUGW) {
			final CallerInfo ci = getCallerName();
			final int line = ci.line;
			LogW(ci.name, "[" + line + "] " + message);
		}
	}	
	
	@Override
	public void Log(Throwable exception) {
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING){
			final CallerInfo ci = getCallerName();
			// A null message is logged as "" by the three-argument Log.
			Log(ci.name, null, exception);
		}
	}
	
	public void Log(Throwable exception, String tag) {
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING){
			final String callerName = getCallerName().name;
			Log(callerName, tag, exception);
		}
	}
	
	@Override
	public void LogE(String message) {
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) Log.e(getCallerName().name, message);
	}	
	
	public void LogE(String tag, String message) {
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING) Log.e(getCallerName().name + " " + tag, message);
	}
	
	public void LogE(Throwable exception, String tag) {
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING){
			final String callerName = getCallerName().name;
			Log(callerName, tag, exception);
		}
	}	
		
	public void alwaysLogE(String message) {
		Log.e(getCallerName().name, message);
	}	
	
	public void alwaysLogE(String tag, String message) {
		Log.e(getCallerName().name + " " + tag, message);
	}
	
	public void alwaysLogE(Throwable exception, String tag) {
		final String callerName = getCallerName().name;
		Log.e(tag(callerName), tag != null ? tag : "", exception);
	}	
	
	/**
	 * Sends an ERROR level log message.
	 * 
	 * @param tag: Displayed along with the tag used to instantiate this logging object.
	 * @param message: Message to send to the log.
	 * @param exception: Error whose stack trace will be included with the message.
	 */
	public void Log(String tag, String message, Throwable exception){
		if(DEBUG || GLOBALLY_ENABLE_ERROR_LOGGING){
			if(message != null) Log.e(tag(tag), message, exception);
			else Log.e(tag(tag), "" , exception);
		}
	}
	
	/**
	 * Sends a WARNING level log message. Will log if DEBUGW is set to true.
	 * 		 
	 * @param exception: Error whose stack trace will be included with the message.
	 */
	@Override
	public void LogW(Throwable exception) {
		if(DEBUGW) Log.w(getCallerName().name, "", exception);
	}
	
	/**
	 * Sends an INFO level log message.
	 * 
	 * @param message: Message to send to the log.
	 */
	@Override
	public void LogI(String message) {
		if(DEBUGI) Log.i(getCallerName().name, message);
	}
	
	public void LogI(String tag, String message) {
		if(DEBUGI) Log.i(getCallerName().name + " " + tag, message);
	}
		
	/**
	 * Sends an INFO level log message if and only if the passed in <code>must</code> is true and <code>DEBUG</code> is true.
	 * 
	 * @param message: Message to send to the log.
	 * @param exception: Exception whose stack trace is to be included with the message.
	 * @param must: Whether or not the message must be sent to the log
	 */
	@Override
	public void Log(boolean must, String message, Throwable exception) {
		if(DEBUG && must){
			Log.i(getCallerName().name, message, exception);
		}
	}
	
	/**
	 * Sends a DEBUG level log message if and only if the passed in <code>must</code> is true and <code>DEBUG</code> is true.
	 * 
	 * @param message: Message to send.
	 * @param must: Whether or not the message must be sent to the log
	 */
	@Override
	public void Log(boolean must, String message) {
		if(DEBUG && must){
			Log.d(getCallerName().name, message);
		}
	}
	
	@Override
	/**
	 * Sends a DEBUG level log message if and only if the passed in <code>must</code> is true and <code>DEBUG</code> is true.
	 * 
	 * @param exception: Whose stack trace is to be logged
	 * @param must: Whether or not the message must be sent to the log
	 * 
	 * See: {@link #Log(boolean must, String message, Throwable exception)}
	 */
	public void Log(boolean must, Throwable exception) {
		// exception must not be null, since its message is read. That message may itself be null.
		if(DEBUG && must){
			Log.d(getCallerName().name, exception.getMessage(), exception);
		}
	}	
	
	@Override
	public void Log(String message, Throwable exception) {
		if(DEBUG) Log.d(getCallerName().name, message, exception);
		
	}

	@Override
	public void LogI(Throwable exception) {
		if(DEBUGI) Log.i(getCallerName().name, exception.getMessage(), exception);
	}

	@Override
	public void LogI(boolean must, String message, Throwable exception) {
		if(DEBUGI && must) Log.i(getCallerName().name, message, exception);
	}

	@Override
	public void LogI(boolean must, String message) {
		if(DEBUGI && must) Log.i(getCallerName().name, message);
	}


	@Override
	public void LogI(boolean must, Throwable exception) {
		if(DEBUGI && must) Log.i(getCallerName().name, exception.getMessage(), exception);
	}

	@Override
	public void LogI(String message, Throwable exception) {
		if(DEBUGI) Log.i(getCallerName().name, message, exception);
	}

	@Override
	public void LogW(String message, Throwable exception) {
		if(DEBUGW) Log.w(getCallerName().name, message, exception);
	}

	@Override
	public void LogW(boolean must, String message) {
		if(DEBUGW && must) Log.w(getCallerName().name, message);
		
	}

	@Override
	public void LogW(boolean must, Throwable exception) {
		if(DEBUGW && must) Log.w(getCallerName().name, exception.getMessage(), exception);
	}

	@Override
	public void LogW(boolean must, String message, Throwable exception) {
		if(DEBUGW && must) Log.w(getCallerName().name, message, exception);
	}

	/**
	 * Logs whatever the flags are, unlike LogE(String), which honours them.
	 */
	@Override
	public void LogE(Throwable exception) {
		Log.e(getCallerName().name, exception.getMessage(), exception);
		
	}

	@Override
	public void LogE(String message, Throwable exception) {
		Log.e(getCallerName().name, message, exception);
		
	}

	@Override
	public void LogE(boolean must, String message) {
		// Delegates to the flag-gated LogE(String), so must alone is not enough.
		if(must) LogE(message);
	}

	@Override
	public void LogE(boolean must, Throwable exception) {
		// Delegates to the ungated LogE(Throwable), so must alone decides.
		if(must) LogE(exception);
	}

	@Override
	public void LogE(boolean must, String message, Throwable exception) {
		if(must) LogE(message, exception);
	}

	public void setShowClassNames(boolean showClassNames) {
		DETERMINE_CLASS_NAME = showClassNames;
	}
	
	/**
	 * Holds the caller's short class name and line. name stays null when the caller is unknown.
	 */
	private static class CallerInfo {
		int line;
		String name;
	}
}
