/*
 * Pins the query text that ServiceManagerQuery builds and the names it shows for operators and
 * logic. Clauses from constructFromMap come first, in the map's order, then the fields added one
 * by one. By default the clauses are joined with " & ", and setLogic(ANY) switches the joiner to "
 * | ".
 */
package com.telviro.servicemanager;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ServiceManagerQueryTest {

	@Test
	public void joinsClausesByLogic () {
		ServiceManagerQuery query = new ServiceManagerQuery();
		// A query with no clauses gives empty text, not null.
		assertEquals( "", query.getQuery() );

		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put( "Status", "Open" );
		map.put( "Category", "network" );
		// Each map entry becomes an equals clause; the LinkedHashMap keeps Status ahead of
		// Category.
		query.constructFromMap( map );
		query.addQueryField( new ServiceManagerQueryField( "Title", ServiceManagerQueryOperator.LIKE, "disk" ) );
		query.addQueryField( new ServiceManagerQueryField( "Subcategory", ServiceManagerQueryOperator.BEGINS_WITH, "rout" ) );
		query.addQueryField( new ServiceManagerQueryField( "Assignee", ServiceManagerQueryOperator.NOT_EQUALS, "bob" ) );
		assertEquals( "Status = \"Open\" & Category = \"network\" & Title like \"disk\" & Subcategory # \"rout\" & Assignee <> \"bob\"", query.getQuery() );

		query.setLogic( ServiceManagerQueryLogic.ANY );
		assertEquals( "Status = \"Open\" | Category = \"network\" | Title like \"disk\" | Subcategory # \"rout\" | Assignee <> \"bob\"", query.getQuery() );
	}

	@Test
	public void namesOperatorsAndLogicForAPicker () {
		StringBuilder names = new StringBuilder();
		for ( ServiceManagerQueryOperator operator : ServiceManagerQueryOperator.values() ) {
			names.append( operator.getShortName() ).append( '/' ).append( operator.getFormattedName() ).append( ';' );
		}
		// values() follows declaration order, so this string also fixes the enum order as LIKE,
		// EQUALS, NOT_EQUALS, BEGINS_WITH.
		assertEquals( "like/Like;eq/Equals;not/Not Equals;begins/Begins With;", names.toString() );
		assertEquals( "Any", ServiceManagerQueryLogic.ANY.getFormattedName() );
		assertEquals( "All", ServiceManagerQueryLogic.ALL.getFormattedName() );
	}

}
