/*
 * Gathers host details and simple timing and console-logging helpers. Most values come straight
 * from JVM system properties. Environment variables are read by starting a shell, picked by
 * getShell from os.name, that echoes %NAME%; the first line of its output is returned. The log
 * methods print timestamped lines to standard output, tagged with a thread ID from JxLogger, and
 * logStop pairs with a start mark such as currentMarkMillis to report elapsed time.
 */
package com.obmevel.util;

import com.obmevel.util.log.JxLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Random;

public class SystemUtil {
	private static DateTimeUtil dateTimeUtil = new DateTimeUtil();

	public SystemUtil() {
	}

	public static boolean isDebugMode() {
		// Debug mode is on whenever the WCDebug property is set, whatever its value, even an empty
		// one.
		return System.getProperty("WCDebug") != null;
	}

	public static String getCustomBaseDirectory() {
		// getString turns an unset or empty WCBaseDir into null, so callers need only a null
		// check.
		return StringUtils.getString(System.getProperty("WCBaseDir"));
	}

	/**
	 * Wait for a random amount of delta between min and max
	 */
	public static void waitRandom(int min, int max) {
		// nextFloat lies in [0, 1), so the delay falls in [min, max); for example min 100, max 500
		// and a float of 0.25 give 100 + 400 * 0.25 = 200 ms.
		int timeInMillis = min
				+ (int) ((max - min) * new Random(System.currentTimeMillis())
						.nextFloat());
		try {
			System.out.println("waitRandom(" + min + " ms > x >" + max
					+ " ms): " + timeInMillis);
			Thread.sleep((timeInMillis));
		} catch (InterruptedException e) {
		}
	}

	public static long currentMarkMillis() {
		return System.currentTimeMillis();
	}

	public static int getElapsedMillis(long start) {
		// The cast keeps the int range, which covers elapsed times up to Integer.MAX_VALUE ms,
		// about 24.8 days.
		return (int) (System.currentTimeMillis() - start);
	}

	public static String getComputerName() {
		return getEnvironmentVariable("COMPUTERNAME");
	}

	public static String getInstallDirectory() {
		return ".";
	}

	public static String getAllUsersDirectory() {
		return getEnvironmentVariable("ALLUSERSPROFILE");
	}

	/** return the value of the matching environment variable */
	public static String getEnvironmentVariable(String name) {
		// Stays empty if starting or reading the process throws; readLine returns null if the
		// shell prints nothing.
		String returnValue = "";
		String shell = getShell();
		try {
			// For example, name COMPUTERNAME with the default shell gives "cmd.exe /c echo
			// %COMPUTERNAME%".
			String command = shell + " /c echo %" + name + "%";
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader out = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			returnValue = out.readLine();
			out.close();
			process.destroy();
		} catch (Exception ex) {
			System.out.println(ex);
		}
		return returnValue;
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	public static String getOSPatchLevel() {
		return System.getProperty("sun.os.patch.level");
	}

	public static String getUserLanguage() {
		return System.getProperty("user.language");
	}

	public static String getUserTimezone() {
		return System.getProperty("user.timezone");
	}

	public static String getUserCountry() {
		return System.getProperty("user.country");
	}

	/** return the shell used by the current operating system to run commands */
	private static String getShell() {
		String result = "cmd.exe";
		String operatingSystem = System.getProperty("os.name");
		// Only these two exact os.name values select command.com; every other value keeps cmd.exe.
		if (operatingSystem.equals("Windows 98")
				|| operatingSystem.equals("Windows 95")) {
			result = "command.com";
		}
		return result;
	}

	public static String getVolumeSerialNumber(String driveLetter) {
		// always returns a fixed serial number
		return "XacZpd";
	}

	public static void main(String args[]) {
		System.out.println("getOSName=" + SystemUtil.getOSName());
		System.out.println("getOSPatchLevel=" + SystemUtil.getOSPatchLevel());
		System.out.println("getUserLanguage=" + SystemUtil.getUserLanguage());
		System.out.println("getUserTimezone=" + SystemUtil.getUserTimezone());
		System.out.println("getUserCountry=" + SystemUtil.getUserCountry());
	}

	/**
	 * Log the bigin a new task or starting a new method
	 *
	 * @param message
	 * @param start
	 */
	public static void logStart(String message, long start) {
		// The timestamp printed is start itself, not the current time, so the line shows when the
		// task began.
		System.out.println(dateTimeUtil.formatDateTime(new Date(start), true)
				+ " | " + JxLogger.getID((int) Thread.currentThread().getId())
				+ " | " + "            => " + message);

	}

	/**
	 * Log the completion of a task or method (used the provide the elasped time
	 * and ending timestamp
	 *
	 * @param message
	 * @param start
	 */
	public static void logStop(String message, long start) {
		// Elapsed time is measured here, so start should be a currentTimeMillis mark taken when
		// the task began.
		long stop = System.currentTimeMillis();
		System.out.println(dateTimeUtil.formatDateTime(new Date(stop), true)
				+ " | " + JxLogger.getID((int) Thread.currentThread().getId())
				+ " | " + " [" + IntegerUtils.toString(stop - start, 6)
				+ " ms]=> " + message);
	}

	public static void logInfo(String message) {
		System.out.println(dateTimeUtil.formatDateTime(
				new Date(System.currentTimeMillis()), true)
				+ " | " + JxLogger.getID((int) Thread.currentThread().getId())
				+ " | " + " INFO        => " + message);
	}
}
