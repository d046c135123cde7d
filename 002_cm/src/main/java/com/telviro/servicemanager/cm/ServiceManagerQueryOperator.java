/*
 * Lists the query comparison operators, giving each a symbol for query text, a short name and a
 * readable label.
 */
package com.telviro.servicemanager.cm;

/**
 * The different types of operators that you can use for SM Queries
 * 
 */
public enum ServiceManagerQueryOperator {
	LIKE, EQUALS, NOT_EQUALS, BEGINS_WITH;

	public String getOperator() {
		switch (this) {
		case EQUALS:
			return "=";
		case NOT_EQUALS:
			return "<>";
		case BEGINS_WITH:
			return "#";
		case LIKE:
			return "like";
		}

		// Reached only if a constant has no case; each of the four current constants returns
		// earlier.
		return "";
	}

	public String getShortName() {
		switch (this) {
		case EQUALS:
			return "eq";
		case NOT_EQUALS:
			return "not";
		case BEGINS_WITH:
			return "begins";
		case LIKE:
			return "like";
		}

		return "";
	}

	/**
	 * Starts at index 1 so the first letter stays uppercase; underscores become spaces and start a
	 * capitalized word, and other letters go lowercase, so NOT_EQUALS becomes Not Equals.
	 */
	public String getFormattedName() {
		StringBuffer buffer = new StringBuffer(this.toString());
		boolean capitalizeNext = false;
		for (int i = 1; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == '_') {
				buffer.setCharAt(i, ' ');
				capitalizeNext = true;
			} else if (capitalizeNext) {
				buffer.setCharAt(i, Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				buffer.setCharAt(i, Character.toLowerCase(c));
			}
		}
		return buffer.toString();
	}

}
