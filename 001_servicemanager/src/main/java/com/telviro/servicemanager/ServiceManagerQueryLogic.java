/*
 * Chooses how query clauses are joined: ServiceManagerQuery puts " & " between clauses for ALL and
 * " | " for ANY, while getFormattedName gives display text.
 */
package com.telviro.servicemanager;

public enum ServiceManagerQueryLogic {

	ANY,
	ALL;

	/**
	 * Get formatted name of receiver constant
	 * e.g. ALL.getFormattedName() returns "All"
	 * @return formattedName
	 */
	public String getFormattedName () {
		StringBuffer buf = new StringBuffer( toString() );
		boolean upperNext = false;
		// Index 0 keeps its case and later letters are lowercased, so ANY becomes "Any".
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
