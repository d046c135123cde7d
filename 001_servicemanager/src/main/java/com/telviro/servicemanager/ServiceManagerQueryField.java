package com.telviro.servicemanager;

/**
 * One clause of a query: the field name, the operator's symbol and the quoted value, e.g.
 * Status = "Open".
 */
public class ServiceManagerQueryField {

	private String name;
	private ServiceManagerQueryOperator operator;
	private String value;

	public ServiceManagerQueryField ( String name, ServiceManagerQueryOperator operator, String value ) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public String getQuery () {
		return name + " " + operator.getOperator() + " \"" + value + "\"";
	}

}
