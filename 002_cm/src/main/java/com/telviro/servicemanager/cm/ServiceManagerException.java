/*
 * Checked exception that carries only a message; getMessage returns the superclass message
 * unchanged.
 */
package com.telviro.servicemanager.cm;

public class ServiceManagerException extends Exception {
	private static final long serialVersionUID = 3257289110652923953L;
	
	public ServiceManagerException(String message) {
		super(message);
	}

	@Override
	public String getMessage() {
		return super.getMessage();
	}	
}
