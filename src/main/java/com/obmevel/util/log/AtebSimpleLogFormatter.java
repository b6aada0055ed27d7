/*
 * Turns each log record into one pipe-separated text line: timestamp, padded severity, thread ID
 * in hex, session ID in hex, class name, type, then the message and any exception. The type, class
 * name and session ID are read from the record's first three parameters, the order in which
 * JxLogger's writeRecord sets them (category, class name, owner hash).
 */
package com.obmevel.util.log;

import com.obmevel.util.DateTimeUtil;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class AtebSimpleLogFormatter extends Formatter {
	// Default column sizes for string formatting
	public static final int COLUMN_SIZE_CATEGORY = 30;

	public static final int COLUMN_SIZE_TIME = 25;

	public static final int COLUMN_SIZE_SEVERITY = 7;

	public static final int COLUMN_SIZE_TYPE = 25;

	// utility to format date and time stamp
	private DateTimeUtil dateTimeUtil;

	/** the constructor */
	public AtebSimpleLogFormatter() {
		dateTimeUtil = new DateTimeUtil();
	}

	/**
	 * Overrides the base class to provide an outline for formatting of
	 * structured timestamped plain text log data to a file.
	 */
	@Override
	public String format(LogRecord recordDescription) {
		String dateTime = dateTimeUtil.formatLogDateTime(new Date(recordDescription.getMillis()));
		recordDescription.getSourceClassName();
		String tid = IntegerUtils.toHexString(recordDescription.getThreadID(), 4, true);
		recordDescription.getSourceMethodName();
		Throwable error = recordDescription.getThrown();
		String severity = recordDescription.getLevel().getName();
		// Parameters are turned into text by string concatenation, so a null parameter becomes the
		// text null.
		String type = (recordDescription.getParameters() != null && recordDescription.getParameters().length > 0 ? recordDescription.getParameters()[0] + "" : "");
		String className = (recordDescription.getParameters() != null && recordDescription.getParameters().length > 1 ? recordDescription.getParameters()[1] + "" : "");
		// A record with fewer than three parameters gets session ID 0.
		int sessionID = (recordDescription.getParameters() != null && recordDescription.getParameters().length > 2 ? IntegerUtils.parseInt(recordDescription.getParameters()[2] + "", 10, 0) : 0);
		String sid = IntegerUtils.toHexString(sessionID, true);
		String message = recordDescription.getMessage();

		String retVal = dateTime + "" + " |"
		        + StringUtils.generateFormattedString(severity, COLUMN_SIZE_SEVERITY, false) + " |TID-" + tid + "" + " |" + "SID-"
		        + sid + "" + " |" + StringUtils.generateFormattedString(className, COLUMN_SIZE_CATEGORY, false) + " |"
		        + StringUtils.generateFormattedString(type, COLUMN_SIZE_TYPE, false) + " |" + message;

		// Only the exception's class and message are appended, so no stack trace is written here.
		if (error != null) {
			retVal += " | " + error.getClass().getName() + ": " + error.getMessage();
		}

		// Each line ends with CRLF on every platform.
		retVal += "\r\n";

		return retVal;
	}
}
