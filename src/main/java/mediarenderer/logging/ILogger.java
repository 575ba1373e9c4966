/*
 * Contract for the logging back end that the Logging facade forwards to: debug (Log), info (LogI),
 * warning (LogW) and error (LogE) calls, each taking a message, a throwable or both. Overloads
 * with a leading boolean let a call site pass its own switch; AndroidLogger writes those only when
 * it is true, and the no-op default in Logging ignores it.
 */
package mediarenderer.logging;

public interface ILogger {

	public abstract void Log(String message);

	public abstract void LogW(String message);

	public abstract void Log(Throwable exception);

	public abstract void LogW(Throwable exception);

	public abstract void LogI(String message);

	public abstract void LogE(String message);

	public abstract void Log(boolean enabled, String message, Throwable exception);

	public abstract void LogI(boolean enabled, Throwable exception);

	public abstract void Log(boolean enabled, String message);

	public abstract void Log(boolean enabled, Throwable exception);

	public abstract void LogE(boolean enabled, String message, Throwable exception);

	public abstract void Log(String message, Throwable exception);

	public abstract void LogI(Throwable exception);

	public abstract void LogE(Throwable exception);

	public abstract void LogE(String message, Throwable exception);

	public abstract void LogI(boolean enabled, String message, Throwable exception);

	public abstract void LogW(boolean enabled, String message);

	public abstract void LogE(boolean enabled, Throwable exception);

	public abstract void LogI(boolean enabled, String message);

	public abstract void LogW(String message, Throwable exception);

	public abstract void LogI(String message, Throwable exception);

	public abstract void LogW(boolean enabled, Throwable exception);

	public abstract void LogW(boolean enabled, String message, Throwable exception);

	public abstract void LogE(boolean enabled, String message);

}
