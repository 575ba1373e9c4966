package com.samsung.ssl.chordservice.utils.logging;

import java.util.regex.Matcher;

/**
 * Logging Class.
 * <p>
 * Static facade that forwards all calls to the replaceable {@link #logger}. By default all calls
 * are ignored.
 * 
 */
public class Logging
{		
	/**
	 * This field is public and reassignable. Every static method reads it at call time, so
	 * assigning an AndroidLogger routes all later calls to it. The default implementation discards
	 * everything.
	 */
	public static ILogger logger = new ILogger()
	{
		@Override
		public void Log(String message)
		{ }

		@Override
		public void Log(Throwable exception)
		{ }

		@Override
		public void Log(String message, Throwable exception)
		{ }

		@Override
		public void Log(boolean enabled, String message, Throwable e)
		{ }

		@Override
		public void Log(boolean enabled, String message)
		{ }

		@Override
		public void Log(boolean enabled, Throwable exception)
		{ }

		@Override
		public void LogI(String message)
		{ }

		@Override
		public void LogI(Throwable exception)
		{ }

		@Override
		public void LogI(boolean enabled, String message, Throwable e)
		{ }

		@Override
		public void LogI(boolean enabled, String message)
		{ }

		@Override
		public void LogI(boolean enabled, Throwable exception)
		{ }

		@Override
		public void LogI(String message, Throwable exception)
		{ }

		@Override
		public void LogW(String message)
		{ }

		@Override
		public void LogW(Throwable exception)
		{ }

		@Override
		public void LogW(String message, Throwable exception)
		{ }

		@Override
		public void LogW(boolean enabled, String message)
		{ }

		@Override
		public void LogW(boolean enabled, Throwable exception)
		{ }

		@Override
		public void LogW(boolean enabled, String message, Throwable exception)
		{ }

		@Override
		public void LogE(String message)
		{ }

		@Override
		public void LogE(Throwable exception)
		{ }

		@Override
		public void LogE(String message, Throwable exception)
		{ }

		@Override
		public void LogE(boolean enabled, String message)
		{ }

		@Override
		public void LogE(boolean enabled, Throwable exception)
		{ }

		@Override
		public void LogE(boolean enabled, String message, Throwable exception)
		{ }
	};
	
	/**
	 * Logs the given message.
	 * 
	 * @param message
	 */
	public static void Log(String message)
	{
		Logging.logger.Log(message);
	}
	
	/**
	 * Logs the given exception.
	 * 
	 * @param exception
	 */
	public static void Log(Throwable exception)
	{
		Logging.logger.Log(exception);
	}	
	

	/**
	 * Logs the given message and exception only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 * @param e
	 */
	public static void Log(boolean enabled, String message, Throwable e)
	{
		// A Throwable third argument selects this overload over the varargs one, so the message is
		// not parsed.
		Logging.logger.Log(enabled, message, e);
	}
	
	/**
	 * Logs the given message only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled set to <code>true</code> means the message is logged. Pass an expression here, which
	 * you intend to be <code>true</code> when logging the message and <code>false</code> otherwise. It can
	 * be used to test for example side effect of the method call or to limit the scope and/or the volume 
	 * of the logging.
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param objects
	 */
	public static void Log(boolean enabled, String message, Object...objects)
	{
		// parse runs before the flag reaches the logger, so the formatting cost is paid even when
		// enabled is false.
		Logging.logger.Log(enabled, Logging.parse(message, objects));
	}
	
	/**
	 * Logs the given message only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 */
	public static void Log(boolean enabled, String message)
	{
		Logging.logger.Log(enabled, message);
	}
	
	/**
	 * Logs the given exception only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param e
	 */
	public static void Log(boolean enabled, Throwable e) 
	{
		Logging.logger.Log(enabled, e);	
	}

	
	/**
	 * Logs the given exception with the message.
	 * 
	 * @param message
	 * @param e
	 */
	public static void Log(String message, Throwable e)
	{
		// A call such as Log("x {}", e) with a Throwable binds here rather than to the varargs
		// form, because fixed arity is preferred. The placeholder is then left unreplaced.
		Logging.logger.Log(message, e);
	}
	
	/**
	 * Logs the given message
	 * 
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param objects
	 */
	public static void Log(String message, Object...objects)
	{
		Logging.logger.Log(Logging.parse(message, objects));
	}
	
	/**
	 * Logs the given message and exception
	 * 
	 * @param message
	 * @param e
	 * @param objects
	 */
	public static void Log(String message, Throwable e, Object...objects)
	{
		Logging.logger.Log(Logging.parse(message, objects), e);
	}
	
	// replaces each {} placeholder in order with the next argument, taken literally
	private static String parse(String string, Object...args)
	{
		// Each pass replaces the first remaining "{}" counted from the start of the string. Text
		// brought in by an argument can therefore be consumed by later arguments: parse("{} {}",
		// "{}", 5) gives "5 {}". Extra arguments are dropped, and unmatched "{}" stay in the text.
		// A null argument prints as "null". A null string or a null args array throws
		// NullPointerException.
		for (Object arg : args)
		{
			// quoteReplacement keeps "$" and "\" in argument text literal, so they are not read as
			// group references.
			string = string.replaceFirst("\\{\\}", Matcher.quoteReplacement(arg + ""));
		}
		
		return string;
	}
	
	/**
	 * Logs an info.
	 * 
	 * @param message
	 */
	public static void LogI(String message)
	{
		Logging.logger.LogI(message);
	}
	
	/**
	 * Logs info with exceptions
	 * 
	 * @param exception
	 */
	public static void LogI(Throwable exception)
	{
		Logging.logger.LogI(exception);
	}
	
	/**
	 * Logs the given message and exception only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 * @param e
	 */
	public static void LogI(boolean enabled, String message, Throwable e)
	{
		Logging.logger.LogI(enabled, message, e);	
	}
	
	/**
	 * Logs the given message only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 */
	public static void LogI(boolean enabled, String message)
	{
		Logging.logger.LogI(enabled, message);
	}
	
	/**
	 * Logs the given exception only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param e
	 */
	public static void LogI(boolean enabled,Throwable e)
	{
		Logging.logger.LogI(enabled, e);	
	}
	
	/**
	 * Logs info with an exception
	 * 
	 * @param message
	 * @param e
	 */
	public static void LogI(String message, Throwable e)
	{
		Logging.logger.LogI(message, e);
	}
	
	/**
	 * Logs warnings.
	 * 
	 * @param message
	 */
	public static void LogW(String message)
	{		
		Logging.logger.LogW(message);
	}
	
	/**
	 * Logs warnings with exceptions
	 * 
	 * @param exception
	 */
	public static void LogW(Throwable exception) 
	{
		Logging.logger.LogW(exception);
	}
	
	/**
	 * Logs the given message.
	 * 
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param objects
	 */
	public static void LogW(String message,Object...objects)
	{
		Logging.logger.LogW(Logging.parse(message, objects));
	}

	/**
	 * Logs the given exception.
	 * 
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param e
	 * @param objects
	 */
	public static void LogW(String message, Throwable e,Object...objects)
	{
		Logging.logger.LogW(Logging.parse(message, objects), e);
	}

	/**
	 * Logs warnings with exceptions
	 * 
	 * @param message
	 * @param e
	 */
	public static void LogW(String message, Throwable e)
	{
		Logging.logger.LogW(message, e);
	}
	
	/**
	 * Logs the given warning only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 */
	public static void LogW(boolean enabled, String message)
	{
		// The flag is checked here and the plain LogW is called, so the logger's boolean LogW
		// overloads are bypassed. The logger's own level switch still applies.
		if (enabled)
		{
			Logging.logger.LogW(message);
		}
	}
	
	/**
	 * Logs the given message.
	 * 
	 * @param enabled
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param objects
	 */
	public static void LogW(boolean enabled, String message,Object...objects)
	{
		// parse runs only when enabled is true.
		if (enabled)
		{
			Logging.logger.LogW(Logging.parse(message, objects));
		}
	}
	
	/**
	 * Logs the given exception.
	 * 
	 * @param enabled
	 * @param message wil be tokenized with {} and replaced by the <code>objects</code>
	 * @param e
	 * @param objects
	 */
	public static void LogW(boolean enabled, String message, Throwable e,Object...objects)
	{
		if (enabled)
		{
			Logging.logger.LogW(Logging.parse(message, objects), e);
		}
	}
	
	/**
	 * Logs the given warning only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param e
	 */
	public static void LogW(boolean enabled, Throwable e)
	{
		// Gating is left to the logger here, unlike LogW(boolean, String).
		Logging.logger.LogW(enabled, e);
	}
	
	/**
	 * Logs the given warning only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 * @param e
	 */
	public static void LogW(boolean enabled, String message, Throwable e)
	{
		Logging.logger.LogW(enabled, message, e);
	}

	/**
	 * Logs errors.
	 * 
	 * @param message
	 */
	public static void LogE(String message)
	{
		Logging.logger.LogE(message);
	}
	
	/**
	 * Logs errors
	 * 
	 * @param exception
	 */
	public static void LogE(Throwable exception)
	{
		Logging.logger.LogE(exception);
	}
	
	/**
	 * Logs error with arguments.
	 * 
	 * @param message 
	 * @param objects
	 */
	public static void LogE(String message, Object...objects)
	{
		Logging.logger.LogE(Logging.parse(message, objects));
	}
	
	/**
	 * Logs error with arguments
	 * 
	 * @param message 
	 * @param e
	 * @param objects
	 */
	public static void LogE(String message, Throwable e,Object...objects)
	{
		Logging.logger.LogE(Logging.parse(message, objects),e);		
	}
	
	/**
	 * Logs the given message only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 */
	public static void LogE(boolean enabled, String message, Object... objects)
	{
		// The flag is checked before parse, unlike Log(boolean, String, Object...), which formats
		// first.
		if (enabled)
		{
			Logging.logger.LogE(Logging.parse(message, objects));
		}
	}
	
	/**
	 * Logs the given message only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param message
	 * @param e
	 * @param objects
	 */
	public static void LogE(boolean enabled, String message, Throwable e, Object... objects)
	{
		if (enabled)
		{
			// With AndroidLogger, LogE(String, Throwable) ignores its level flags, so enabled is
			// the only gate.
			Logging.logger.LogE(Logging.parse(message, objects), e);
		}
	}
	
	/**
	 * Logs the given exception only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param exception
	 */
	public static void LogE(boolean enabled, Throwable exception)
	{
		Logging.logger.LogE(enabled, exception);
	}

	/**
	 * Logs the given error only if <code>enabled</code> is <code>true</code>.
	 * 
	 * @param enabled
	 * @param exception
	 */
	public static void LogE(boolean enabled, String message, Throwable exception)
	{
		// Both the flag and the level check are left to the logger.
		Logging.logger.LogE(enabled, message, exception);
	}
}
