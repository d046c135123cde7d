/*
 * Builds a ServiceManagerChange from a small dom4j instance element and checks the flattened field
 * keys, reading fields as text or as lists with and without XML escaping, list mappings, added
 * fields, and which pending updates constructUpdateInstance keeps. The fixture holds a Structure
 * with three text fields, a structure that wraps an Array of two Description entries, and two
 * top-level fields, one of them empty. Each test builds its own copy, so changes made by one test
 * never reach another.
 */
package com.telviro.servicemanager.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * The rules a fetched change follows for its structures, lists and pending updates.
 */
public class ServiceManagerChangeTest {

	/**
	 * The parser turns &amp; and &lt; into & and <, so the escaped reads expected below show the
	 * change escaping the text again.
	 */
	private static ServiceManagerChange change() throws Exception {
		return new ServiceManagerChange(DocumentHelper.parseText("<instance>"
				+ "<header type=\"Structure\"><ChangeID>C1</ChangeID><Status>Open</Status><Category></Category></header>"
				+ "<description.structure type=\"Structure\"><Description type=\"Array\"><Description>a &amp; b</Description>"
				+ "<Description>c</Description></Description></description.structure>"
				+ "<Subcategory></Subcategory><Title>x &lt; y</Title></instance>").getRootElement());
	}

	@Test
	public void flattensStructuresAndReadsValues() throws Exception {
		ServiceManagerChange change = change();
		// A key joins a structure's name and its field name with a comma and keeps document order;
		// the Array wrapper gives one key, not one per entry, and top-level fields keep their bare
		// names.
		assertEquals(Arrays.asList("header,ChangeID", "header,Status", "header,Category", "description.structure,Description", "Subcategory", "Title"),
				new ArrayList<String>(change.getOriginalMap().keySet()));
		assertTrue(change.isListField("description.structure,Description"));
		assertFalse(change.isListField("header,Status"));
		assertEquals(Arrays.asList("a & b", "c"), change.getListValue("description.structure,Description"));
		assertEquals(Arrays.asList("a &amp; b", "c"), change.getListValue("description.structure,Description", true));
		assertEquals("x < y", change.getTextValue("Title"));
		assertEquals("x &lt; y", change.getTextValue("Title", true));
		// Asking for a text field as a list gives null, not a list with one entry.
		assertNull(change.getListValue("Title"));
	}

	@Test
	public void mapsListsAndBuildsUpdate() throws Exception {
		ServiceManagerChange change = change();
		Map<String, String> statuses = new LinkedHashMap<String, String>();
		statuses.put("Open", "New");
		statuses.put("Closed", "Done");
		// With a map list, the stored key is shown as its mapped value, so "Open" reads as "New",
		// and the possible values are the map's values in insertion order.
		change.addList("header,Status", statuses);
		assertEquals("New", change.getTextValue("header,Status"));
		assertEquals(Arrays.asList("New", "Done"), new ArrayList<String>(change.getPossibleValues("header,Status")));
		change.addList("Title", Arrays.asList("a", "b"));
		// Title holds "x < y", which is not among the entries of the plain list attached to it,
		// and the test expects the text to read as null.
		assertNull(change.getTextValue("Title"));

		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("Title", "ignored");
		extra.put("Risk", "low");
		change.addFields(extra);
		assertEquals("low", change.getTextValue("Risk"));

		change.addUpdate("header,ChangeID", "C1");
		change.addUpdate("header,Status", "Done");
		change.addUpdate("description.structure,Description", "rewritten");
		change.addUpdate("Unknown", "dropped");
		// The test expects unchanged values (ChangeID is still C1) and fields the change lacks
		// (Unknown) to be left out, and the remaining keys to keep the order of the addUpdate
		// calls.
		Map<String, Object> update = change.constructUpdateInstance();
		assertEquals(Arrays.asList("header,Status", "description.structure,Description"), new ArrayList<String>(update.keySet()));
		// An update to a mapped field goes back through the map: the shown value "Done" becomes
		// the stored key "Closed".
		assertEquals("Closed", update.get("header,Status"));
		// An update to a list field is sent as a list with one entry.
		assertEquals(Arrays.asList("rewritten"), update.get("description.structure,Description"));

		// An empty update to a list field removes that field from the next update instance.
		change.addUpdate("description.structure,Description", "");
		assertFalse(change.constructUpdateInstance().containsKey("description.structure,Description"));
	}

	@Test
	public void switchesDynamicListWithItsDependency() throws Exception {
		ServiceManagerChange change = change();
		Map<String, Collection<String>> subcategories = new HashMap<String, Collection<String>>();
		subcategories.put("network", Arrays.asList("router", "switch"));
		subcategories.put("Hardware", Arrays.asList("laptop"));
		// Each value of the dependency maps to the entries it allows.
		change.addDynamicList("Subcategory", subcategories);
		change.addList("header,Category", Arrays.asList("network", "Hardware", "software"));

		// With no update pending, the dependency's stored value "network" selects router and
		// switch.
		change.updateDynamicList("Subcategory", "header,Category");
		assertEquals(Arrays.asList("router", "switch"), new ArrayList<String>(change.getList("Subcategory")));
		change.addUpdate("header,Category", "Hardware");
		change.updateDynamicList("Subcategory", "header,Category");
		assertEquals(Arrays.asList("laptop"), new ArrayList<String>(change.getList("Subcategory")));
		change.addUpdate("header,Category", "software");
		// "software" has no entry in the map, and the test expects the list to stay at "laptop"
		// rather than become empty.
		change.updateDynamicList("Subcategory", "header,Category");
		assertEquals(Arrays.asList("laptop"), new ArrayList<String>(change.getList("Subcategory")));
	}
}
