/*
 * Converts between XML timestamps with a colon in their zone offset and a display form, by default
 * MM/dd/yy HH:mm or a caller's pattern. Inputs shorter than five characters, or that fail to
 * parse, give an empty string. The shared static formatters are used only inside the synchronized
 * two-argument methods.
 */
package com.telviro.servicemanager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class XMLDateParser {
	
	
	
	private static SimpleDateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
	
	
	public static String getDisplayDate(String dateString) {
		return getDisplayDate(dateString, null);
	}
	

	public static synchronized String getDisplayDate(String dateString, String format) {
		
		if(dateString.length() < 5) {
			return "";
		}

		SimpleDateFormat formatter = displayFormat;
		if(format != null) {
			formatter = new SimpleDateFormat(format);
		}
		
		// strip the colon from the time zone offset so "Z" can parse it
		String tzEnd = dateString.substring(dateString.length()-2);
		// Drops the colon before the last two characters, so an offset "+05:30" becomes "+0530",
		// the form the Z pattern parses.
		String tzStart = dateString.substring(0,dateString.length()-3);
		
		dateString = tzStart + tzEnd;
		String displayString = "";
		
		
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTime(xmlFormat.parse(dateString));
	
			displayString = formatter.format(cal.getTime());
		} catch(ParseException e) {
		}
		
		return displayString;
	}

	
	public static String getXMLDate(String dateString) {
		return getXMLDate(dateString, null);
	}
	
	
	public static synchronized String getXMLDate(String dateString, String format) {
		
		if(dateString.length() < 5) {
			return "";
		}

		SimpleDateFormat formatter = displayFormat;
		if(format != null) {
			formatter = new SimpleDateFormat(format);
		}
		
		String xmlString = "";
		
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTime(formatter.parse(dateString));
	
			xmlString = xmlFormat.format(cal.getTime());
			
			// Puts the colon back before the last two characters: "-0500" becomes "-05:00".
			String tzEnd = xmlString.substring(xmlString.length()-2);
			String tzStart = xmlString.substring(0,xmlString.length()-2);
			xmlString = tzStart + ":" + tzEnd;
		} catch(ParseException e) {
		}
		
		return xmlString;
	}

	
	
}
