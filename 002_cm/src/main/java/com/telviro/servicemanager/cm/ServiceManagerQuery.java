package com.telviro.servicemanager.cm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Joins each field's clause into one query string. The separator depends on logic: " & " for ALL,
 * " | " for ANY.
 */
public class ServiceManagerQuery {

	private List<ServiceManagerQueryField> queryFields;

	private ServiceManagerQueryLogic logic = ServiceManagerQueryLogic.ALL;

	/**
	 * Constructs a Query
	 * 
	 * @param fieldMap
	 *            Map of fields to search on.
	 */
	public void constructFromMap(Map<String, String> fieldMap) {
		// Every entry becomes an EQUALS clause, added in the map's iteration order.
		for (String key : fieldMap.keySet()) {
			ServiceManagerQueryField queryField = new ServiceManagerQueryField(key, ServiceManagerQueryOperator.EQUALS, fieldMap.get(key));
			this.addQueryField(queryField);
		}
	}

	/**
	 * Adds a field to be searched on
	 * 
	 * @param queryField
	 *            Field to add
	 */
	public void addQueryField(ServiceManagerQueryField queryField) {
		getQueryFields().add(queryField);
	}

	/**
	 * Gets the defined query fields
	 * 
	 * @return List of query fields
	 */
	public List<ServiceManagerQueryField> getQueryFields() {
		if (queryFields == null) {
			queryFields = new ArrayList<ServiceManagerQueryField>();
		}
		return queryFields;
	}

	/**
	 * Set the query fields
	 * 
	 * @param fields
	 *            Fields to query on
	 */
	public void setQueryFields(List<ServiceManagerQueryField> fields) {
		// The list is stored as given, so later addQueryField calls add to the caller's list.
		// Passing null means a fresh list on next access.
		queryFields = fields;
	}

	/**
	 * Builds the query string
	 * 
	 * @return The query string
	 */
	public String getQuery() {
		// With no fields this returns an empty string. Separators go only between clauses, e.g.
		// fields a and b under ALL give "a & b".
		String query = "";
		for (ServiceManagerQueryField queryField : getQueryFields()) {
			if (!query.equals("")) {
				if (getLogic() == ServiceManagerQueryLogic.ALL)
					query += " & ";
				if (getLogic() == ServiceManagerQueryLogic.ANY)
					query += " | ";
			}

			query += queryField.getQuery();
		}
		return query;
	}

	/**
	 * @return the logic
	 */
	public ServiceManagerQueryLogic getLogic() {
		return logic;
	}

	/**
	 * @param logic
	 *            the logic to set
	 */
	public void setLogic(ServiceManagerQueryLogic logic) {
		this.logic = logic;
	}

}
