package com.telviro.servicemanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a query string from its fields, joined by the chosen logic.
 */
public class ServiceManagerQuery {

	private List<ServiceManagerQueryField> queryFields;
	private ServiceManagerQueryLogic logic;

	/**
	 * Create a new ServiceManagerQuery object using ServiceManagerQueryLogic.ALL
	 */
	public ServiceManagerQuery () {
		setLogic( ServiceManagerQueryLogic.ALL );
	}

	/**
	 * Add the fields in the given map to the query using the name as the
	 * field name, the value as the field value and
	 * ServiceManagerQueryOperator.EQUALS as the operator
	 * @param map
	 */
	public void constructFromMap ( Map<String, String> map ) {
		// Fields are added in the map's iteration order. A HashMap gives no fixed order.
		for ( String key : map.keySet() ) {
			ServiceManagerQueryField queryField = new ServiceManagerQueryField( key, ServiceManagerQueryOperator.EQUALS, map.get(key) );
			addQueryField( queryField );
		}
	}

	/**
	 * Add a ServiceManagerQueryField to the query
	 * @param queryField
	 */
	public void addQueryField ( ServiceManagerQueryField queryField ) {
		getQueryFields().add(queryField);
	}

	public List<ServiceManagerQueryField> getQueryFields () {
		if ( queryFields == null ) {
			queryFields = new ArrayList<ServiceManagerQueryField>();
		}
		return queryFields;
	}

	/**
	 * Stores the list as given. A null list is replaced by an empty one on the next get.
	 */
	public void setQueryFields ( List<ServiceManagerQueryField> fields ) {
		queryFields = fields;
	}

	/**
	 * Get the query string based on this object's query fields
	 * @return query string
	 */
	public String getQuery () {
		String query = "";
		for ( ServiceManagerQueryField queryField : getQueryFields() ) {
			// Separators go only between fields. For example, ALL with fields a and b gives "a &
			// b", and no fields give "".
			if ( !query.equals("") ) {
				if ( getLogic() == ServiceManagerQueryLogic.ALL ) {
					query += " & ";
				}
				if ( getLogic() == ServiceManagerQueryLogic.ANY ) {
					query += " | ";
				}
			}
			query += queryField.getQuery();
		}
		return query;
	}

	/**
	 * @return the logic
	 */
	public ServiceManagerQueryLogic getLogic () {
		return logic;
	}

	/**
	 * @param logic the logic to set
	 */
	public void setLogic ( ServiceManagerQueryLogic logic ) {
		this.logic = logic;
	}

}
