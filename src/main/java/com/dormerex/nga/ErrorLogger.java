/*
 * Sends log messages to a native rolling log from the nga_jni library, loaded once when the class
 * initializes, and copies a summary to a BoundLogger under ErrLog. Each logging method gets the
 * caller's file and line from ByteUtils.getCallerInfo(1) and passes them to the native writer with
 * a level: 0 info, 1 warning, 2 error, 3 debug. The Throwable variants add a formatted stack trace
 * as detail for the native log only.
 */
package com.dormerex.nga;

import com.dormerex.nga.misc.BoundLogger;
import com.dormerex.nga.misc.LogCategory;
import com.dormerex.util.Pair;
import com.dormerex.util.Strings;

/**
 * This class handles all application logging.
 */
public class ErrorLogger implements Thread.UncaughtExceptionHandler {

	/** Singleton */
	public static ErrorLogger instance;

	private BoundLogger logger;

	static {
		System.loadLibrary("nga_jni");
	}

	/**
	 * Initializes the native rolling log
	 */
	public ErrorLogger() {
		// The constructor never assigns instance. When instance is already set, this object skips
		// native setup and gets no BoundLogger.
		if (instance == null) {
			if (!initLogging())
				throw new DormerexException("Failed to initialize the error-log!");
			logger = new BoundLogger(LogCategory.ErrLog);
		}
	}

	private native boolean initLogging();

	public native boolean endLogging();

	private native void write_rolling_log_msg(int level, String msg, String detail,
			String file, int line);

	/**
	 * Formats ex's trace with 16 as the frame argument; if ex has a cause, it adds the deepest
	 * cause's description and trace with 10, and intermediate causes are left out.
	 */
	private String formatStackTrace(Throwable ex) {
		StringBuilder sb = new StringBuilder(512);
		Strings.appendStackTrace(sb, ex.getStackTrace(), 0, 16, true);
		if (ex.getCause() != null) {
			ex = rootCause(ex);
			sb.append("Caused by: ").append(ex.toString()).append('\n');
			Strings.appendStackTrace(sb, ex.getStackTrace(), 0, 10, true);
		}
		return sb.toString();
	}

	private Throwable rootCause(Throwable ex) {
		while (ex.getCause() != null)
			ex = ex.getCause();
		return ex;
	}

	/**
	 * Always logs
	 */
	public void info(String msg) {
		Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
		write_rolling_log_msg(0, msg, null, strInfo.first,
				strInfo.second);
		logger.write2Log("info", msg);
	}

	/** Whether or not debugging is enabled */
	public static boolean debugEnabled = false;

	/**
	 * Logs only when debugging is enabled
	 */
	public void debug(String msg) {
		// debugEnabled is read on every call, so it can be switched at run time; when false,
		// nothing is looked up or written.
		if (debugEnabled) {
			Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
			write_rolling_log_msg(3, msg, null, strInfo.first,
					strInfo.second);
			logger.write2Log("debug", msg);
		}
	}

	/**
	 * Always logs
	 */
	public void error(String msg) {
		Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
		write_rolling_log_msg(2, msg, null, strInfo.first,
				strInfo.second);
		logger.write2Log("error", msg);
	}

	public void error(Throwable ex) {
		Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
		String summary = ex.toString();
		write_rolling_log_msg(2, summary, formatStackTrace(ex),
				strInfo.first, strInfo.second);
		logger.write2Log("error", summary);
	}

	/**
	 * Always logs
	 */
	public void warning(String msg) {
		Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
		write_rolling_log_msg(1, msg, null, strInfo.first,
				strInfo.second);
		logger.write2Log("warning", msg);
	}

	/**
	 * Always logs an exception to rolling log
	 */
	public void warning(Throwable ex) {
		Pair<String, Integer> strInfo = ByteUtils.getCallerInfo(1);
		String summary = ex.toString();
		write_rolling_log_msg(1, summary, formatStackTrace(ex),
				strInfo.first, strInfo.second);
		logger.write2Log("warning", summary);
	}

	/**
	 * Logs an uncaught exception and the name of its thread
	 */
	public void uncaughtException(Thread thread, Throwable t) {
		// The exception and the thread name go in as two separate error entries.
		error(t);
		error("Thread was " + thread.getName());
	}

}
