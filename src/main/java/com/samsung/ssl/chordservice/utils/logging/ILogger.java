/*
 * Declares one logging contract with four levels (Log for debug, LogI, LogW and LogE), each taking
 * a message, an exception or both, plus versions gated by a boolean enabled argument. Logging
 * forwards its static calls to a replaceable ILogger whose default ignores everything, and
 * AndroidLogger implements it by writing to Android's Log with the caller's class name as tag.
 */
package com.samsung.ssl.chordservice.utils.logging;

public interface ILogger
{
	public abstract void Log(String message);

	public abstract void Log(String message, Throwable exception);
	
	public abstract void Log(Throwable exception);
	
	public abstract void LogI(String message);
	
	public abstract void LogI(String message, Throwable exception);
	
	public abstract void LogI(Throwable exception);
	
	public abstract void LogW(String message);
	
	public abstract void LogW(Throwable exception);
	
	public abstract void LogW(String message, Throwable exception);
	
	public abstract void LogE(String message);
	
	public abstract void LogE(Throwable exception);
	
	public abstract void LogE(String message, Throwable exception);
	
	/**
	 * AndroidLogger logs these only when enabled and its debug flag are both true.
	 */
	public abstract void Log(boolean enabled, String message);
	
	public abstract void Log(boolean enabled, Throwable exception);
	
	public abstract void Log(boolean enabled, String message, Throwable exception);

	public abstract void LogI(boolean enabled, String message);
	
	public abstract void LogI(boolean enabled, Throwable exception);
	
	public abstract void LogI(boolean enabled, String message, Throwable exception);
	
	public abstract void LogW(boolean enabled, String message);
	
	public abstract void LogW(boolean enabled, Throwable exception);
	
	public abstract void LogW(boolean enabled, String message, Throwable exception);
	
	public abstract void LogE(boolean enabled, String message);
	
	public abstract void LogE(boolean enabled, Throwable exception);
	
	public abstract void LogE(boolean enabled, String message, Throwable exception);

}
