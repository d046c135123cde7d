/*
 * Runs the inherited change-job tests against this module's ServiceManagerScriptObject by
 * overriding the hooks the parent calls: the key field name, the default activity type, and how
 * the activities of a change are fetched. It replaces the wrong-password test with one that
 * expects the message "Unauthorized Access", and it adds a test that each note keeps the type
 * passed to its call.
 */
package com.telviro.servicemanager.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The change jobs of 002_cm's ChangeJobsTest, run through this module's ServiceManagerScriptObject,
 * which stands first on the classpath: it keys changes by ChangeID and types notes by argument.
 */
public class LaterChangeJobsTest extends ChangeJobsTest {

	@Override
	protected String keyName() {
		return "ChangeID";
	}

	@Override
	protected String defaultType() throws Exception {
		// The default type is a private field read by reflection, so the parent's expectations
		// follow whatever value the script object holds; renaming that field fails at run time,
		// not at compile time.
		Field type = ServiceManagerScriptObject.class.getDeclaredField("SM_DEFAULT_ACTIVITY_TYPE");
		type.setAccessible(true);
		return (String) type.get(client);
	}

	@Override
	protected List<ServiceManagerChange> activities(String id) throws ServiceManagerException {
		// Activities are fetched as change records with this retrieve request, matched on
		// ChangeNumber against the given change ID.
		return client.getChangeRecords(id, "RetrieveChangeActivityListRequest", "ChangeNumber");
	}

	@Override
	@Test
	public void wrongPassword() {
		ServiceManagerScriptObject wrong = new ServiceManagerScriptObject(stub.getUrl(), USER, "wrong");
		assertEquals("Unauthorized Access", assertThrows(ServiceManagerException.class, () -> wrong.queryChange("")).getMessage());
	}

	@Test
	public void notesTakeTheGivenType() throws Exception {
		client.approveChange("C1001", "Board", "Approved at the board");
		client.retractChange("C1001", "Rollback", "Retracted after review");
		client.denyChange("C1002", "Board", "Denied at the board");
		client.annotateChange("C1002", "Call", "Caller agreed");

		List<String> notes = new ArrayList<String>();
		for (String id : Arrays.asList("C1001", "C1002"))
			for (ServiceManagerChange note : activities(id))
				notes.add(note.getTextValue("Type") + ": " + note.getListValue("Description").get(0) + " by " + note.getTextValue("Operator"));
		// Notes are expected per change in the order the calls were made, each with the given type
		// and the test user as operator.
		assertEquals(Arrays.asList("Board: Approved at the board by falcon", "Rollback: Retracted after review by falcon",
				"Board: Denied at the board by falcon", "Call: Caller agreed by falcon"), notes);
		// Retracting and denying also set the approval status in the change header, read here
		// through its flattened key.
		assertEquals("retracted", change("C1001").getTextValue("header,ApprovalStatus"));
		assertEquals("denied", change("C1002").getTextValue("header,ApprovalStatus"));
	}
}
