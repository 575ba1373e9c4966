/*
 * Logging contract with four levels, plain, I, W and E. Each level takes a message, a throwable,
 * or both, and also has variants that start with a boolean flag.
 */
package com.samsung.ssl.wifidirectgroupmanager;

public interface ILogger {
	void Log(String message);
	void Log(Throwable t);
	void Log(String message, Throwable t);

	/**
	 * These repeat each level's three shapes with a leading enable flag. How that flag is handled
	 * is up to the implementation.
	 */
	void Log(boolean enable, String message);
	void Log(boolean enable, Throwable t);
	void Log(boolean enable, String message, Throwable t);

	void LogI(String message);
	void LogI(Throwable t);
	void LogI(String message, Throwable t);

	void LogI(boolean enable, String message);
	void LogI(boolean enable, Throwable t);
	void LogI(boolean enable, String message, Throwable t);

	void LogW(String message);
	void LogW(Throwable t);
	void LogW(String message, Throwable t);

	void LogW(boolean enable, String message);
	void LogW(boolean enable, Throwable t);
	void LogW(boolean enable, String message, Throwable t);

	void LogE(String message);
	void LogE(Throwable t);
	void LogE(String message, Throwable t);

	void LogE(boolean enable, String message);
	void LogE(boolean enable, Throwable t);
	void LogE(boolean enable, String message, Throwable t);
}
