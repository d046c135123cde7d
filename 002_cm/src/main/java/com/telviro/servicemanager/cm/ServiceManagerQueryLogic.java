package com.telviro.servicemanager.cm;

/**
 * The different types of query logic that you can use for SM Queries
 * 
 */
public enum ServiceManagerQueryLogic {
	ANY, ALL;

	/**
	 * Keeps the first character and lowercases the rest, with underscores turned into spaces that
	 * capitalise the next letter, e.g. ALL becomes "All".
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
