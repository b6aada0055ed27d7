package com.obmevel.util.log;

/** This class represents stack information */
public class StackInfo {
	/** Returns stack information of the desired level */
	public static synchronized StackTraceElement getStackInfo(int desiredLevel) {
		StackTraceElement info = null;
		// Index 0 is this method and 1 its caller. A level past the end gives null, and a negative
		// level throws ArrayIndexOutOfBoundsException.
		StackTraceElement[] frameList = new Throwable().getStackTrace();

		if (desiredLevel < frameList.length) {
			info = frameList[desiredLevel];
		}

		// now, return the information
		return info;
	}
}
