/*
 * Checks ServiceManagerIncident without any network, starting from a parsed instance element. The
 * fixture has an escaped ampersand in Title and empty Category and Subcategory. It also has a
 * Notes element wrapping two Notes children, and that nesting is what makes Notes a list field.
 * The tests pin reading, value mapping, pending updates and dependent lists. Missing fields read
 * as empty text, plain fields give null lists, and only changed, known fields reach the update
 * map.
 */
package com.telviro.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The rules a fetched incident follows for its values, lists and pending updates.
 */
public class ServiceManagerIncidentTest {

	/**
	 * Each test builds a new incident because addList, addUpdate and addFields change its state;
	 * the &amp; and &lt; entities let the tests compare unescaped and escaped reads.
	 */
	private static ServiceManagerIncident incident () throws Exception {
		return new ServiceManagerIncident( DocumentHelper.parseText( "<instance><Title>Fan &amp; PSU</Title><Status>Open</Status>"
				+ "<Category></Category><Subcategory></Subcategory><Notes><Notes>x &lt; y</Notes><Notes>z</Notes></Notes></instance>" ).getRootElement() );
	}

	@Test
	public void readsTextAndListValuesEscapedOrNot () throws Exception {
		ServiceManagerIncident incident = incident();
		assertEquals( "Fan & PSU", incident.getTextValue( "Title" ) );
		// Passing true returns the text escaped again, so the ampersand comes back as &amp;.
		assertEquals( "Fan &amp; PSU", incident.getTextValue( "Title", true ) );
		// A field that is absent from the instance reads as the empty string, not null.
		assertEquals( "", incident.getTextValue( "Missing" ) );
		assertTrue( incident.isListField( "Notes" ) );
		assertFalse( incident.isListField( "Title" ) );
		assertEquals( Arrays.asList( "x < y", "z" ), incident.getListValue( "Notes" ) );
		assertEquals( Arrays.asList( "x &lt; y", "z" ), incident.getListValue( "Notes", true ) );
		// getListValue gives null for a field that is not a list, so callers must check for it.
		assertNull( incident.getListValue( "Title" ) );
	}

	@Test
	public void mapsStoredValuesToDisplayedOnes () throws Exception {
		ServiceManagerIncident incident = incident();
		Map<String, String> statuses = new LinkedHashMap<String, String>();
		statuses.put( "Open", "New" );
		statuses.put( "Closed", "Done" );
		// In a map list the keys are stored values and the map values are shown values, so the
		// stored Open reads as New.
		incident.addList( "Status", statuses );
		assertEquals( "New", incident.getTextValue( "Status" ) );
		assertEquals( Arrays.asList( "New", "Done" ), new ArrayList<String>( incident.getPossibleValues( "Status" ) ) );
		assertNull( incident.getPossibleValues( "Title" ) );

		// addUpdate takes the shown value and records the stored one: Done maps back to Closed.
		incident.addUpdate( "Status", "Done" );
		assertEquals( "Closed", incident.getUpdateMap().get( "Status" ) );
		// Replacing the map with a plain list drops the display mapping for Status, and the test
		// pins that its text then reads as empty.
		incident.addList( "Status", Arrays.asList( "Open", "Pending" ) );
		assertEquals( "", incident.getTextValue( "Status" ) );
		assertEquals( Arrays.asList( "Open", "Pending" ), new ArrayList<String>( incident.getList( "Status" ) ) );
	}

	@Test
	public void buildsUpdateFromChangedKnownFields () throws Exception {
		ServiceManagerIncident incident = incident();
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put( "Title", "ignored" );
		extra.put( "Urgency", "3" );
		// addFields only adds fields the instance lacks, so Title keeps its parsed value while the
		// new Urgency becomes readable.
		incident.addFields( extra );
		assertEquals( "Fan & PSU", incident.getTextValue( "Title" ) );
		assertEquals( "3", incident.getTextValue( "Urgency" ) );

		// Title is set to its current value and Unknown is not in the instance, so neither reaches
		// the update map; Status and Notes do, in the order they were added.
		incident.addUpdate( "Title", "Fan & PSU" );
		incident.addUpdate( "Status", "Closed" );
		incident.addUpdate( "Notes", "one more" );
		incident.addUpdate( "Unknown", "dropped" );
		Map<String, Object> update = incident.constructUpdateInstance();
		assertEquals( Arrays.asList( "Status", "Notes" ), new ArrayList<String>( update.keySet() ) );
		assertEquals( "Closed", update.get( "Status" ) );
		// An update to a list field is sent as a one-element list that replaces the old entries.
		assertEquals( Arrays.asList( "one more" ), update.get( "Notes" ) );

		// An empty update for a list field leaves it out of the next update map.
		incident.addUpdate( "Notes", "" );
		assertFalse( incident.constructUpdateInstance().containsKey( "Notes" ) );
	}

	@Test
	public void switchesDynamicListWithItsDependency () throws Exception {
		ServiceManagerIncident incident = incident();
		Map<String, Collection<String>> subcategories = new HashMap<String, Collection<String>>();
		subcategories.put( "network", Arrays.asList( "router", "switch" ) );
		subcategories.put( "Hardware", Arrays.asList( "laptop" ) );
		// Maps each Category value to the Subcategory choices that go with it.
		incident.addDynamicList( "Subcategory", subcategories );
		incident.addList( "Category", Arrays.asList( "network", "Hardware", "software" ) );

		// This first call comes before any Category update and yields the network entry's list.
		incident.updateDynamicList( "Subcategory", "Category" );
		assertEquals( Arrays.asList( "router", "switch" ), new ArrayList<String>( incident.getList( "Subcategory" ) ) );
		incident.addUpdate( "Category", "Hardware" );
		incident.updateDynamicList( "Subcategory", "Category" );
		assertEquals( Arrays.asList( "laptop" ), new ArrayList<String>( incident.getList( "Subcategory" ) ) );
		// software has no entry in the map, so the previous Subcategory list stays in place and is
		// not cleared.
		incident.addUpdate( "Category", "software" );
		incident.updateDynamicList( "Subcategory", "Category" );
		assertEquals( Arrays.asList( "laptop" ), new ArrayList<String>( incident.getList( "Subcategory" ) ) );

		// A target field that has no dynamic list still has no list after the call.
		incident.updateDynamicList( "Title", "Category" );
		assertNull( incident.getList( "Title" ) );
	}

}
