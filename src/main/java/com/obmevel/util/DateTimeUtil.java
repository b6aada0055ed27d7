package com.obmevel.util;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for basic Date and Time manipulations and formatting.
 * 
 */
public class DateTimeUtil {

	/**
	 * SimpleDateFormat and MessageFormat keep state in the instance, so one DateTimeUtil must not
	 * be used by several threads at once.
	 */
	private SimpleDateFormat dateTimeFormat;

	private SimpleDateFormat dateTimeZoneFormat;

	private SimpleDateFormat logDateTimeFormat;

	private SimpleDateFormat shortDateTimeFormat;

	private SimpleDateFormat dateFormat;

	private SimpleDateFormat mediumDateFormat;

	private SimpleDateFormat timeFormat;

	private SimpleDateFormat timeZoneFormat;

	private MessageFormat clockMessageFormat;

	private MessageFormat durationMessageFormat;

	private MessageFormat dayCountMessageFormat;

	public DateTimeUtil() {
		dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		dateTimeZoneFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS zzz");
		logDateTimeFormat = new SimpleDateFormat("dd-MMM HH:mm:ss.SSS");
		shortDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		mediumDateFormat = new SimpleDateFormat("dd MMM yyyy");
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		timeZoneFormat = new SimpleDateFormat("HH:mm:ss.SSS zzz");
		clockMessageFormat = new MessageFormat(
				"{0,number,00}:{1,number,00}:{2,number,00}");
		durationMessageFormat = new MessageFormat(
				"{0,number,0} days {1,number,00}:{2,number,00}:{3,number,00}");
		dayCountMessageFormat = new MessageFormat("{0,number,0} day(s)");
	}

	/**
	 * Format date as dd/mm/yyyy.
	 * 
	 * @param date
	 * @return formatted date
	 */
	public String formatDate(Date date) {

		if (date == null) {
			return "";
		} else {
			return dateFormat.format(date);
		}
	}

	/**
	 * Format date as dd MMM yyyy.
	 * 
	 * @param date
	 * @return formatted date
	 */
	public String formatDateMedium(Date date) {

		if (date == null) {
			return "";
		} else {
			return mediumDateFormat.format(date);
		}
	}

	/**
	 * Format date/time as dd-mmm-yyyy hh:mm:ss.
	 * 
	 * @param date
	 * @return formatted date/time
	 */
	public String formatDateTime(Date date) {

		if (date == null) {
			return "";
		} else {
			return dateTimeFormat.format(date);
		}
	}

	/**
	 * Format date/time as dd-mmm-yyyy hh:mm:ss, or as dd-mmm-yyyy hh:mm:ss.SSS [zone id] when withZone is set.
	 * 
	 * @param date
	 * @return formatted date/time
	 */
	public String formatDateTime(Date date, boolean withZone) {
		if (date == null) {
			return "";
		} else if (withZone) {
			return dateTimeZoneFormat.format(date);
		} else {
			return dateTimeFormat.format(date);
		}
	}

	/**
	 * Format date and time as dd-mmm hh:mm:ss.SSS.
	 * 
	 * @param date
	 * @return formatted date/time
	 */
	public String formatLogDateTime(Date date) {
		if (date == null) {
			return "";
		} else {
			return logDateTimeFormat.format(date);
		}
	}

	/**
	 * Format date/time as dd/mm/yyyy hh:mm:ss.
	 * 
	 * @param date
	 * @return formatted date/time
	 */
	public String formatDateTimeShort(Date date) {
		if (date == null) {
			return "";
		} else {
			return shortDateTimeFormat.format(date);
		}
	}

	/**
	 * Format time as hh:mm:ss, or as hh:mm:ss.SSS [zone id] when withZone is set.
	 * 
	 * @param date
	 * @return formatted date/time
	 */
	public String formatTime(Date date, boolean withZone) {
		if (date == null) {
			return "";
		} else {
			if (withZone) {
				return timeZoneFormat.format(date);
			} else {
				return timeFormat.format(date);
			}
		}
	}

	/**
	 * Format time as hh:mm:ss
	 * 
	 * @param time
	 * @return formatted time
	 */
	public String formatTime(long time) {
		// Hours do not wrap at 24. Example: 3723000 ms gives "01:02:03", and 90000000 ms gives
		// "25:00:00".
		int hours = (int) (time / 3600000);
		int minutes = (int) (time / 60000) - (hours * 60);
		int seconds = (int) (time / 1000) - (hours * 60 * 60) - (minutes * 60);

		return clockMessageFormat.format(new Integer[] { new Integer(hours),
				new Integer(minutes), new Integer(seconds) });
	}

	/**
	 * Format duration as d"days" HH:mm:ss
	 * 
	 * @param duration
	 * @return formatted duration
	 */
	public String formatDuration(long duration) {
		// Example: 90061000 ms is 1 day 1 h 1 min 1 s and gives "1 days 01:01:01". 172800000 ms
		// gives "2 day(s)". Under one day the clock format is used, as in "05:00:00".
		int days = (int) (duration / 86400000);
		int hours = (int) (duration / 3600000) - days * 24;
		int minutes = (int) (duration / 60000) - (days * 24 + hours) * 60;
		int seconds = (int) (duration / 1000) - ((days * 24 + hours) * 60 + minutes)
				* 60;

		if (days == 0) {
			return clockMessageFormat.format(new Integer[] {
					new Integer(hours), new Integer(minutes),
					new Integer(seconds) });
		} else {
			if (hours == 0 && minutes == 0 && seconds == 0) {
				return dayCountMessageFormat.format(new Integer[] { new Integer(
						days) });
			} else {
				return durationMessageFormat.format(new Integer[] {
						new Integer(days), new Integer(hours),
						new Integer(minutes), new Integer(seconds) });
			}
		}
	}
}
