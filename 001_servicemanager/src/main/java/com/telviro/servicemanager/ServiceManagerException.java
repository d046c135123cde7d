/*
 * Checked exception carrying only a message.
 */
package com.telviro.servicemanager;

public class ServiceManagerException extends Exception {

	private static final long serialVersionUID = 3257289110652923953L;

	public ServiceManagerException ( String message ) {
		super ( message );
	}

	/**
	 * Returns the constructor's message unchanged.
	 */
	public String getMessage () {
		return super.getMessage();
	}

}
