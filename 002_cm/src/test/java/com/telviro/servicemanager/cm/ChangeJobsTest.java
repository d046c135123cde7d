/*
 * Runs the change client over HTTP against a ServiceManagerStub restarted before every test, so
 * each test begins with the same changes C1001 to C1003. Fields are named as section,field paths,
 * such as header,Status, which match the nested sections of a change record. Activity notes are
 * separate records fetched by change ID. The expected key name, default note type and activity
 * lookup come from protected hooks, so a subclass that overrides them changes what every test
 * expects. Each job is tried with plain arguments, a field map and an XML instance, and an unknown
 * ID must fail naming the key.
 */
package com.telviro.servicemanager.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telviro.servicemanager.stub.ServiceManagerStub;

/**
 * The change jobs, through the client talking HTTP to the stand-in server. 003_cm runs these
 * same tests with its own ServiceManagerScriptObject, overriding the hooks where it differs.
 */
public class ChangeJobsTest {

	protected static final String USER = "falcon";
	protected static final String PASSWORD = "s3cret";
	/**
	 * Namespace for the XML instances built below; section and field elements share it.
	 */
	private static final Namespace WS = new Namespace("ws", "http://servicecenter.peregrine.com/PWS");

	protected ServiceManagerStub stub;
	protected ServiceManagerScriptObject client;

	@Before
	public void startStub() throws Exception {
		stub = ServiceManagerStub.start(0, USER, PASSWORD);
		client = new ServiceManagerScriptObject(stub.getUrl(), USER, PASSWORD);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** The key this client finds a change by. */
	protected String keyName() {
		// Used in the not-found and approval messages the tests expect, so overriding it changes
		// those expectations everywhere.
		return "ChangeNumber";
	}

	/** The activity type this client gives a note when none is named. */
	protected String defaultType() throws Exception {
		return "TelviRo";
	}

	protected List<ServiceManagerChange> activities(String id) throws ServiceManagerException {
		// Notes are separate records fetched through the activity list request; the tests rely on
		// them coming back in the order they were added.
		return client.getChangeRecords(id, "RetrieveChangeActivityListRequest");
	}

	@Test
	public void wrongPassword() throws Exception {
		ServiceManagerScriptObject wrong = new ServiceManagerScriptObject(stub.getUrl(), USER, "wrong");
		// With a rejected password queryChange returns an empty list rather than throwing, while
		// approveChange throws with the general message Connection Error.
		assertTrue(wrong.queryChange("").isEmpty());
		assertEquals("Connection Error", assertThrows(ServiceManagerException.class,
				() -> wrong.approveChange("C1001", new LinkedHashMap<String, Object>())).getMessage());
	}

	protected ServiceManagerChange change(String id) throws ServiceManagerException {
		List<ServiceManagerChange> found = client.getChangeRecords(id, "RetrieveChangeListRequest");
		// Exactly one record per ID is expected; a count mismatch fails the test here.
		assertEquals(1, found.size());
		return found.get(0);
	}

	private static List<String> ids(List<ServiceManagerChange> changes) {
		List<String> ids = new ArrayList<String>();
		for (ServiceManagerChange change : changes)
			ids.add(change.getTextValue("header,ChangeID"));
		return ids;
	}

	private static Element instance(String section, String field, String value) {
		Element instance = DocumentHelper.createElement(new QName("instance", WS));
		// With a null section the field sits directly under instance; otherwise it is nested one
		// level down in a section element, matching the section,field names.
		Element parent = section == null ? instance : instance.addElement(new QName(section, WS));
		parent.addElement(new QName(field, WS)).setText(value);
		return instance;
	}

	private static Map<String, Object> fields(String name, Object value) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put(name, value);
		return fields;
	}

	private void assertLastNote(String id, String type, String operator, String description) throws ServiceManagerException {
		List<ServiceManagerChange> notes = activities(id);
		// The last record returned is the newest note.
		ServiceManagerChange note = notes.get(notes.size() - 1);
		assertEquals(type, note.getTextValue("Type"));
		assertEquals(operator, note.getTextValue("Operator"));
		assertEquals(Arrays.asList(description), note.getListValue("Description"));
	}

	/**
	 * The expected message takes its key name from keyName, so it holds for whatever key an
	 * override names.
	 */
	private void assertUnknownChange(ThrowingRunnable call) {
		assertEquals("No Change record with " + keyName() + " C9999",
				assertThrows(ServiceManagerException.class, call::run).getMessage());
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so client calls can be passed as
	 * lambdas.
	 */
	interface ThrowingRunnable {
		void run() throws Throwable;
	}

	@Test
	public void validatesCredentials() throws Exception {
		// This form takes a request name and query text and returns the matching changes
		// themselves, in the order asserted.
		assertEquals(Arrays.asList("C1001", "C1002"), ids(client.validateCredentials("RetrieveChangeListRequest", "Status = \"Open\"")));
		assertTrue(client.validateCredentials("RetrieveChangeListRequest", "Status = \"Lost\"").isEmpty());
	}

	@Test
	public void reportsHostAndServerFaults() throws Exception {
		ServiceManagerScriptObject unknownHost = new ServiceManagerScriptObject("http://sm.example.invalid/sm/ws", USER, PASSWORD);
		assertEquals("Unknown Host", assertThrows(ServiceManagerException.class, () -> unknownHost.queryChange("")).getMessage());
		assertEquals("Unknown request NoSuchRequest",
				assertThrows(ServiceManagerException.class, () -> client.validateCredentials("NoSuchRequest", "")).getMessage());
		// A clause with no recognised operator fails, and the message quotes the clause.
		assertEquals("Unreadable query clause: Status is Open",
				assertThrows(ServiceManagerException.class, () -> client.queryChange("Status is Open")).getMessage());

		// A server that reads the request and drops the connection unanswered leaves no error stream to read
		try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// This thread drains each request and closes the socket without replying; closing the
			// server socket makes accept throw, which ends the loop.
			new Thread(() -> {
				try {
					while (true) {
						Socket socket = dropping.accept();
						socket.setSoTimeout(200);
						try {
							while (socket.getInputStream().read(new byte[4096]) != -1) {
							}
						} catch (SocketTimeoutException e) {
						}
						socket.close();
					}
				} catch (IOException e) {
				}
			}).start();
			ServiceManagerScriptObject dropped = new ServiceManagerScriptObject("http://" + dropping.getInetAddress().getHostAddress() + ":" + dropping.getLocalPort() + "/sm/ws", USER, PASSWORD);
			// The message of the underlying I/O exception is passed through unchanged.
			assertEquals("Unexpected end of file from server", assertThrows(ServiceManagerException.class, () -> dropped.queryChange("")).getMessage());
		}
	}

	@Test
	public void approvesChangeWithNote() throws Exception {
		// The text form returns the server's messages as a list, sets ApprovalStatus, and adds a
		// note under the logged-in user with the default type.
		assertEquals(Arrays.asList("Change record with " + keyName() + " C1001 approved"), client.approveChange("C1001", "Looks safe"));
		assertEquals("approved", change("C1001").getTextValue("header,ApprovalStatus"));
		assertLastNote("C1001", defaultType(), USER, "Looks safe");

		// The map and XML forms change the fields they name and approve the change in the same
		// call.
		client.approveChange("C1002", fields("header,AssignedTo", "erin"));
		assertEquals("erin", change("C1002").getTextValue("header,AssignedTo"));
		assertEquals("approved", change("C1002").getTextValue("header,ApprovalStatus"));
		client.approveChange("C1003", instance("header", "AssignedTo", "frank"));
		assertEquals("frank", change("C1003").getTextValue("header,AssignedTo"));
		assertUnknownChange(() -> client.approveChange("C9999", "Nothing"));
	}

	@Test
	public void deniesChangeWithNote() throws Exception {
		// Denying follows the same pattern as approving, with denied in both the message and the
		// status.
		assertEquals(Arrays.asList("Change record with " + keyName() + " C1001 denied"), client.denyChange("C1001", "Too risky"));
		assertEquals("denied", change("C1001").getTextValue("header,ApprovalStatus"));
		assertLastNote("C1001", defaultType(), USER, "Too risky");

		client.denyChange("C1002", fields("header,AssignedTo", "erin"));
		assertEquals("denied", change("C1002").getTextValue("header,ApprovalStatus"));
		client.denyChange("C1003", instance("header", "AssignedTo", "frank"));
		assertEquals("denied", change("C1003").getTextValue("header,ApprovalStatus"));
		assertUnknownChange(() -> client.denyChange("C9999", "Nothing"));
	}

	@Test
	public void retractsChangeWithNote() throws Exception {
		// Retracting sets ApprovalStatus to retracted and records the text as a note, just as
		// approving and denying do.
		client.retractChange("C1003", "Found a conflict");
		assertEquals("retracted", change("C1003").getTextValue("header,ApprovalStatus"));
		assertLastNote("C1003", defaultType(), USER, "Found a conflict");

		client.retractChange("C1002", fields("header,AssignedTo", "erin"));
		assertEquals("erin", change("C1002").getTextValue("header,AssignedTo"));
		assertEquals("retracted", change("C1002").getTextValue("header,ApprovalStatus"));
		client.retractChange("C1001", instance("header", "AssignedTo", "frank"));
		assertEquals("retracted", change("C1001").getTextValue("header,ApprovalStatus"));
		assertUnknownChange(() -> client.retractChange("C9999", "Nothing"));
	}

	@Test
	public void annotatesChange() throws Exception {
		// The non-ASCII text checks the UTF-8 round trip, and DateStamp must be an XML date-time
		// with a numeric offset.
		client.annotateChange("C1001", "Logs geprüft");
		assertLastNote("C1001", defaultType(), USER, "Logs geprüft");
		assertTrue(activities("C1001").get(0).getTextValue("DateStamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
		// The four-argument form sets the note type, operator and text explicitly.
		client.annotateChange("C1001", "Review", "erin", "Typed note");
		assertLastNote("C1001", "Review", "erin", "Typed note");

		// The map form carries its own ChangeNumber, Type, Operator and a list Description.
		Map<String, Object> fields = fields("ChangeNumber", "C1001");
		fields.put("Type", "Call");
		fields.put("Operator", "frank");
		fields.put("Description", Arrays.asList("Map note"));
		client.annotateChange("C1001", fields);
		assertLastNote("C1001", "Call", "frank", "Map note");
		Element instance = instance(null, "ChangeNumber", "C1001");
		instance.addElement(new QName("Type", WS)).setText("Mail");
		client.annotateChange("C1001", instance);
		// Index 3 is the fourth note on C1001, the one added through the XML form.
		assertEquals("Mail", activities("C1001").get(3).getTextValue("Type"));

		// Unlike assertUnknownChange, this message names ChangeNumber outright, whatever keyName
		// returns.
		assertEquals("No Change record with ChangeNumber C9999",
				assertThrows(ServiceManagerException.class, () -> client.annotateChange("C9999", "Nothing")).getMessage());
	}

	@Test
	public void updatesChange() throws Exception {
		// A note with no status changes no header field, so AssignedTo keeps its starting value.
		client.updateChange("C1001", "Nothing to send");
		assertEquals("alice", change("C1001").getTextValue("header,AssignedTo"));
		// Giving a status without an assignee clears AssignedTo, while an explicit null in the
		// four-argument form keeps it, as shown at 880 to 882.
		client.updateChange("C1001", "Status only", "Implementing");
		assertEquals("Implementing", change("C1001").getTextValue("header,Status"));
		assertEquals("", change("C1001").getTextValue("header,AssignedTo"));
		client.updateChange("C1001", "Both", "Testing", "dave");
		assertEquals("dave", change("C1001").getTextValue("header,AssignedTo"));
		client.updateChange("C1001", "Status, assignee kept", "Review", null);
		assertEquals("Review", change("C1001").getTextValue("header,Status"));
		assertEquals("dave", change("C1001").getTextValue("header,AssignedTo"));

		// Each key names its section before the comma; the dotted section description.structure
		// takes a list value, and all four sections change in one call.
		Map<String, Object> fields = fields("header,Status", "Done");
		fields.put("middle,Risk", "low");
		fields.put("description.structure,Description", Arrays.asList("Rewritten"));
		fields.put("close,ClosureCode", "ok");
		client.updateChange("C1002", fields);
		ServiceManagerChange change = change("C1002");
		assertEquals("Done", change.getTextValue("header,Status"));
		assertEquals("low", change.getTextValue("middle,Risk"));
		assertEquals(Arrays.asList("Rewritten"), change.getListValue("description.structure,Description"));
		assertEquals("ok", change.getTextValue("close,ClosureCode"));
		client.updateChange("C1002", instance("header", "AssignedTo", "gina"));
		assertEquals("gina", change("C1002").getTextValue("header,AssignedTo"));
		assertUnknownChange(() -> client.updateChange("C9999", "Nothing", "Open"));
	}

	@Test
	public void closesChange() throws Exception {
		client.closeChange("C1001", "Done as planned", "successful");
		assertEquals("Closed", change("C1001").getTextValue("header,Status"));
		assertEquals(Arrays.asList("Done as planned"), change("C1001").getListValue("Resolution"));
		// The map and XML forms also set Status to Closed and leave ClosureCode to the caller.
		client.closeChange("C1002", fields("close,ClosureCode", "backed out"));
		assertEquals("Closed", change("C1002").getTextValue("header,Status"));
		assertEquals("backed out", change("C1002").getTextValue("close,ClosureCode"));
		client.closeChange("C1003", instance("close", "ClosureCode", "superseded"));
		assertEquals("superseded", change("C1003").getTextValue("close,ClosureCode"));
		assertUnknownChange(() -> client.closeChange("C9999", "Nothing", "none"));
	}

	@Test
	public void findsChanges() throws Exception {
		ServiceManagerQuery query = new ServiceManagerQuery();
		query.addQueryField(new ServiceManagerQueryField("Status", ServiceManagerQueryOperator.EQUALS, "Open"));
		List<ServiceManagerChange> open = client.queryChange(query);
		assertEquals(Arrays.asList("C1001", "C1002"), ids(open));
		assertEquals("Open", open.get(0).getTextValue("header,Status"));
		assertEquals(Arrays.asList("Replace the core switch", "Saturday window"), open.get(0).getListValue("description.structure,Description"));

		// Description like mail matches without a section prefix, and the results come back in the
		// order asserted.
		assertEquals(Arrays.asList("C1002", "C1003"), ids(client.queryChange("Description like \"mail\" | ChangeNumber = \"C1003\"")));
		assertTrue(client.queryChange("ChangeNumber = \"C9999\"").isEmpty());
		// Sent and read back in UTF-8 whatever the default charset; " & " in a quoted value is no separator.
		client.updateChange("C1003", fields("header,Status", "Prüfung & Test"));
		List<ServiceManagerChange> found = client.queryChange("Status = \"Prüfung & Test\"");
		assertEquals(Arrays.asList("C1003"), ids(found));
		assertEquals("Prüfung & Test", found.get(0).getTextValue("header,Status"));
	}

	@Test
	public void fetchesRelatedRecords() throws Exception {
		assertEquals("bob", change("C1002").getTextValue("header,AssignedTo"));
		// C1002 starts with no notes, and one annotateChange call adds exactly one activity
		// record.
		assertTrue(activities("C1002").isEmpty());
		client.annotateChange("C1002", "First");
		assertEquals(1, activities("C1002").size());
		// An unknown ID gives an empty list here, unlike the job calls, which throw.
		assertTrue(client.getChangeRecords("C9999", "RetrieveChangeListRequest").isEmpty());
	}

	@Test
	public void readsLookupLists() throws Exception {
		// The second argument is query text and the third is the field whose values are collected;
		// the result is sorted without regard to case.
		assertEquals(Arrays.asList("application", "Hardware", "network"),
				new ArrayList<String>(client.getSortedList("RetrieveCategoryListRequest", "active", "name")));

		Map<String, String> outage = new LinkedHashMap<String, String>();
		outage.put("problem.type", "outage");
		outage.put("active", "true");
		// One map per matching record, keyed by field name, including the dotted problem.type.
		assertEquals(Arrays.asList(outage), new ArrayList<Map<String, String>>(client.getValueMap("RetrieveProblemTypeListRequest", "problem.type # \"out\"")));

		Map<String, Collection<String>> grouped = client.getGroupedList("RetrieveSubcategoryListRequest", "active", "subcategory", "category");
		assertEquals(2, grouped.size());
		assertEquals(Arrays.asList("router", "switch"), new ArrayList<String>(grouped.get("network")));
		assertEquals(Arrays.asList("laptop"), new ArrayList<String>(grouped.get("Hardware")));
	}

	@Test
	public void sendsEditsOfFetchedChange() throws Exception {
		ServiceManagerChange change = change("C1001");
		Map<String, String> statuses = new LinkedHashMap<String, String>();
		statuses.put("Open", "New");
		statuses.put("Implementing", "In progress");
		// Display mapping works on section,field names as it does for incidents: In progress is
		// sent as Implementing.
		change.addList("header,Status", statuses);
		change.addUpdate("header,Status", "In progress");
		change.addUpdate("header,AssignedTo", "zoe");
		// A single string replaces the whole Description list with one entry.
		change.addUpdate("description.structure,Description", "Rewritten");
		client.updateChange("C1001", change.constructUpdateInstance());

		ServiceManagerChange updated = change("C1001");
		assertEquals("Implementing", updated.getTextValue("header,Status"));
		assertEquals("zoe", updated.getTextValue("header,AssignedTo"));
		assertEquals(Arrays.asList("Rewritten"), updated.getListValue("description.structure,Description"));
	}
}
