package com.telviro.servicemanager.cm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Both shared formats are SimpleDateFormat instances, which are not thread-safe, so the methods
 * that use them are synchronized.
 */
public class XMLDateParser {
	private static SimpleDateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private static SimpleDateFormat displayFormat = new SimpleDateFormat(
			"MM/dd/yy HH:mm");

	/**
	 * Formats an xml date into the default display format, e.g.
	 * 2005-12-17T11:55:00+00:00 will become 12/17/05 11:55
	 * 
	 * @param dateString
	 *            A string in xml format
	 * @return String The date formatted in a more readable way
	 */
	public static String getDisplayDate(String dateString) {
		return getDisplayDate(dateString, null);
	}

	/**
	 * Formats the date using the specified format
	 * 
	 * @param dateString
	 *            A string in xml format
	 * @param format
	 *            The Formatting string
	 * @return The formatted date, or an empty string if it can't be parsed
	 */
	public static synchronized String getDisplayDate(String dateString, String format) {
		// Inputs under 5 characters return "" before the substring offsets below can fail. A null
		// input throws NullPointerException.
		if (dateString.length() < 5)
			return "";

		SimpleDateFormat formatter = displayFormat;

		if (format != null) {
			formatter = new SimpleDateFormat(format);
		}

		// Drop the colon from the timezone offset (-04:00 becomes -0400) so it parses with Z
		String tzEnd = dateString.substring(dateString.length() - 2);
		// This assumes a trailing +HH:MM offset, because the third character from the end is
		// removed whatever it is. For example, 2005-12-17T11:55:00+00:00 becomes
		// 2005-12-17T11:55:00+0000.
		String tzStart = dateString.substring(0, dateString.length() - 3);
		dateString = tzStart + tzEnd;

		String displayString = "";
		try {
			Calendar cal = Calendar.getInstance();
			// The GMT zone on the Calendar does not change the instant. Output is rendered in the
			// formatter's own zone, which is the JVM default unless it has been set.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTime(xmlFormat.parse(dateString));
			displayString = formatter.format(cal.getTime());
		} catch (ParseException ex) {
			// unparseable dates yield an empty string
		}

		return displayString;
	}

	/**
	 * Builds the xml formatted date
	 * 
	 * @param dateString
	 *            The date to be inserted into xml
	 * @return The date string that can be used in xml
	 */
	public static String getXMLDate(String dateString) {
		return getXMLDate(dateString, null);
	}

	/**
	 * Converts a date in the specified format into an xml date
	 * 
	 * @param dateString
	 *            The date to be formatted
	 * @param format
	 *            The format the date is in
	 * @return The date format in XML
	 */
	public static synchronized String getXMLDate(String dateString, String format) {
		if (dateString.length() < 5)
			return "";

		SimpleDateFormat formatter = displayFormat;

		if (format != null) {
			formatter = new SimpleDateFormat(format);
		}

		String xmlString = "";
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The input is read in the formatter's zone, and Z then prints the JVM default zone's
			// offset. For example, 12/17/05 11:55 in a -04:00 zone gives
			// 2005-12-17T11:55:00-04:00.
			cal.setTime(formatter.parse(dateString));
			xmlString = xmlFormat.format(cal.getTime());
			// Insert a colon into the timezone offset (-0400 becomes -04:00)
			String tzEnd = xmlString.substring(xmlString.length() - 2);
			// Z yields an offset such as -0400, so the last two digits are split off to insert the
			// colon.
			String tzStart = xmlString.substring(0, xmlString.length() - 2);
			xmlString = tzStart + ":" + tzEnd;
		} catch (ParseException ex) {
			// unparseable dates yield an empty string
		}
		return xmlString;
	}
}
