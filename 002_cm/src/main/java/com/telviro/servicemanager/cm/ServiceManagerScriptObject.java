package com.telviro.servicemanager.cm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

/**
 * Apart from the URL, the credential fields and the date formatter, every method builds its XML
 * afresh on each call, so requests share no document state.
 */
public class ServiceManagerScriptObject {

	//Constants
	private String SOAP_NAMESPACE_PREFIX = "soapenv";
	/**
	 * SOAP 1.1 envelope namespace; getXMLDocument also declares it on each reply root so that the
	 * soapenv prefix in its XPath resolves.
	 */
	private String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private String SM_NAMESPACE_PREFIX = "ws";
	/**
	 * Namespace of every request element built here and of the instance elements read back through
	 * the ws prefix.
	 */
	private String SM_NAMESPACE = "http://servicecenter.peregrine.com/PWS";
	/**
	 * Namespace of the message elements in replies, read through the cmn prefix by getUserMessages
	 * and by the error branches.
	 */
	private String SM_CMN_NAMESPACE = "http://servicecenter.peregrine.com/PWS/Common";
	private String SM_CMN_NAMESPACE_PREFIX = "cmn";

	//Internal variables
	private String SM_URL;
	/**
	 * Base64 of "user:password", sent by sendReceive as the HTTP Basic Authorization value; only
	 * initializeClient recomputes it.
	 */
	private String SM_CREDS;
	private String SM_USER;
	private String SM_PASS;
	
	/**
	 * The Z pattern yields an offset without a colon; annotateChange inserts the colon after
	 * formatting.
	 */
	private SimpleDateFormat xmlFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private Log log = LogFactory.getLog(ServiceManagerScriptObject.class);

	/**
	 * Leaves the URL and credentials null, so initializeClient has to be called before any request
	 * is sent.
	 */
	public ServiceManagerScriptObject() {
	}
	
	public ServiceManagerScriptObject(String url, String user, String password) {
        initializeClient(url, user, password);
	}

    /**
     * Sets the target and credentials for all later requests, and calling it again redirects the
     * same object. The credentials are encoded immediately, so changing the user or password needs
     * another call here.
     */
    public void initializeClient(String url, String user, String password) {
        SM_URL = url;
        SM_USER = user;
        SM_PASS = password;
        SM_CREDS = Base64Encoder.encode(SM_USER + ":" + SM_PASS);
    }

	/**
	 * Approves a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - A work note to be added to the change log
	 * @return - Array of user messages
	 * @throws ServiceManagerException
	 */
	public List<String> approveChange(String changeId, String comment) throws ServiceManagerException {
		// An empty map makes addChangeFields add nothing, so the approval request carries an empty
		// instance element.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		// The note is written only after the approval returns code "0". If approval throws, no
		// annotation is made; if annotating throws, the approval has already succeeded.
		List<String> messages = approveChange(changeId, fields);
			annotateChange(changeId, comment);
		
		return messages;
	}

	/**
	 * Turns the field map into the instance element; see addChangeFields for how keys become
	 * elements.
	 */
	public List<String> approveChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);

		return approveChange(changeId, instance);
	}

	/**
	 * Builds ApproveChangeRequest > model > (keys > ChangeNumber, instance) and sends it with SOAP
	 * action Approve.
	 */
	public List<String> approveChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("ApproveChangeRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		qname = new QName("ChangeNumber",smNameSpace);
		Element changeID = factory.createElement(qname);
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		// keys is added before instance, so ChangeNumber precedes the instance fields inside
		// model.
		model.add(instance);

		Node response = sendReceive("Approve",payload);

		// A null response means the reply's SOAP Body had no element child; it is reported as a
		// connection error.
		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Only a returnCode attribute of exactly "0" counts as success. A missing attribute is
			// treated as failure here, whereas queryChange treats it as success.
			if (returnCode != null && "0".equals(returnCode.getText())) {
				// On success, every cmn:message in the reply is returned, so the list may be
				// empty.
				return getUserMessages(response);
			} else {
				// On failure, only the first message directly under ws:messages becomes the
				// exception text; without one a generic text is used.
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message !=null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}
		
	}
	
	/**
	 * Denies a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - A work note to be added to the change log
	 * @return - Array of user messages
	 * @throws ServiceManagerException
	 */
	public List<String> denyChange(String changeId, String comment) throws ServiceManagerException {
		// Follows the same sequence as approveChange: an empty deny request first, then a separate
		// note carrying the comment.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		List<String> messages = denyChange(changeId, fields);
			annotateChange(changeId, comment);
		
		return messages;
	}

	public List<String> denyChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);

		return denyChange(changeId, instance);
	}

	/**
	 * Mirrors the approve request but uses DenyChangeRequest and SOAP action Deny; success and
	 * error handling are identical.
	 */
	public List<String> denyChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("DenyChangeRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		qname = new QName("ChangeNumber",smNameSpace);
		Element changeID = factory.createElement(qname);
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Deny",payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return getUserMessages(response);
			} else {
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message !=null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}
		
	}
	
	/**
	 * Because the XPath starts with //, it collects cmn:message elements at any depth of the whole
	 * reply document, not only those under the given node. A null response gives an empty list.
	 */
	private List<String> getUserMessages(Node response) {

		List<String> userMessages = new ArrayList<String> ();
		if(response != null) {
			List<Node> messages = response.selectNodes("//" + SM_CMN_NAMESPACE_PREFIX + ":message");
			for(Node message : messages) {
				userMessages.add(message.getText());
			}
		}
		return userMessages;
	}
	
	/**
	 * Retracts an approved change
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - A work note to be added to the change log
	 * @throws ServiceManagerException
	 */
	public void retractChange(String changeId, String comment) throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		// The retract request returns no messages, so only the note follows, and only if the
		// retract succeeded.
		retractChange(changeId, fields);
			annotateChange(changeId, comment);
	}

	public void retractChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);
		retractChange(changeId, instance);
	}

	/**
	 * Builds RetractChangeRequest with SOAP action Retract; success returns nothing, and failure
	 * throws under the same rules as approveChange.
	 */
	public void retractChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("RetractChangeRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		qname = new QName("ChangeNumber",smNameSpace);
		Element changeID = factory.createElement(qname);
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Retract",payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message !=null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}
	}
	
	
	
	/**
	 * Annotates the change log
	 * 
	 * @param changeId
	 *            - The change number of the change to annotate
	 * @param description
	 *            - The log entry
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, String description) throws ServiceManagerException {
		// Annotations made through this overload always carry the type "TelviRo" and the login
		// user as operator.
		annotateChange(changeId, "TelviRo", SM_USER, description);
	}

	/**
	 * Builds the activity fields in insertion order: ChangeNumber, Type, DateStamp, Operator, and
	 * a one-item Description list that addChangeFields emits as nested Description elements.
	 */
	public void annotateChange(String changeId, String type, String operator, String description) throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("ChangeNumber", changeId);
		fields.put("Type", type);
		String xmlDate = xmlFormat.format(new Date());
		// The Z pattern gives an offset without a ':' (e.g. +0100), which xs:dateTime needs,
		//   so insert one before the last two digits of the offset:
		String tzEnd = xmlDate.substring(xmlDate.length()-2);
		// For an offset of +0530 the formatted text ends in "+0530", so tzEnd is "30", tzStart
		// ends in "+05", and the joined result ends in "+05:30".
		String tzStart = xmlDate.substring(0, xmlDate.length()-2);
		xmlDate = tzStart + ":" + tzEnd;
		fields.put("DateStamp", xmlDate);
		fields.put("Operator", operator);
		List<String> descriptionArray = new ArrayList<String>();
		descriptionArray.add(description);
		// Wrapping the text in a list produces a Description element that holds one inner
		// Description element with the text.
		fields.put("Description", descriptionArray);

		annotateChange(changeId, fields);
	}

	/**
	 * The Element overload leaves keys empty, so this map is the only place the change number can
	 * travel.
	 */
	public void annotateChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);

		annotateChange(changeId, instance);
	}

	/**
	 * Sends CreateChangeActivityRequest with SOAP action Create. Unlike the other requests, keys
	 * stays empty and the change number is sent only as the ChangeNumber field inside instance, so
	 * a caller passing its own instance must include that field.
	 */
	public void annotateChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("CreateChangeActivityRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		payload.add(model);
		model.add(keys);
		model.add(instance);

		Node response = sendReceive("Create",payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message != null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}		
	}
	
	/**
	 * Updates a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - Not sent with the update
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String comment) throws ServiceManagerException {
		// Both nulls leave the field map empty, so the update request carries an empty instance;
		// the comment is not used.
		updateChange(changeId, comment, null, null);
	}

	/**
	 * Updates a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - Not sent with the update
	 * @param status
	 *            - The value of the Status field 
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String comment, String status) throws ServiceManagerException {
		// Passing "" instead of null for the assignee means an empty AssignedTo element is sent
		// alongside Status.
		updateChange(changeId, comment, status, "");
	}

	/**
	 * Updates a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - Not sent with the update
	 * @param status
	 *            - The value of the Status field 
	 * @param assignee
	 *            - The value of the AssignedTo field
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String comment, String status, String assignee)	throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		// The header map is attached only when at least one value is given. For example, status
		// "Open" with a null assignee gives {header: {Status: Open}}, which becomes a header
		// element with one Status child.
		if(status != null || assignee != null)
			fields.put("header", header);
		if(status != null)
			header.put("Status", status);
		if(assignee != null)
			header.put("AssignedTo", assignee);

		updateChange(changeId, fields);
	}

	/**
	 * The instance holds only what the map supplies; an empty map sends an empty instance.
	 */
	public void updateChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);

		updateChange(changeId, instance);
	}
	
	/**
	 * Builds UpdateChangeRequest with SOAP action Update; it returns quietly on returnCode "0" and
	 * otherwise throws as approveChange does.
	 */
	public void updateChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("UpdateChangeRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		qname = new QName("ChangeNumber",smNameSpace);
		Element changeID = factory.createElement(qname);
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Update",payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message !=null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}		
	}
	
	/**
	 * Closes a change request
	 * 
	 * @param changeId
	 *            - The change number of the change to be updated
	 * @param comment
	 *            - The value of the Resolution field
	 * @param closeCode
	 *            - Not sent with the request
	 * @throws ServiceManagerException
	 */
	public void closeChange(String changeId, String comment, String closeCode) throws ServiceManagerException {
		// The comment becomes a one-item Resolution list, producing a Resolution element that
		// wraps one inner Resolution element; closeCode is not used.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		List<String> resolutions = new ArrayList<String>();
		resolutions.add(comment);
		fields.put("Resolution", resolutions);

		closeChange(changeId, fields);
		
	}

	public void closeChange(String changeId, Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("instance",smNameSpace);
		Element instance = factory.createElement(qname);
		addChangeFields(instance, fields);

		closeChange(changeId, instance);
	}

	/**
	 * Builds CloseChangeRequest with SOAP action Close; error handling matches updateChange.
	 */
	public void closeChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("CloseChangeRequest",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);

		qname = new QName("ChangeNumber",smNameSpace);
		Element changeID = factory.createElement(qname);
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Close",payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SM_NAMESPACE_PREFIX + ":messages/" + SM_CMN_NAMESPACE_PREFIX + ":message");
				if(message !=null)
					throw new ServiceManagerException(message.getText());
				else
					throw new ServiceManagerException("Unable to update ticket.");
			}
		}
		else {
			throw new ServiceManagerException("Connection Error");
		}		
	}

	/**
	 * Recursively turns a field map into child elements of root, in the map's iteration order. A
	 * Map value becomes a nested element filled by a recursive call. A List is taken as strings
	 * and becomes an element holding one same-named child per string. Any other value becomes text
	 * through toString, so a null value throws NullPointerException. A null or empty map adds
	 * nothing. A non-empty map also appends the four section elements after the loose fields, even
	 * when they stay empty.
	 */
	private void addChangeFields(Element root, Map<String, Object> fields) throws ServiceManagerException {

		if (fields == null || fields.isEmpty())
			return;

		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		Element header = factory.createElement(new QName("header", smNameSpace));
		Element middle = factory.createElement(new QName("middle", smNameSpace));
		Element description = factory.createElement(new QName("description.structure", smNameSpace));
		Element close = factory.createElement(new QName("close", smNameSpace));

		for (String name : fields.keySet()) {
			// The element takes the name without its "section," prefix, which is no valid XML name
			String elementName = name.substring(name.indexOf(",") + 1);
			// For example, key "header,Status" gives elementName "Status"; a key with no comma
			// keeps its whole name, because indexOf returns -1 and the substring starts at 0.
			Element field = factory.createElement(new QName(elementName, smNameSpace));
			Object value = fields.get(name);

			// When the nested map is non-empty, the recursive call appends its own four section
			// elements inside the nested element.
			if(value instanceof Map)
				addChangeFields(field, (Map<String, Object>)value);
			else if(value instanceof List) {
				List<String> strings = (List<String>)value;
				for(String v : strings) {
					// For example, key "Resolution" with ["a","b"] gives
					// <Resolution><Resolution>a</Resolution><Resolution>b</Resolution></Resolution>.
					Element listField = factory.createElement(new QName(elementName, smNameSpace));
					listField.setText(v);
					field.add(listField);
				}
			} else
				field.setText(value.toString());

			// A "section," prefix on the name places the field inside that section element
			if(name.contains("header,")) {
				field.setName(name.replace("header,", ""));
				header.add(field);
			}
			else if(name.contains("middle,")) {
				field.setName(name.replace("middle,", ""));
				middle.add(field);
			}
			else if(name.contains("description.structure,")) {
				field.setName(name.replace("description.structure,", ""));
				description.add(field);
			}
			else if(name.contains("close,")) {
				field.setName(name.replace("close,", ""));
				close.add(field);
			}
			else
				root.add(field);
		}
		// The sections are added after all loose fields and nested maps. A key "header" without a
		// comma is not a section prefix, so its map becomes its own header element placed ahead of
		// this section header.
		root.add(header);
		root.add(middle);
		root.add(description);
		root.add(close);
	}
	
	/**
	 * Queries the Service Manager for change tickets
	 * 
	 * @param query An instance of the ServiceManagerQuery class 
	 * @return An array of ServiceManagerChange objects
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> queryChange(ServiceManagerQuery query) throws ServiceManagerException {
		// Delegates with the string the query object produces; a null query object throws
		// NullPointerException here.
		return queryChange(query.getQuery());
	}
	
	/**
	 * Queries the Service Manager for change tickets
	 * 
	 * @param queryString A Service Manager query string
	 * @return An array of ServiceManagerChange objects
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> queryChange(String queryString)	throws ServiceManagerException {
		// Sends RetrieveChangeList with the query string as an attribute on keys, using SOAP
		// action RetrieveList.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName("RetrieveChangeList",smNameSpace);
		Element payload = factory.createElement(qname);

		qname = new QName("model",smNameSpace);
		Element model = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		// A null namespace leaves the attribute unprefixed, so it is written as a plain query
		// attribute.
		qname = new QName("query", null);
		Attribute query = factory.createAttribute(keys, qname, queryString);

		payload.add(model);
		model.add(keys);
		keys.add(query);

		Node response = sendReceive("RetrieveList",payload);

		List<ServiceManagerChange> changeList = new ArrayList<ServiceManagerChange>();

		if (response != null) {
			// A returnCode other than "0" yields an empty list instead of an exception, while a
			// reply with no returnCode attribute is read as success. The cast assumes the reply
			// element is a dom4j DefaultElement.
			if(((DefaultElement)response).attribute("returnCode") != null && !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0")) {
				return changeList;
			}

			// Only instance elements directly under the reply element are read, and instances with
			// no content are skipped rather than wrapped.
			List<Node> changes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");

			for (Node change : changes) {
				if(change.hasContent())
					changeList.add(new ServiceManagerChange(change));
			}
		}

		return changeList;
	}
	
	/**
	 * Sends a request named by action, with keys > ChangeNumber directly under it and no model
	 * wrapper, always using SOAP action RetrieveList; the results are filtered as in queryChange.
	 */
	public List<ServiceManagerChange> getChangeRecords(String changeNumber, String action) throws ServiceManagerException {

		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName(action, smNameSpace);
		Element payload = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		
		QName changeNumberQName = new QName("ChangeNumber",smNameSpace);
		Element changeNumberEl = factory.createElement(changeNumberQName);
		changeNumberEl.setText(changeNumber);

		payload.add(keys);
		keys.add(changeNumberEl);

		Node response = sendReceive("RetrieveList",payload);

		List<ServiceManagerChange> records = new ArrayList<ServiceManagerChange>();

		if (response != null) {
			if(((DefaultElement)response).attribute("returnCode") != null && !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0")) {
				return records;
			}
			List<Node> changes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");
			for (Node change : changes) {
				if(change.hasContent())
					records.add(new ServiceManagerChange(change));
			}
		}
		return records;
	}
	
	/**
	 * Retrieves a sorted list given a query and backing element
	 * 
	 * @param queryString A Service Manager query string
	 * @param elementName The field of the response document containing the values to be added
	 * @return The values, sorted case-insensitively
	 * @throws ServiceManagerException
	 */
	public SortedSet<String> getSortedList(String operation, String queryString, String elementName) throws ServiceManagerException {
		// Sends the caller's operation with a query attribute on keys. No returnCode check is
		// made, so a failed reply yields whatever instances it holds.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName(operation, smNameSpace);
		Element payload = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query", null);
		Attribute query = factory.createAttribute(keys, qname, queryString);

		keys.add(query);
		payload.add(keys);

		Node response = sendReceive("RetrieveList",payload);

		// The comparator makes ordering and duplicate detection case-insensitive. For example, if
		// "beta", "Alpha" and "BETA" are returned in that order, the set holds "Alpha" and "beta",
		// keeping the first spelling seen.
		SortedSet<String> list = new TreeSet<String>(new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});

		if (response != null) {
			List<Node> nodes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {
				// Takes the first element of that name directly under each instance; instances
				// lacking it are skipped.
				Node value = instance.selectSingleNode(SM_NAMESPACE_PREFIX + ":" + elementName);
				if (value != null)
					list.add(value.getText());
			}
		}

		log.debug("finished retrieving service names");
		
		return list;

	}
	
	/**
	 * Retrieves the field values of each returned instance given a query
	 * 
	 * @param queryString A Service Manager query string
	 * @return One map of field name to value per non-empty instance
	 * @throws ServiceManagerException
	 */
	public Collection<Map<String,String>> getValueMap(String operation, String queryString) throws ServiceManagerException {
		// Sends the same request shape as getSortedList; each instance becomes one map from child
		// element name to text.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName(operation, smNameSpace);
		Element payload = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query", null);
		Attribute query = factory.createAttribute(keys, qname, queryString);

		keys.add(query);
		payload.add(keys);

		Node response = sendReceive("RetrieveList",payload);

		Collection<Map<String, String>> list = new ArrayList<Map<String,String>>();

		if (response != null) {
			List<Node> nodes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {
				// A LinkedHashMap keeps field order; a repeated field name overwrites the earlier
				// value but keeps its first position.
				Map<String, String> map = new LinkedHashMap<String, String>();
				List<Node> fields = instance.selectNodes("*");
				for (Node field : fields) {
					// A field with child elements, such as a list field, contributes only its
					// first child's text. For example,
					// <Description><Description>a</Description><Description>b</Description></Description>
					// maps Description to "a".
					Node firstValue = field.selectSingleNode("*");
					if(firstValue == null)
						map.put(field.getName(), field.getText());
					else
						map.put(field.getName(), firstValue.getText());
				}
				// Instances without child elements give empty maps, which are dropped.
				if(!map.isEmpty())
					list.add(map);
			}
		}

		return list;

	}
	
	/**
	 * Groups the valueElement texts by the groupElement text of each instance; an instance missing
	 * either element is skipped.
	 */
	public Map<String, Collection<String>> getGroupedList(String operation, String queryString,
			String valueElement, String groupElement)	throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName(operation, smNameSpace);
		Element payload = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query", null);
		Attribute query = factory.createAttribute(keys, qname, queryString);
		keys.add(query);
		payload.add(keys);

		Node response = sendReceive("RetrieveList",payload);

		// A HashMap, so the order of the groups themselves is not defined.
		Map<String, Collection<String>> list = new HashMap<String, Collection<String>>();

		if (response != null) {
			List<Node> nodes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {
				Node name = instance.selectSingleNode(SM_NAMESPACE_PREFIX + ":" + groupElement);
				Node value = instance.selectSingleNode(SM_NAMESPACE_PREFIX + ":" + valueElement);
				if (name != null && value != null) {
					// Each group gets a TreeSet the first time it is seen, so its values are
					// sorted case-sensitively and repeats collapse. For example, instances (g1,b),
					// (g1,a), (g1,a) give g1 -> [a, b].
					if (list.get(name.getText()) == null)
						list.put(name.getText(), new TreeSet<String>());

					list.get(name.getText()).add(value.getText());
				}
			}
		}

		return list;
	}
	
	/**
	 * Runs the caller's query with the same request shape as getSortedList and wraps each
	 * non-empty instance as a change object. A nonzero returnCode gives an empty list rather than
	 * an exception, so an empty result is how a rejected query shows.
	 */
	public List<ServiceManagerChange> validateCredentials(String operation, String queryString) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace smNameSpace = factory.createNamespace(SM_NAMESPACE_PREFIX,SM_NAMESPACE);
		QName qname = new QName(operation, smNameSpace);
		Element payload = factory.createElement(qname);
		qname = new QName("keys",smNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query", null);
		Attribute query = factory.createAttribute(keys, qname, queryString);
		keys.add(query);
		payload.add(keys);

		Node response = sendReceive("RetrieveList",payload);

		List<ServiceManagerChange> groups = new ArrayList<ServiceManagerChange>();

		if (response != null) {
			if(((DefaultElement)response).attribute("returnCode") != null && !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0")) {
				return groups;
			}

			List<Node> changes = response.selectNodes(SM_NAMESPACE_PREFIX + ":instance");
			for (Node change : changes) {
				if(change.hasContent())
					groups.add(new ServiceManagerChange(change));
			}
		}
		return groups;
	}

	/***
	 * Sends the payload in a SOAP envelope and returns the first element inside the body of the SOAP reply.
	 *              
	 * @param action
	 * @param payload
	 * @throws ServiceManagerException
	 */
	public Node sendReceive(String action, Element payload) throws ServiceManagerException{
		// Adds ignoreEmptyElements="false" to the caller's payload element in place before it is
		// wrapped.
		DocumentFactory factory = DocumentFactory.getInstance();
		payload.add(factory.createAttribute(payload, "ignoreEmptyElements", "false"));
		try {
			// The envelope holds only a Body containing the payload; no SOAP header is sent.
			Document doc = factory.createDocument();
			Namespace soapNameSpace = factory.createNamespace(SOAP_NAMESPACE_PREFIX,SOAP_NAMESPACE);
			QName qname = new QName("Envelope", soapNameSpace);
			Element envelope = factory.createElement(qname);
			doc.add(envelope);
			qname = new QName("Body", soapNameSpace);
			Element body = factory.createElement(qname);
			envelope.add(body);
			body.add(payload);
			// A null or malformed URL, as when initializeClient was never called, fails here and
			// is converted to a ServiceManagerException by the general catch.
			URL url = new URL(SM_URL);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// The action is sent in quotes, for example SOAPAction: "Approve".
			conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			conn.setRequestProperty("Authorization", "Basic " + SM_CREDS);
			// Asks the server to close the connection after this exchange instead of keeping it
			// open for reuse.
			conn.setRequestProperty("Connection", "close");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

			log.debug("Request sent to Service Manager: " + doc.asXML());

				// The whole envelope is written as one UTF-8 string, and the reply is read only
				// after the flush.
				wr.write(doc.asXML());
			wr.flush();

			Node node = null;

			try {
				// Reading the input stream throws IOException for HTTP error statuses, and also
				// when getXMLDocument finds a faultstring, so both cases land in the catch below.
				node = getXMLDocument( new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")));
			} catch (IOException e) {
				//This is a potential error response, but it also may be an expected response in certain circumstances.
				//We will let the caller determine the nature of the error by returning
				//the response anyway.
				// With no answer to return, the original exception is the cause
				if (conn.getErrorStream() == null)
					throw e;
				// The error body is parsed the same way; a faultstring in it raises an IOException
				// that reaches the outer catch.
				node = getXMLDocument( new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8")));
			}

			wr.close();

			// May be null when the SOAP Body has no element child, which the change methods report
			// as a connection error.
			return node;
		} catch (UnknownHostException e) {
			// Caught before the general catch so that an unresolvable host gets its own message.
			throw new ServiceManagerException("Unknown Host");
		} catch (Exception e) {
			// Other failures are classified by their message text: one containing "401" becomes
			// "Unauthorized Access", one containing "500" becomes "Unknown Server Error", and the
			// rest keep their message. A faultstring whose text holds those digits is classified
			// the same way.
			if(e.getMessage() != null && e.getMessage().indexOf("401") != -1)
				throw new ServiceManagerException("Unauthorized Access");
			else if (e.getMessage() != null && e.getMessage().indexOf("500") != -1)
				throw new ServiceManagerException("Unknown Server Error");
			else
				throw new ServiceManagerException(e.getMessage());
		}
	}

	/**
	 * Parses the reply, closes the reader even when parsing fails, and returns the first element
	 * inside the SOAP Body.
	 */
	private Node getXMLDocument(BufferedReader in) throws IOException, DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs from the response
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;

		try {
			// If read throws, the exception propagates after the finally block has closed the
			// reader.
			doc = reader.read(in);
		} finally {
			in.close();
		}
		// Declaring the three prefixes on the root lets the soapenv, ws and cmn prefixes in this
		// class's XPath expressions resolve by namespace URI, whatever prefixes the reply itself
		// uses.
		doc.getRootElement().add(DocumentHelper.createNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SM_NAMESPACE_PREFIX, SM_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SM_CMN_NAMESPACE_PREFIX, SM_CMN_NAMESPACE));

		// Takes the first element child of the Body, which is the reply element carrying
		// returnCode and the instance children.
		Node node = doc.selectSingleNode("//" + SOAP_NAMESPACE_PREFIX + ":Body/*");

		log.debug("Response received from Service Manager: " + doc.asXML());
		
		// A SOAP fault is passed back to sendReceive as an IOException carrying the text of the
		// unqualified faultstring element.
		Node errorNode= doc.selectSingleNode("//faultstring");
		if (errorNode != null)
		{
			throw new IOException(errorNode.getText());
		}

		return node;
	}
}
