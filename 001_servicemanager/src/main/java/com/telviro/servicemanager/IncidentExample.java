/*
 * Walks one incident through its whole life against a live web service. It creates the incident
 * from a field map, adds a journal line, reads it back by ID and prints every field, resolves it,
 * closes it, and prints the category list. Every call goes through one client built from the three
 * command-line arguments. Each later step uses the ID that createIncident returned, so the steps
 * must run in this order. Any ServiceManagerException ends the run with exit status 1.
 */
package com.telviro.servicemanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: opens an incident, adds a journal line, finds it again, resolves and closes it, and
 * prints the category list. Arguments: web service URL, user, password.
 */
public class IncidentExample {

	public static void main ( String[] args ) {
		// args must hold at least three entries; with fewer, an ArrayIndexOutOfBoundsException is
		// thrown before any request is sent.
		ServiceManagerScriptObject client = new ServiceManagerScriptObject( args[0], args[1], args[2] );
		try {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			fields.put( "Title", "Mail server unreachable" );
			fields.put( "Category", "network" );
			// Description is given as a List of strings, and the tests show it read back as the
			// same list through getListValue.
			List<String> description = new ArrayList<String>();
			description.add( "Users cannot reach the mail server." );
			description.add( "It started at 09:00." );
			fields.put( "Description", description );
			String id = client.createIncident( fields );
			System.out.println( "Opened incident " + id );

			client.updateIncident( id, "Router restarted", "Work In Progress", "alice" );

			// An exact match on the returned ID; the printout shows each field the server holds,
			// not only those sent here.
			ServiceManagerQuery query = new ServiceManagerQuery();
			query.addQueryField( new ServiceManagerQueryField( "IncidentID", ServiceManagerQueryOperator.EQUALS, id ) );
			for ( ServiceManagerIncident incident : client.queryIncident( query ) ) {
				for ( Map.Entry<String, Object> field : incident.getOriginalMap().entrySet() ) {
					System.out.println( "  " + field.getKey() + ": " + field.getValue() );
				}
			}

			client.resolveIncident( id, "Router firmware updated", "permanent", "Fixed by the network team", "Fixed" );
			System.out.println( "Resolved incident " + id );
			client.closeIncident( id, "Confirmed by the users", "permanent" );
			System.out.println( "Closed incident " + id );

			System.out.println( "Categories: " + client.queryCategoryList() );
		} catch ( ServiceManagerException e ) {
			System.out.println( "Error: " + e.getMessage() );
			System.exit( 1 );
		}
	}

}
