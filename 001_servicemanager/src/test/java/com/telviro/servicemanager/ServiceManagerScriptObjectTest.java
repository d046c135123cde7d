/*
 * Drives the incident client over real HTTP against a ServiceManagerStub, a new one started on a
 * free port before each test and stopped after it. Tests create their own incidents and read them
 * back with find, which queries by IncidentID and requires exactly one match. They cover the
 * credential check and the message each kind of failure gives. They also cover the plain-argument,
 * field-map and XML-instance forms of create, update, resolve and close. The remaining tests cover
 * queries given as objects or text, UTF-8 round trips, and the lookup lists with their caching.
 */
package com.telviro.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import java.util.SortedSet;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.telviro.servicemanager.stub.ServiceManagerStub;

/**
 * The incident jobs, through the client talking HTTP to the stand-in server.
 */
public class ServiceManagerScriptObjectTest {

	/**
	 * The stub is started with these credentials, so clients built with them pass its login check
	 * and others do not.
	 */
	private static final String USER = "falcon";
	private static final String PASSWORD = "s3cret";

	private ServiceManagerStub stub;
	private ServiceManagerScriptObject client;

	@Before
	public void startStub () throws Exception {
		// Port 0 lets the system pick a free port; getUrl gives the address that clients must use.
		stub = ServiceManagerStub.start( 0, USER, PASSWORD );
		client = new ServiceManagerScriptObject( stub.getUrl(), USER, PASSWORD );
	}

	@After
	public void stopStub () {
		stub.stop();
	}

	private static Element instance ( String field, String value ) {
		// Builds a one-field instance element for the overloads that take XML, putting the child
		// in the same namespace as its parent.
		Element instance = DocumentHelper.createElement( new QName( "instance", new Namespace( "pws", "http://servicecenter.peregrine.com/PWS" ) ) );
		instance.addElement( new QName( field, instance.getNamespace() ) ).setText( value );
		return instance;
	}

	private ServiceManagerIncident find ( String id ) throws ServiceManagerException {
		// A free-text query on the ID; any count other than one fails the test here rather than at
		// a later, less clear assert.
		List<ServiceManagerIncident> found = client.queryIncident( "IncidentID = \"" + id + "\"" );
		assertEquals( 1, found.size() );
		return found.get( 0 );
	}

	@Test
	public void validatesCredentials () throws Exception {
		// The no-argument constructor leaves the client without an address until initializeClient
		// supplies the URL and credentials.
		ServiceManagerScriptObject later = new ServiceManagerScriptObject();
		later.initializeClient( stub.getUrl(), USER, PASSWORD );
		// null means the request went through; when the server answers with a message, as the
		// incident list does with no incidents yet, that text is returned instead of an exception.
		assertNull( later.validateCredentials( "RetrieveCategoryListRequest" ) );
		assertEquals( "No Incident record matches", later.validateCredentials( "RetrieveIncidentListRequest" ) );
	}

	@Test
	public void reportsAccessHostAndServerFaults () throws Exception {
		// Each failure arrives as a ServiceManagerException with a fixed message. A rejected
		// password gives Unauthorized Access, a host that cannot be resolved gives Unknown Host,
		// and a request the server does not know gives the server's own text.
		ServiceManagerScriptObject wrongPassword = new ServiceManagerScriptObject( stub.getUrl(), USER, "wrong" );
		ServiceManagerScriptObject unknownHost = new ServiceManagerScriptObject( "http://sm.example.invalid/sm/ws", USER, PASSWORD );
		assertEquals( "Unauthorized Access", assertThrows( ServiceManagerException.class, () -> wrongPassword.validateCredentials( "RetrieveCategoryListRequest" ) ).getMessage() );
		assertEquals( "Unknown Host", assertThrows( ServiceManagerException.class, () -> unknownHost.validateCredentials( "RetrieveCategoryListRequest" ) ).getMessage() );
		assertEquals( "Unknown request NoSuchRequest", assertThrows( ServiceManagerException.class, () -> client.validateCredentials( "NoSuchRequest" ) ).getMessage() );

		// A server that reads the request and drops the connection unanswered leaves no error stream to read
		try ( ServerSocket dropping = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) ) {
			// The try-with-resources block closes the listening socket, which makes accept throw,
			// and the IOException catch then ends this loop and the thread.
			new Thread( () -> {
				try {
					while ( true ) {
						Socket socket = dropping.accept();
						// The timeout ends the drain after 200 ms of silence, because the client
						// sends no end of stream while it waits for a reply.
						socket.setSoTimeout( 200 );
						try {
							while ( socket.getInputStream().read( new byte[4096] ) != -1 ) {
							}
						} catch ( SocketTimeoutException e ) {
						}
						// Closing without writing any response is what makes the client hit end of
						// file.
						socket.close();
					}
				} catch ( IOException e ) {
				}
			} ).start();
			ServiceManagerScriptObject dropped = new ServiceManagerScriptObject( "http://" + dropping.getInetAddress().getHostAddress() + ":" + dropping.getLocalPort() + "/sm/ws", USER, PASSWORD );
			// The message of the underlying HttpURLConnection I/O exception is passed through
			// unchanged.
			assertEquals( "Unexpected end of file from server", assertThrows( ServiceManagerException.class, () -> dropped.validateCredentials( "RetrieveCategoryListRequest" ) ).getMessage() );
		}
	}

	@Test
	public void createsIncident () throws Exception {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put( "Title", "Printer jam" );
		// A List value is stored as a multi-entry field and comes back from getListValue in the
		// same order.
		fields.put( "Description", Arrays.asList( "Tray 2", "Paper stuck" ) );
		String id = client.createIncident( fields );

		ServiceManagerIncident incident = find( id );
		assertEquals( "Printer jam", incident.getTextValue( "Title" ) );
		// The server sets Status to Open when the incident is created, although the request never
		// sent it.
		assertEquals( "Open", incident.getTextValue( "Status" ) );
		assertEquals( Arrays.asList( "Tray 2", "Paper stuck" ), incident.getListValue( "Description" ) );

		String other = client.createIncident( instance( "Title", "Scanner offline" ) );
		// Each create returns a new ID, so tests can create several incidents in one run.
		assertNotEquals( id, other );
		assertEquals( "Scanner offline", find( other ).getTextValue( "Title" ) );
	}

	@Test
	public void updatesIncident () throws Exception {
		String id = client.createIncident( instance( "Title", "VPN drops" ) );
		// The one-, two- and three-argument forms each append their text to JournalUpdates; the
		// second form also sets Status, and the third sets Status and Assignee.
		client.updateIncident( id, "Seen twice" );
		client.updateIncident( id, "Checking logs", "Work In Progress" );
		client.updateIncident( id, "Handing over", "Pending", "bob" );
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put( "Urgency", "2" );
		// The map and XML forms set any fields they name but add no journal line, so
		// JournalUpdates ends with three entries after five updates.
		client.updateIncident( id, fields );
		client.updateIncident( id, instance( "Title", "VPN drops hourly" ) );

		ServiceManagerIncident incident = find( id );
		assertEquals( Arrays.asList( "Seen twice", "Checking logs", "Handing over" ), incident.getListValue( "JournalUpdates" ) );
		assertEquals( "Pending", incident.getTextValue( "Status" ) );
		assertEquals( "bob", incident.getTextValue( "Assignee" ) );
		assertEquals( "2", incident.getTextValue( "Urgency" ) );
		assertEquals( "VPN drops hourly", incident.getTextValue( "Title" ) );

		// An unknown ID fails with the server's message, which names both the key field and the
		// value.
		assertEquals( "No Incident record with IncidentID IM99999",
				assertThrows( ServiceManagerException.class, () -> client.updateIncident( "IM99999", "lost" ) ).getMessage() );
	}

	@Test
	public void resolvesIncident () throws Exception {
		String id = client.createIncident( instance( "Title", "Disk full" ) );
		// The arguments fill Solution as a list, ResolutionFixType, JournalUpdates and
		// ClosureCode, in that order, and Status becomes Resolved.
		client.resolveIncident( id, "Old logs removed", "permanent", "Cleaned up", "Fixed" );
		ServiceManagerIncident incident = find( id );
		assertEquals( "Resolved", incident.getTextValue( "Status" ) );
		assertEquals( Arrays.asList( "Old logs removed" ), incident.getListValue( "Solution" ) );
		assertEquals( "permanent", incident.getTextValue( "ResolutionFixType" ) );
		assertEquals( "Fixed", incident.getTextValue( "ClosureCode" ) );
		assertEquals( Arrays.asList( "Cleaned up" ), incident.getListValue( "JournalUpdates" ) );

		String other = client.createIncident( instance( "Title", "Disk slow" ) );
		// The XML form still sets Status to Resolved in addition to the fields given.
		client.resolveIncident( other, instance( "ClosureCode", "Workaround" ) );
		assertEquals( "Resolved", find( other ).getTextValue( "Status" ) );
		assertEquals( "Workaround", find( other ).getTextValue( "ClosureCode" ) );
	}

	@Test
	public void closesIncident () throws Exception {
		String id = client.createIncident( instance( "Title", "Monitor flickers" ) );
		// The text goes to Resolution, and ClosureCode is asserted as Fault, so the permanent
		// argument does not become the closure code.
		client.closeIncident( id, "Cable replaced", "permanent" );
		ServiceManagerIncident incident = find( id );
		assertEquals( "Closed", incident.getTextValue( "Status" ) );
		assertEquals( Arrays.asList( "Cable replaced" ), incident.getListValue( "Resolution" ) );
		assertEquals( "Fault", incident.getTextValue( "ClosureCode" ) );

		String second = client.createIncident( instance( "Title", "Monitor dark" ) );
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put( "ClosureCode", "Duplicate" );
		// The map and XML forms also set Status to Closed and let the caller choose ClosureCode.
		client.closeIncident( second, fields );
		assertEquals( "Duplicate", find( second ).getTextValue( "ClosureCode" ) );

		String third = client.createIncident( instance( "Title", "Monitor loose" ) );
		client.closeIncident( third, instance( "ClosureCode", "Withdrawn" ) );
		assertEquals( "Closed", find( third ).getTextValue( "Status" ) );
		assertEquals( "Withdrawn", find( third ).getTextValue( "ClosureCode" ) );
	}

	@Test
	public void findsIncidents () throws Exception {
		String printer = client.createIncident( instance( "Title", "Printer jam" ) );
		client.createIncident( instance( "Title", "VPN drops" ) );

		ServiceManagerQuery query = new ServiceManagerQuery();
		// LIKE matched a part of the title here: jam finds the printer incident but not the VPN
		// one.
		query.addQueryField( new ServiceManagerQueryField( "Title", ServiceManagerQueryOperator.LIKE, "jam" ) );
		List<ServiceManagerIncident> found = client.queryIncident( query );
		assertEquals( 1, found.size() );
		assertEquals( printer, found.get( 0 ).getTextValue( "IncidentID" ) );

		// Raw query text joined by | returns incidents matching either clause, and # matched the
		// start of a title.
		assertEquals( 2, client.queryIncident( "Title = \"Printer jam\" | Title # \"VPN\"" ).size() );
		// No match gives an empty list, not an exception.
		assertTrue( client.queryIncident( "Title = \"Nothing\"" ).isEmpty() );

		// Sent and read back in UTF-8 whatever the default charset; " & " in a quoted value is no separator.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		// The same value goes into a text field and a list field, so both read paths are checked.
		fields.put( "Title", "Büro 3 & Lager" );
		fields.put( "Description", Arrays.asList( "Büro 3 & Lager" ) );
		String office = client.createIncident( fields );
		found = client.queryIncident( "Title = \"Büro 3 & Lager\"" );
		assertEquals( 1, found.size() );
		ServiceManagerIncident incident = found.get( 0 );
		assertEquals( office, incident.getTextValue( "IncidentID" ) );
		assertEquals( "Büro 3 & Lager", incident.getTextValue( "Title" ) );
		assertEquals( Arrays.asList( "Büro 3 & Lager" ), incident.getListValue( "Description" ) );
	}

	@Test
	public void sendsEditsOfFetchedIncident () throws Exception {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put( "Title", "Laptop slow" );
		fields.put( "Description", Arrays.asList( "Since Monday" ) );
		String id = client.createIncident( fields );

		ServiceManagerIncident incident = find( id );
		Map<String, String> statuses = new LinkedHashMap<String, String>();
		statuses.put( "Open", "New" );
		statuses.put( "Work In Progress", "Working" );
		incident.addList( "Status", statuses );
		// addUpdate gets the shown value Working, and constructUpdateInstance sends the stored
		// Work In Progress, which is what the server then holds.
		incident.addUpdate( "Status", "Working" );
		incident.addUpdate( "Title", "Laptop very slow" );
		// A single string given for the list field Description replaces its whole list with one
		// entry.
		incident.addUpdate( "Description", "Since Monday, worse today" );
		client.updateIncident( id, incident.constructUpdateInstance() );

		ServiceManagerIncident updated = find( id );
		assertEquals( "Work In Progress", updated.getTextValue( "Status" ) );
		assertEquals( "Laptop very slow", updated.getTextValue( "Title" ) );
		assertEquals( Arrays.asList( "Since Monday, worse today" ), updated.getListValue( "Description" ) );
	}

	@Test
	public void readsLookupLists () throws Exception {
		// Each list comes back sorted without regard to case (application, Hardware, network), and
		// the assertions fix that order.
		assertEquals( Arrays.asList( "application", "Hardware", "network" ), new ArrayList<String>( client.queryCategoryList() ) );
		assertEquals( Arrays.asList( "laptop", "router", "switch" ), new ArrayList<String>( client.querySubcategoryList() ) );
		assertEquals( Arrays.asList( "outage", "Performance" ), new ArrayList<String>( client.queryProblemTypeList() ) );
		assertEquals( Arrays.asList( "Email", "vpn" ), new ArrayList<String>( client.queryProductTypeList() ) );
		// The arguments are the request name, the query text and the field whose values are
		// collected; the query keeps only names starting with n.
		assertEquals( Arrays.asList( "network" ), new ArrayList<String>( client.getSortedList( "RetrieveCategoryListRequest", "name # \"n\"", "name" ) ) );

		Map<String, String> laptop = new LinkedHashMap<String, String>();
		laptop.put( "subcategory", "laptop" );
		laptop.put( "category", "Hardware" );
		laptop.put( "active", "true" );
		// getValueMap gives each matching record as a map from field name to value.
		assertEquals( Arrays.asList( laptop ), new ArrayList<Map<String, String>>( client.getValueMap( "RetrieveSubcategoryListRequest", "subcategory = \"laptop\"" ) ) );

		// Groups subcategory values under their category value; only records matching the query
		// text active are included.
		Map<String, Collection<String>> grouped = client.getGroupedList( "RetrieveSubcategoryListRequest", "active", "subcategory", "category" );
		assertEquals( 2, grouped.size() );
		assertEquals( Arrays.asList( "router", "switch" ), new ArrayList<String>( grouped.get( "network" ) ) );
		assertEquals( Arrays.asList( "laptop" ), new ArrayList<String>( grouped.get( "Hardware" ) ) );
	}

	@Test
	public void keepsLookupListOnlyAfterFirstAnswer () {
		ServiceManagerScriptObject later = new ServiceManagerScriptObject( stub.getUrl(), USER, "wrong" );
		// A failed first fetch returns an empty set and caches nothing, so a later call with good
		// credentials still asks the server.
		assertTrue( later.queryCategoryList().isEmpty() );
		later.initializeClient( stub.getUrl(), USER, PASSWORD );
		SortedSet<String> categories = later.queryCategoryList();
		assertEquals( 3, categories.size() );

		stub.stop();
		// Once a list has been fetched, the same set object is returned with no request, even
		// after the server has stopped; a list never fetched still comes back empty.
		assertSame( categories, later.queryCategoryList() );
		assertTrue( later.querySubcategoryList().isEmpty() );
	}

}
