/*
 * Static facade that forwards every call to the replaceable logger field. The default logger
 * ignores all calls, so nothing is written until other code assigns a real ILogger. Because the
 * field is read at each call, replacing it changes the output of every caller from the next call
 * onward, including the image-load errors that IconDrawable logs.
 */
package com.samsung.ssl.wifidirectgroupmanager;

public class Logging {

	/**
	 * The default no-op logger. It is public, static and mutable, so any code can replace it for
	 * all callers.
	 */
	public static ILogger logger = new ILogger() {

		@Override
		public void Log(String message) {
		}

		@Override
		public void Log(Throwable t) {
		}

		@Override
		public void Log(String message, Throwable t) {
		}

		@Override
		public void LogI(String message) {
		}

		@Override
		public void LogI(Throwable t) {
		}

		@Override
		public void LogI(String message, Throwable t) {
		}

		@Override
		public void LogW(String message) {
		}

		@Override
		public void LogW(Throwable t) {
		}

		@Override
		public void LogW(String message, Throwable t) {
		}

		@Override
		public void LogE(String message) {
		}

		@Override
		public void LogE(Throwable t) {
		}

		@Override
		public void LogE(String message, Throwable t) {
		}

		// The flagged variants also do nothing in this default.
		@Override
		public void Log(boolean enable, String message) {
		}

		@Override
		public void Log(boolean enable, Throwable t) {
		}

		@Override
		public void Log(boolean enable, String message, Throwable t) {
		}

		@Override
		public void LogI(boolean enable, String message) {
		}

		@Override
		public void LogI(boolean enable, Throwable t) {
		}

		@Override
		public void LogI(boolean enable, String message, Throwable t) {
		}

		@Override
		public void LogW(boolean enable, String message) {
		}

		@Override
		public void LogW(boolean enable, Throwable t) {
		}

		@Override
		public void LogW(boolean enable, String message, Throwable t) {
		}

		@Override
		public void LogE(boolean enable, String message) {
		}

		@Override
		public void LogE(boolean enable, Throwable t) {
		}

		@Override
		public void LogE(boolean enable, String message, Throwable t) {
		}
	};

	/**
	 * Each static method passes its arguments unchanged to the logger that is current at the time
	 * of the call.
	 */
	public static void Log(String message) {
		logger.Log(message);
	}

	public static void Log(Throwable t) {
		logger.Log(t);
	}

	public static void Log(String message, Throwable t) {
		logger.Log(message, t);
	}

	public static void LogI(String message) {
		logger.LogI(message);
	}

	public static void LogI(Throwable t) {
		logger.LogI(t);
	}

	public static void LogI(String message, Throwable t) {
		logger.LogI(message, t);
	}

	public static void LogW(String message) {
		logger.LogW(message);
	}

	public static void LogW(Throwable t) {
		logger.LogW(t);
	}

	public static void LogW(String message, Throwable t) {
		logger.LogW(message, t);
	}

	public static void LogE(String message) {
		logger.LogE(message);
	}

	public static void LogE(Throwable t) {
		logger.LogE(t);
	}

	public static void LogE(String message, Throwable t) {
		logger.LogE(message, t);
	}

	/**
	 * The enable flag is passed on untouched. Its meaning belongs to the installed logger.
	 */
	public static void Log(boolean enable, String message) {
		logger.Log(enable, message);
	}

	public static void Log(boolean enable, Throwable t) {
		logger.Log(enable, t);
	}

	public static void Log(boolean enable, String message, Throwable t) {
		logger.Log(enable, message, t);
	}

	public static void LogI(boolean enable, String message) {
		logger.LogI(enable, message);
	}

	public static void LogI(boolean enable, Throwable t) {
		logger.LogI(enable, t);
	}

	public static void LogI(boolean enable, String message, Throwable t) {
		logger.LogI(enable, message, t);
	}

	public static void LogW(boolean enable, String message) {
		logger.LogW(enable, message);
	}

	public static void LogW(boolean enable, Throwable t) {
		logger.LogW(enable, t);
	}

	public static void LogW(boolean enable, String message, Throwable t) {
		logger.LogW(enable, message, t);
	}

	public static void LogE(boolean enable, String message) {
		logger.LogE(enable, message);
	}

	public static void LogE(boolean enable, Throwable t) {
		logger.LogE(enable, t);
	}

	public static void LogE(boolean enable, String message, Throwable t) {
		logger.LogE(enable, message, t);
	}
}
