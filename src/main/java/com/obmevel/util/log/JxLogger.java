package com.obmevel.util.log;

import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The logger is transient and is found again by name on read, but owner is serialized along with
 * it. A non-serializable owner therefore makes serialization fail.
 */
public class JxLogger implements Serializable {
	/** Common constants used for bulk logging */
	public static final String TIME = "Time(ms)";

	public static final String STATUS = "Status";

	public static final String CON_ID = "ConnectionID";

	public static final String SOCK_ID = "SocketID";

	public static final String DISP_ID = "DispatcherID";

	public static final String SOCK_TYPE = "SocketType";

	public static final String USER = "User";

	public static final String ADMIN = "Admin";

	public static final String RECONNECT = "Reconnect";

	public static final String MEM_USE = "MemUsed(MB)";

	public static final String QSIZE = "QueueSize";

	public static final String VPORT = "VirtualPort";

	public static final String TYPE = "Type";

	public static final String PARAM = "Param";

	public static final String INFO = "Info";

	/** The internal logger, not serializable: found again by its name when read */
	private transient Logger logger = null;

	/** Name of the internal logger */
	private String loggerName = null;

	/** Owner of this logger */
	private Object owner = null;

	/** Number format for double */
	private static MessageFormat doubleFormat = new MessageFormat("{0,number,0000.00}");

	/** Creates a new logger with the class name of the creator as logger name */
	public JxLogger() {
		// Frame 0 is getStackInfo, 1 this constructor and 2 the code calling new JxLogger(). That
		// caller's binary class name becomes the logger name.
		this(StackInfo.getStackInfo(2).getClassName());
	}

	/** Creates a new logger with the class name of the creator as logger name */
	public JxLogger(Class objClass) {
		// getCanonicalName is null for anonymous and local classes, so pass a named class.
		this(objClass.getCanonicalName());
	}

	/** Creates a new logger with the class name of the creator as logger name */
	public JxLogger(Object object) {
		this(object.getClass().getCanonicalName());
		// The owner's hashCode is written into every record and shown as the SID column.
		owner = object;
	}

	/**
	 * Creates a new logger with the specified logger name
	 * 
	 * @param loggerName
	 *            logger name
	 */
	public JxLogger(String loggerName) {
		this.loggerName = loggerName;
		logger = Logger.getLogger(loggerName);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Restores the transient logger; without it, every call after deserialization would throw
		// NullPointerException.
		logger = Logger.getLogger(loggerName);
	}

	/** Format the message with its parameters */
	private String formatMessage(String message, String[] paramNames, Object[] paramValues) {
		// The message is padded to the same width as the class column.
		String finalMsg = StringUtils.generateFormattedString(message, AtebSimpleLogFormatter.COLUMN_SIZE_CATEGORY, false);

		if (paramNames != null) {
			// paramValues must be at least as long as paramNames. Names {"Time","Result"} with
			// values {"00012","ok"} append " | Time=00012 | Result=ok", and a null value prints
			// the name alone.
			finalMsg += formatParams(paramNames, paramValues);
		}
		return finalMsg;
	}

	/** Format the parmeters as part of the message */
	private String formatParams(String[] paramNames, Object[] paramValues) {
		String parameterString = "";

		/** Compose the arguments of the message */
		for (int index = 0; index < paramNames.length; index++) {
			parameterString += " | ";
			parameterString += paramNames[index];
			if (paramValues[index] != null) {
				parameterString += "=";
				parameterString += paramValues[index];
			}
		}
		return parameterString;
	}

	/** The methods for formatting constant size data for bulk logging */
	public static synchronized String getDobS(double value) {
		// Synchronized because the shared MessageFormat is not thread-safe. The pattern pads to
		// four integer digits: 3.14159 gives "0003.14", while 12345.6 gives "12345.60" with no
		// truncation.
		return doubleFormat.format(new Object[] { new Double(value) });
	}

	public static String getID(int value) {
		// IDs are written in hexadecimal.
		return getIntH(value);
	}

	public static String getIntS(int value) {
		return IntegerUtils.toString(value, 3);
	}

	public static String getIntM(int value) {
		return IntegerUtils.toString(value, 6);
	}

	public static String getIntL(int value) {
		return IntegerUtils.toString(value, 9);
	}

	public static String getLngS(long value) {
		return IntegerUtils.toString(value, 10);
	}

	public static String getIntH(int value) {
		return IntegerUtils.toHexString(value, true);
	}

	public static String getBol(boolean value) {
		// "true " carries a trailing space so both values are five characters wide.
		return (value ? "true " : "false");
	}

	public static String getStrS(String value) {
		return value;
	}

	/* Utility methods for retrieving local system data */
	public static String getUsedMemory() {
		// Converts bytes to megabytes by integer division, so 1.9 MB shows as 1.
		return getIntS((int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)));
	}

	public static String getThreadCount() {
		return getIntM(Thread.activeCount());
	}

	public static String getElapsedTime(long startTime) {
		// Measures milliseconds since startTime, which must come from System.currentTimeMillis.
		return IntegerUtils.toString((int) (System.currentTimeMillis() - startTime), 5);
	}

	/** Utiliy methods used for logging to facilitate seamless logging */
	private static String callerLocation() {
		// frame 3 is the caller of the public logging method that called this one
		StackTraceElement callerInfo = StackInfo.getStackInfo(3);

		// getLineNumber is negative when no line information is available.
		return callerInfo.getMethodName() + "(Line " + callerInfo.getLineNumber() + ")";
	}

	/** Get the class name of a fully qualified name */
	public static String getClassName(String fullName) {
		if (fullName == null) {
			return null;
		} else {
			int lastDotIndex = fullName.lastIndexOf('.');
			// "a.b.Cls" gives "Cls", and a name without a dot is returned whole.
			return fullName.substring(lastDotIndex > -1 ? lastDotIndex + 1 : 0);
		}
	}

	/** Get the package name of a fully qualified name */
	public static String getPackageName(String fullName) {
		if (fullName == null) {
			return null;
		} else {
			int lastDotIndex = fullName.lastIndexOf('.');
			// "a.b.Cls" gives "a.b". With no dot, or only a leading dot, the whole name comes
			// back, so "Cls" is its own package name.
			if (lastDotIndex > 0) {
				return fullName.substring(0, lastDotIndex);
			} else {
				return fullName;
			}
		}
	}

	/** Set the log level of a logger */
	public static void setLogLevel(String loggerName, Level level) {
		Logger.getLogger(loggerName).setLevel(level);
	}

	/** Returns true if a message of the given level would be logged by this logger */
	public boolean isLoggable(Level loggingLevel) {
		// Every public log method checks this first, so stack walks and argument arrays cost
		// nothing for disabled levels.
		return logger.isLoggable(loggingLevel);
	}

	/** Logging at Finer level for entering a method */
	public void logEnter() {
		if (isLoggable(Level.FINER)) {
			// callerLocation must be called directly from this public method, because its frame
			// count assumes exactly one level between it and the user's code. The location becomes
			// the message and "Enter" the category.
			logFromCaller(Level.FINER, "Enter", callerLocation(), null, null);
		}
	}

	/** Logging at Finer level for entering a method */
	public void logEnter(String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Enter", callerLocation(), paramNames, paramValues);
		}
	}

	/** Logging at Finer level for entering a method */
	public void logEnter(String paramName, Object paramValue) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Enter", callerLocation(), new String[] { paramName }, new Object[] { paramValue });
		}
	}

	/** Logging at Finer level for exiting a method */
	public void logExit() {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Exit", callerLocation(), null, null);
		}
	}

	/** Logging at Finer level for exiting a method */
	public void logExit(long startTime) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Exit", callerLocation(), new String[] { "Time" }, new String[] { getElapsedTime(startTime) });
		}
	}

	/** Logging at Finer level for exiting a method */
	public void logExit(Object result) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Exit", callerLocation(), new String[] { "Result" }, new String[] { "" + result });
		}
	}

	/** Logging at Finer level for exiting a method */
	public void logExit(Object result, long startTime) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, "Exit", callerLocation(), new String[] { "Time", "Result" }, new String[] { getElapsedTime(startTime), "" + result });
		}
	}

	/** Different logging methods at level Fine */
	public void logFine(String type, String message) {
		if (isLoggable(Level.FINE)) {
			logFromCaller(Level.FINE, type, message, null, null);
		}
	}

	public void logFine(String type, String message, String paramName, Object paramValue) {
		if (isLoggable(Level.FINE)) {
			logFromCaller(Level.FINE, type, message, new String[] { paramName }, new Object[] { paramValue });
		}
	}

	public void logFine(String type, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.FINE)) {
			logFromCaller(Level.FINE, type, message, paramNames, paramValues);
		}
	}

	/** Different logging methods at level Finer */
	public void logFiner(String type, String message) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, type, message, null, null);
		}
	}

	public void logFiner(String type, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, type, message, paramNames, paramValues);
		}
	}

	public void logFiner(String type, String message, String paramName, Object paramValue) {
		if (isLoggable(Level.FINER)) {
			logFromCaller(Level.FINER, type, message, new String[] { paramName }, new Object[] { paramValue });
		}
	}

	/** Different logging methods at level Finest */
	public void logFinest(String type, String message) {
		if (isLoggable(Level.FINEST)) {
			logFromCaller(Level.FINEST, type, message, null, null);
		}
	}

	public void logFinest(String type, String message, String paramName, Object paramValue) {
		if (isLoggable(Level.FINEST)) {
			logFromCaller(Level.FINEST, type, message, new String[] { paramName }, new Object[] { paramValue });
		}
	}

	public void logFinest(String type, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.FINEST)) {
			logFromCaller(Level.FINEST, type, message, paramNames, paramValues);
		}
	}

	/** Different logging methods at level Info */
	public void logInfo(String type, String message) {
		if (isLoggable(Level.INFO)) {
			logFromCaller(Level.INFO, type, message, null, null);
		}
	}

	public void logInfo(String type, String message, String paramName, Object paramValue) {
		if (isLoggable(Level.INFO)) {
			logFromCaller(Level.INFO, type, message, new String[] { paramName }, new Object[] { paramValue });
		}
	}

	public void logInfo(String type, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.INFO)) {
			logFromCaller(Level.INFO, type, message, paramNames, paramValues);
		}
	}

	/** Different logging methods at level Warning */
	public void logWarn(String type, String message) {
		if (isLoggable(Level.WARNING)) {
			logFromCaller(Level.WARNING, type, message, null, null);
		}
	}

	public void logWarn(String type, String message, String paramName, Object paramValue) {
		if (isLoggable(Level.WARNING)) {
			logFromCaller(Level.WARNING, type, message, new String[] { paramName }, new Object[] { paramValue });
		}
	}

	public void logWarn(String type, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(Level.WARNING)) {
			logFromCaller(Level.WARNING, type, message, paramNames, paramValues);
		}
	}

	/** The unified log operation of all logging methods */
	/** Log with two dimensional parameters */
	public void log(Level severity, String category, String message, Object[][] params) {
		if (isLoggable(severity)) {
			/** Compose the arguments of the message */
			String[] paramNames = new String[params.length];
			Object[] paramValues = new Object[params.length];

			for (int index = 0; index < params.length; index++) {
				// Each row needs at least two entries with a String name first, otherwise
				// ClassCastException or ArrayIndexOutOfBoundsException is thrown.
				paramNames[index] = (String) params[index][0];
				paramValues[index] = params[index][1];
			}
			log(severity, category, message, paramNames, paramValues);
		}
	}

	/** Log a simple message */
	public void log(Level severity, String category, String message) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, null, null, null, true, 3);
		}
	}

	/** Log with one param */
	public void log(Level severity, String category, String message, String paramName, Object paramValue) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, new String[] { paramName }, new Object[] { paramValue }, null, true, 3);
		}
	}

	/** Log with a throwable */
	public void log(Level severity, String category, String message, Throwable thr) {
		if (isLoggable(severity)) {
			// This is the only throwable overload that does not echo the stack trace to System.err
			// by default.
			writeRecord(severity, category, message, null, null, thr, false, 3);
		}
	}

	/** Log with a throwable */
	public void log(Level severity, String category, String message, Throwable thr, boolean printStackTrace) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, null, null, thr, printStackTrace, 3);
		}
	}

	/** Log with one param and a throwable */
	public void log(Level severity, String category, String message, String paramName, Object paramValue, Throwable thr) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, new String[] { paramName }, new Object[] { paramValue }, thr, true, 3);
		}
	}

	/** Log with one param and a throwable */
	public void log(Level severity, String category, String message, String paramName, Object paramValue, Throwable thr, boolean printStackTrace) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, new String[] { paramName }, new Object[] { paramValue }, thr, printStackTrace, 3);
		}
	}

	/** Log with multiple parameter */
	public void log(Level severity, String category, String message, String[] paramNames, Object[] paramValues) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, paramNames, paramValues, null, true, 3);
		}
	}

	/** Log with multiple parameter and a throwable */
	public void log(Level severity, String category, String message, String[] paramNames, Object[] paramValues, Throwable thr) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, paramNames, paramValues, thr, true, 3);
		}
	}

	/** Log with multiple parameter and a throwable */
	public void log(Level severity, String category, String message, String[] paramNames, Object[] paramValues, Throwable thr, boolean printStackTrace) {
		if (isLoggable(severity)) {
			writeRecord(severity, category, message, paramNames, paramValues, thr, printStackTrace, 3);
		}
	}

	/** Log from an helping method that forwards its log request here */
	private void logFromCaller(Level severity, String category, String message, String[] paramNames, Object[] paramValues) {
		// Helper logging never carries a throwable, so nothing is printed to System.err.
		writeRecord(severity, category, message, paramNames, paramValues, null, true, 4);
	}

	/** Log internally and externally */
	private void writeRecord(Level severity, String category, String message, String[] paramNames, Object[] paramValues, Throwable thr, boolean printStackTrace, int callerLevel) {
		if (isLoggable(severity)) {
			// generate time stamps here as early as possible
			long time = System.currentTimeMillis();

			// The message is fully formatted before the record is built. A formatter that calls
			// Formatter.formatMessage would still substitute the record parameters into any
			// {0}-style text.
			LogRecord msg = new LogRecord(severity, formatMessage(message, paramNames, paramValues));
			// The timestamp is taken once and shared by the record and the System.err line.
			msg.setMillis(time);

			// add category, class name and owner hash as record parameters
			String name = getClassName(logger.getName());
			// The hash is 0 when the logger has no owner.
			int objHash = (owner != null ? (owner).hashCode() : 0);
			msg.setParameters(new Object[] { category, name, objHash });
			msg.setThrown(thr);

			// now, log the record
			logger.log(msg);

			// if an exception is reported, then print the stack on output
			if (thr != null && printStackTrace) {
				// Printed in addition to the handlers, regardless of their configuration.
				System.err.println(thr.getMessage() + " [" + new Date(time) + "]");
				thr.printStackTrace(System.err);
			}
		}
	}
}
