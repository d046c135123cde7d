/*
 * Comparison operators for query clauses, each mapped by a switch to an operator symbol, a short
 * name, and a display name.
 */
package com.telviro.servicemanager;

public enum ServiceManagerQueryOperator {

	LIKE,
	EQUALS,
	NOT_EQUALS,
	BEGINS_WITH;
	
	public String getOperator () {
		switch ( this ) {
		case EQUALS:
			return "=";
		case NOT_EQUALS:
			return "<>";
		case BEGINS_WITH:
			return "#";
		case LIKE:
			return "like";
		// Not reached by the four current constants, since each has its own case; yields an empty
		// string.
		default:
			return "";
		}
	}
	
	public String getShortName () {
		switch ( this ) {
		case EQUALS:
			return "eq";
		case NOT_EQUALS:
			return "not";
		case BEGINS_WITH:
			return "begins";
		case LIKE:
			return "like";
		default:
			return "";
		}
	}

	/**
	 * Get formatted name of receiver constant
	 * e.g. BEGINS_WITH.getFormattedName() returns "Begins With"
	 * @return formattedName
	 */
	public String getFormattedName () {
		StringBuffer buf = new StringBuffer( toString() );
		boolean upperNext = false;
		// Starting at index 1 keeps the first letter; each underscore becomes a space and
		// capitalizes the letter after it, so NOT_EQUALS gives "Not Equals".
		for ( int i = 1; i < buf.length(); i++ ) {
			char ch = buf.charAt(i);
			if ( ch == '_' ) {
				buf.setCharAt(i, ' ');
				upperNext = true;
			} else if ( upperNext ) {
				buf.setCharAt( i, Character.toUpperCase( ch ) );
				upperNext = false;
			} else {
				buf.setCharAt( i, Character.toLowerCase( ch ) );
			}
		}
		return buf.toString();
	}

}
