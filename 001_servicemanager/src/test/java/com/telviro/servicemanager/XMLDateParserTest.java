/*
 * Checks conversion between XML date-time text with an offset and a short display form, in both
 * directions, using the default pattern and a given one. The class switches the default time zone
 * to UTC and restores it afterwards. It does so because display text uses the default zone: 11:55
 * at -04:00 shows as 15:55. Input that is too short or unreadable gives empty text. A last test
 * runs thousands of conversions on four threads and checks each result.
 */
package com.telviro.servicemanager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in UTC, set before XMLDateParser's shared formats are made.
 */
public class XMLDateParserTest {

	/**
	 * The previous default zone, saved so restoreZone can put it back for the test classes that
	 * run later.
	 */
	private static TimeZone zone;

	@BeforeClass
	public static void useUtc () {
		zone = TimeZone.getDefault();
		TimeZone.setDefault( TimeZone.getTimeZone( "UTC" ) );
	}

	@AfterClass
	public static void restoreZone () {
		TimeZone.setDefault( zone );
	}

	@Test
	public void convertsBothWays () {
		assertEquals( "12/17/05 11:55", XMLDateParser.getDisplayDate( "2005-12-17T11:55:00+00:00" ) );
		assertEquals( "12/17/05 15:55", XMLDateParser.getDisplayDate( "2005-12-17T11:55:00-04:00" ) );
		assertEquals( "2005-12-17 11:55", XMLDateParser.getDisplayDate( "2005-12-17T11:55:00+00:00", "yyyy-MM-dd HH:mm" ) );
		assertEquals( "2005-12-17T11:55:00+00:00", XMLDateParser.getXMLDate( "12/17/05 11:55" ) );
		assertEquals( "2005-12-17T11:55:00+00:00", XMLDateParser.getXMLDate( "2005-12-17 11:55", "yyyy-MM-dd HH:mm" ) );
	}

	@Test
	public void givesEmptyTextForShortOrUnreadableInput () {
		assertEquals( "", XMLDateParser.getDisplayDate( "2005" ) );
		assertEquals( "", XMLDateParser.getXMLDate( "1/1" ) );
		assertEquals( "", XMLDateParser.getDisplayDate( "yesterday noon" ) );
		assertEquals( "", XMLDateParser.getXMLDate( "yesterday noon" ) );
	}

	@Test
	public void convertsOnSeveralThreadsAtOnce () throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool( 4 );
		List<Future<String>> results = new ArrayList<Future<String>>();
		// 4000 tasks share four threads; the day cycles through 1 to 28, so every generated date
		// is valid and each result can be checked against its index.
		for ( int i = 0; i < 4000; i++ ) {
			int day = i % 28 + 1;
			results.add( threads.submit( () -> XMLDateParser.getDisplayDate( String.format( "2005-12-%02dT11:55:00+00:00", day ) )
					+ " " + XMLDateParser.getXMLDate( String.format( "12/%02d/05 11:55", day ) ) ) );
		}
		threads.shutdown();
		for ( int i = 0; i < results.size(); i++ ) {
			int day = i % 28 + 1;
			// Futures are read in submission order, so result i belongs to day i % 28 + 1, and any
			// mix-up between threads would show here.
			assertEquals( String.format( "12/%02d/05 11:55 2005-12-%02dT11:55:00+00:00", day, day ), results.get( i ).get() );
		}
	}

}
