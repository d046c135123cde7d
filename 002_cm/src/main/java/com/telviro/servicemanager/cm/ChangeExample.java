package com.telviro.servicemanager.cm;

import java.util.List;

/**
 * Example: finds the open changes, approves the first with a note, updates and closes it, and
 * prints it again. Arguments: web service URL, user, password. It calls only methods that both
 * change clients have, so 003_cm runs it with its own ServiceManagerScriptObject.
 */
public class ChangeExample {

	public static void main(String[] args) {
		ServiceManagerScriptObject client = new ServiceManagerScriptObject(args[0], args[1], args[2]);
		try {
			ServiceManagerQuery query = new ServiceManagerQuery();
			query.addQueryField(new ServiceManagerQueryField("Status", ServiceManagerQueryOperator.EQUALS, "Open"));
			List<ServiceManagerChange> open = client.queryChange(query);
			if (open.isEmpty()) {
				System.out.println("No open change found");
				System.exit(1);
			}
			for (ServiceManagerChange change : open) {
				System.out.println(change.getTextValue("header,ChangeID") + ": " + change.getTextValue("header,Status")
						+ ", assigned to " + change.getTextValue("header,AssignedTo")
						+ ", approval " + change.getTextValue("header,ApprovalStatus"));
			}

			String id = open.get(0).getTextValue("header,ChangeID");
			System.out.println("Approved " + id + ": " + client.approveChange(id, "Approved by the change board"));
			client.updateChange(id, "Work starts", "Implementing", "dave");
			client.closeChange(id, "Done as planned", "successful");
			for (ServiceManagerChange change : client.getChangeRecords(id, "RetrieveChangeListRequest")) {
				System.out.println(id + " now: " + change.getOriginalMap());
			}
		} catch (ServiceManagerException e) {
			System.out.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}
}
