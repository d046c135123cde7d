/*
 * Builds SOAP requests with dom4j to create, update, resolve, close and list incidents, sends them
 * over HTTP with Basic authentication, and parses the replies. Each map-based method turns its
 * fields into an "instance" element through addIncidentFields, wraps it in a request element
 * holding model and keys, and passes it to sendReceive, which adds the envelope, posts it and
 * parses the reply through getXMLDocument. Each incident write succeeds only when the reply
 * element's returnCode attribute is "0"; otherwise the server message becomes a
 * ServiceManagerException. initializeClient, directly or through the three-argument constructor,
 * must run before any request, since sendReceive reads the URL and encoded credentials it stores.
 * Lookup lists are cached per object once a fetch returns values.
 */
package com.telviro.servicemanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
import org.xml.sax.SAXException;

public class ServiceManagerScriptObject {

	/**
	 * These prefixes are used both in outgoing element names and in the XPath expressions run on
	 * replies; getXMLDocument declares the same prefix/URI pairs on each reply root so those
	 * expressions resolve.
	 */
	private String SOAP_NAMESPACE_PREFIX = "soapenv";
	private String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	private String SC_NAMESPACE_PREFIX = "pws";
	private String SC_NAMESPACE = "http://servicecenter.peregrine.com/PWS";
	private String SC_CMN_NAMESPACE = "http://servicecenter.peregrine.com/PWS/Common";
	private String SC_CMN_NAMESPACE_PREFIX="cmn";

	
	private String SC_URL;
	/**
	 * Holds the Base64 of "user:password" built by initializeClient; sendReceive sends it as the
	 * Basic Authorization header on every request.
	 */
	private String SC_CREDS;
	private String SC_USER;
	private String SC_PASS;
	
	private Log log = LogFactory.getLog(ServiceManagerScriptObject.class);
	

	/**
	 * Leaves the endpoint and credentials null, so initializeClient must be called before any
	 * request or sendReceive fails when it builds the URL.
	 */
	public ServiceManagerScriptObject() {
	}

	public ServiceManagerScriptObject(String url, String user, String password) {
		initializeClient(url, user, password);
	}
	
	
	public void initializeClient(String url, String user, String password) {
		SC_URL = url;
		SC_USER = user;
		SC_PASS = password;

		// Base64 of "user:password" is the HTTP Basic credential form. Calling initializeClient
		// again replaces the endpoint and credentials for all later requests.
		SC_CREDS = Base64Encoder.encode(user + ":" + password);
	}
	
	
	/**
	 * Returns the incident ID assigned by the server; any error from the server or the connection
	 * arrives as a ServiceManagerException.
	 */
	public String createIncident(Map<String, Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element instance = factory.createElement(new QName("instance",scNameSpace));
		addIncidentFields(instance, fields);

		return createIncident(instance);
	}
	
	
	/**
	 * 
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public String createIncident(Element instance) throws ServiceManagerException {

		// The request is CreateIncidentRequest/model holding an empty keys element followed by the
		// instance; the new ID is read back from the reply's model/keys/IncidentID.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX, SC_NAMESPACE);
		
		Element payload = factory.createElement(new QName("CreateIncidentRequest",scNameSpace));

		Element model = factory.createElement(new QName("model",scNameSpace));
		Element keys = factory.createElement(new QName("keys",scNameSpace));
		
		// keys is added before instance so it comes first inside model.
		payload.add(model);
		model.add(keys);		
		model.add(instance);

		Node response = sendReceive("Create", payload);

		String incidentId = null;
		if(response != null) {
			// The path is relative to the reply element that sendReceive returns, the first child
			// of the SOAP Body.
			Node idNode = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":model/" + SC_NAMESPACE_PREFIX + ":keys/" + SC_NAMESPACE_PREFIX + ":IncidentID");
			if(idNode != null) {
				incidentId = idNode.getText();
			}

			Node returnCode = response.selectSingleNode("@returnCode");
			// The ID is returned only with returnCode "0"; a reply that carries an ID but another
			// code, or no returnCode attribute, still throws.
			if(returnCode != null && "0".equals(returnCode.getText())) {
				return incidentId;
			} else {
				Node message = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":messages/" + SC_CMN_NAMESPACE_PREFIX + ":message");
				if(message != null) {
					throw new ServiceManagerException(message.getText());
				} else {
					throw new ServiceManagerException("Unable to create ticket.");
				}
			}			
		} else {
			// A null reply means the response parsed but its Body held no element.
			throw new ServiceManagerException("Connection Error");
		}		
		
	}
	
	
	/**
	 * UpdateIncident - Update Journal
	 * 
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateIncident(String incidentId, String message) throws ServiceManagerException {
		// With status and assignee both null, only the journal entry is sent.
		updateIncident(incidentId, message, null, null);
	}
	
	
	/**
	 * UpdateIncident - Update Journal and Status
	 * 
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateIncident(String incidentId, String message, String status) throws ServiceManagerException {
		// An empty assignee is skipped exactly like a null one, so this sends the journal and,
		// when non-empty, the status.
		updateIncident(incidentId, message, status, "");
	}


	/**
	 * UpdateIncident - Update Journal, Status and Assignee
	 * 
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateIncident(String incidentId, String message, String status, String assignee) throws ServiceManagerException {
		// Insertion order sets element order: with status "Open" and assignee "jdoe" the instance
		// holds Status, then JournalUpdates, then Assignee.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		
		List<String> journalUpdates = new ArrayList<String>();
		// The message always goes in as a one-entry list, so it becomes a nested JournalUpdates
		// element.
		journalUpdates.add(message);

		if(status != null && !"".equals(status)) {
			fields.put("Status", status);
		}
		
		fields.put("JournalUpdates", journalUpdates);
		
		if(assignee != null && !"".equals(assignee)) {
			fields.put("Assignee", assignee);
		}
		
		updateIncident(incidentId, fields);
	}

	
	/**
	 * UpdateIncident
	 * 
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void updateIncident(String incidentId, Map<String, Object> fields) throws ServiceManagerException {
		// Wraps the fields in an instance element and sends them as an update of the given
		// incident.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element instance = factory.createElement(new QName("instance",scNameSpace));
		addIncidentFields(instance, fields);

		updateIncident(incidentId, instance);
	}
	
	

	
	/**
	 * UpdateIncident
	 * 
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void updateIncident(String incidentId, Element instance) throws ServiceManagerException {
		// Unlike create, keys carries the IncidentID, which identifies the record to change; the
		// SOAPAction is "Update".
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element payload = factory.createElement(new QName("UpdateIncidentRequest",scNameSpace));

		Element model = factory.createElement(new QName("model",scNameSpace));
		Element keys = factory.createElement(new QName("keys",scNameSpace));
		Element incidentID = factory.createElement(new QName("IncidentID",scNameSpace));
		
		incidentID.setText(incidentId);
		
		payload.add(model);
		model.add(keys);		
		keys.add(incidentID);
		model.add(instance);

		Node response = sendReceive("Update", payload);
		if(response != null) {
			
			// Success requires returnCode "0"; otherwise the first messages/message text, or a
			// generic text, is thrown.
			Node returnCode = response.selectSingleNode("@returnCode");
			if(returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":messages/" + SC_CMN_NAMESPACE_PREFIX + ":message");
				if(message != null) {
					throw new ServiceManagerException(message.getText());
				} else {
					throw new ServiceManagerException("Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	
	/**
	 * ResolveIncident
	 * 
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void resolveIncident(String incidentId, String resolution, String fixType, String message, String closureCode) throws ServiceManagerException {
		
		// A null message leaves out JournalUpdates. fixType and closureCode must not be null,
		// because addIncidentFields calls toString on every non-list value.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		if(message != null) {
			List<String> journalUpdates = new ArrayList<String>();
			journalUpdates.add(message);
			fields.put("JournalUpdates", journalUpdates);
		}
		
		List<String> resolutions = new ArrayList<String>();
		resolutions.add(resolution);
		// The resolution is sent as a one-entry list under Solution, giving a nested Solution
		// element.
		fields.put("Solution", resolutions);
		fields.put("ResolutionFixType", fixType );
		fields.put("ClosureCode", closureCode);

		
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element instance = factory.createElement(new QName("instance",scNameSpace));
		addIncidentFields(instance, fields);

		resolveIncident(incidentId, instance);

	}

	
	/**
	 * ResolveIncident
	 * 
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void resolveIncident(String incidentId, Element instance) throws ServiceManagerException {
		// Same layout as updateIncident with keys/IncidentID, but the request is
		// ResolveIncidentRequest and the SOAPAction is "Resolve".
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element payload = factory.createElement(new QName("ResolveIncidentRequest",scNameSpace));

		Element model = factory.createElement(new QName("model",scNameSpace));
		Element keys = factory.createElement(new QName("keys",scNameSpace));
		Element incidentID = factory.createElement(new QName("IncidentID",scNameSpace));
		
		incidentID.setText(incidentId);
		
		payload.add(model);
		model.add(keys);		
		keys.add(incidentID);
		model.add(instance);

		Node response = sendReceive("Resolve", payload);
		if(response != null) {
			
			Node returnCode = response.selectSingleNode("@returnCode");
			if(returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":messages/" + SC_CMN_NAMESPACE_PREFIX + ":message");
				if(message != null) {
					throw new ServiceManagerException(message.getText());
				} else {
					throw new ServiceManagerException("Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}
	
	
	/**
	 * CloseIncident
	 * 
	 * @param resolution
	 * @throws ServiceManagerException
	 */
	public void closeIncident(String incidentId, String resolution, String fixType) throws ServiceManagerException {
		
		// ClosureCode is always "Fault" here; the resolution goes in as a one-entry list under
		// Resolution, and fixType must not be null.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();

		List<String> resolutions = new ArrayList<String>();
		resolutions.add(resolution);
		fields.put("Resolution", resolutions);

		fields.put("ResolutionFixType", fixType );

		fields.put("ClosureCode", "Fault");

		closeIncident(incidentId, fields);

	}
	
	
	/**
	 * CloseIncident
	 * 
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void closeIncident(String incidentId, Map<String, Object> fields) throws ServiceManagerException {
		// Wraps the fields in an instance element and sends them as a close of the given incident.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element instance = factory.createElement(new QName("instance",scNameSpace));
		addIncidentFields(instance, fields);

		closeIncident(incidentId, instance);
	}

	
	/**
	 * CloseIncident
	 * 
	 * @param incidentId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void closeIncident(String incidentId, Element instance) throws ServiceManagerException {
		// Same layout as the update and resolve requests, sent as CloseIncidentRequest with
		// SOAPAction "Close".
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element payload = factory.createElement(new QName("CloseIncidentRequest",scNameSpace));

		Element model = factory.createElement(new QName("model",scNameSpace));
		Element keys = factory.createElement(new QName("keys",scNameSpace));
		Element incidentID = factory.createElement(new QName("IncidentID",scNameSpace));
		
		incidentID.setText(incidentId);
		
		payload.add(model);
		model.add(keys);		
		keys.add(incidentID);
		model.add(instance);

		Node response = sendReceive("Close", payload);
		if(response != null) {
			
			Node returnCode = response.selectSingleNode("@returnCode");
			if(returnCode != null && "0".equals(returnCode.getText())) {
				return;
			} else {
				Node message = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":messages/" + SC_CMN_NAMESPACE_PREFIX + ":message");
				if(message != null) {
					throw new ServiceManagerException(message.getText());
				} else {
					throw new ServiceManagerException("Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	
	/**
	 * Adds one child element per field; list values become nested elements of the same name.
	 * 
	 * @param fields
	 */
	private void addIncidentFields(Element root, Map<String, Object> fields) throws ServiceManagerException {
		// With null or empty fields the instance stays an empty element and is still sent.
		if(fields == null || fields.isEmpty()) {
			return;
		}
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);

		// Elements follow the map's iteration order, which is insertion order for the
		// LinkedHashMap built by the callers here.
		for (String name : fields.keySet()) {
			Object value = fields.get(name);
			
			// A list becomes an outer element with one same-named child per entry: JournalUpdates
			// ["a","b"] gives pws:JournalUpdates holding two pws:JournalUpdates children with
			// texts "a" and "b". Entries are cast to String.
			if(value instanceof List) {
				
				Element field = factory.createElement(new QName(name,scNameSpace));
				
				for(String v : (List<String>)value) {
					Element listField = factory.createElement(new QName(name,scNameSpace));
					listField.setText(v);
					field.add(listField);
				}
				
				root.add(field);
			} else {
				// Any other value is written through toString, so a null value throws
				// NullPointerException.
				Element field = factory.createElement(new QName(name,scNameSpace));
				field.setText(value.toString());
				root.add(field);
			}
			
		}
	}

	
	/**
	 * queryIncident
	 * 
	 * @return
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerIncident> queryIncident(ServiceManagerQuery query) throws ServiceManagerException {
		// Sends the string produced by the query object.
		return queryIncident(query.getQuery());
	}
	
	/**
	 * queryIncident
	 * 
	 * @return
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerIncident> queryIncident(String queryString) throws ServiceManagerException {

		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		
		Element payload = factory.createElement(new QName("RetrieveIncidentList",scNameSpace));

		Element model = factory.createElement(new QName("model",scNameSpace));
		Element keys = factory.createElement(new QName("keys",scNameSpace));
		
		// The attribute has no namespace, so it is written without a prefix; the whole filter
		// travels in this one attribute.
		Attribute query = factory.createAttribute(keys, new QName("query", null), queryString);
		
		payload.add(model);
		model.add(keys);		
		keys.add(query);
		
		
		// Lists go out with the "RetrieveList" action. A null reply gives an empty list, and
		// instance elements without content are skipped.
		Node response = sendReceive("RetrieveList", payload);
		List<ServiceManagerIncident> incidentList = new ArrayList<ServiceManagerIncident>();
		if(response != null) {
			List<Node> incidents = response.selectNodes(SC_NAMESPACE_PREFIX + ":instance");

			for(Node incident : incidents) {
				if(incident.hasContent()) {
					incidentList.add(new ServiceManagerIncident(incident));
				}
			}
		}
		
		return incidentList;
	}

	
	
	/**
	 * Lookup caches live per object. A fetch is repeated whenever the cache is null or empty, so
	 * an empty result is retried on the next call, while the cached set itself is returned to
	 * callers.
	 */
	private SortedSet<String> categoryList = null;
	
	/**
	 * queryCategoryList
	 * 
	 * @return
	 */
	public SortedSet<String> queryCategoryList() {

		try {
			// On failure an empty set is returned and not cached, so the next call tries the
			// server again.
			if(categoryList == null || categoryList.isEmpty()) {
				categoryList = getSortedList("RetrieveCategoryListRequest", "active", "name");
			}
			return categoryList;
		} catch (ServiceManagerException e) {
			return new TreeSet<String>();
		}
	}

	
	/**
	 * Cached the same way as categoryList, filled from the subcategory element.
	 */
	private SortedSet<String> subcategoryList = null;
	
	/**
	 * querySubcategoryList
	 * 
	 * @return
	 */
	public SortedSet<String> querySubcategoryList() {

		try {
			if(subcategoryList == null || subcategoryList.isEmpty()) {
				subcategoryList = getSortedList("RetrieveSubcategoryListRequest", "active", "subcategory");
			}
			return subcategoryList;
		} catch (ServiceManagerException e) {
			return new TreeSet<String>();
		}
	}

	/**
	 * Cached the same way as categoryList, filled from the problem.type element.
	 */
	private SortedSet<String> problemTypeList = null;
	
	/**
	 * queryProblemTypeList
	 * 
	 * @return
	 */
	public SortedSet<String> queryProblemTypeList() {

		try {
			if(problemTypeList == null || problemTypeList.isEmpty()) {
				problemTypeList = getSortedList("RetrieveProblemTypeListRequest", "active", "problem.type");
			}
			return problemTypeList;
		} catch (ServiceManagerException e) {
			return new TreeSet<String>();
		}
	}	

	
	/**
	 * Cached the same way as categoryList, filled from the product.type element.
	 */
	SortedSet<String> productTypeList = null;
	
	/**
	 * queryProductTypeList
	 * 
	 * @return
	 */
	public SortedSet<String> queryProductTypeList() {

		try {
			if(productTypeList == null || productTypeList.isEmpty()) {
				productTypeList = getSortedList("RetrieveProductTypeListRequest", "active", "product.type");
			}
			return productTypeList;
		} catch (ServiceManagerException e) {
			return new TreeSet<String>();
		}
	}	
	

	/**
	 * getSortedList - Retrieve List and extract its value nodes
	 * 
	 * @param operation
	 * @param queryString
	 * @param elementName
	 * @return
	 * @throws ServiceManagerException
	 */
	public SortedSet<String> getSortedList(String operation, String queryString, String elementName) throws ServiceManagerException {
		// Here the keys element goes straight under the operation element with no model wrapper,
		// and the SOAPAction is "RetrieveList" whatever the operation name.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		QName qname = new QName(operation, scNameSpace);
		Element payload = factory.createElement(qname);
		 
		qname = new QName("keys", scNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query",null);
		Attribute query = factory.createAttribute(keys,qname,queryString);

		keys.add(query);
		payload.add(keys);
		
		
		Node response = sendReceive("RetrieveList", payload);
		// Ordering ignores case, so values differing only in case count as one: "Network" then
		// "network" keeps only "Network".
		SortedSet<String> list = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
			});
		
		if (response != null) {
			List<Node> nodes = response.selectNodes(SC_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {
				// elementName is used as a local name under the pws prefix, so "problem.type"
				// becomes pws:problem.type; instances lacking it add nothing.
				Node value = instance.selectSingleNode(SC_NAMESPACE_PREFIX + ":" + elementName);
				if (value != null) {
					list.add(value.getText());
				}
			}
		}
		return list;
	}

	
	/**
	 * getValueMap - Retrieve List and extract its value nodes
	 * 
	 * @param operation
	 * @param queryString
	 * @return
	 * @throws ServiceManagerException
	 */
	public Collection<Map<String, String>> getValueMap(String operation, String queryString) throws ServiceManagerException {
		// Each instance becomes a map from child local name to text, in document order. A child
		// with its own children, such as a list field, contributes only its first child's text; a
		// repeated name keeps the last value; instances with no children are dropped.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		QName qname = new QName(operation, scNameSpace);
		Element payload = factory.createElement(qname);
		 
		qname = new QName("keys", scNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query",null);
		Attribute query = factory.createAttribute(keys,qname,queryString);

		keys.add(query);
		payload.add(keys);
		
		
		Node response = sendReceive("RetrieveList", payload);
		Collection<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		if (response != null) {
			List<Node> nodes = response.selectNodes(SC_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				List<Node> fields = instance.selectNodes("*");
				for(Node field : fields) {
					Node firstValue = field.selectSingleNode("*");
					if(firstValue == null) {
						map.put(field.getName(), field.getText());
					} else {
						map.put(field.getName(), firstValue.getText());
					}
				}
				
				if(!map.isEmpty()) {
					list.add(map);
				}
			}
		}
		return list;
	}

	
	
	/**
	 * getGroupedList
	 * 
	 * @param operation
	 * @param queryString
	 * @param valueElement
	 * @param groupElement
	 * @return
	 * @throws ServiceManagerException
	 */
	public Map<String, Collection<String>> getGroupedList(String operation, String queryString, String valueElement, String groupElement) throws ServiceManagerException {
		// Groups valueElement texts by the groupElement text of the same instance, skipping
		// instances that lack either. Instances (A, x), (A, y), (B, x) give {A=[x, y], B=[x]};
		// each group is a case-sensitive sorted set, so repeats collapse, and the group keys have
		// no order.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		QName qname = new QName(operation, scNameSpace);
		Element payload = factory.createElement(qname);
		 
		qname = new QName("keys", scNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query",null);
		Attribute query = factory.createAttribute(keys,qname,queryString);

		keys.add(query);
		payload.add(keys);
		
		
		Node response = sendReceive("RetrieveList", payload);
		Map<String, Collection<String>> list = new HashMap<String, Collection<String>>();
		
		if (response != null) {
			List<Node> nodes = response.selectNodes(SC_NAMESPACE_PREFIX + ":instance");
			for (Node instance : nodes) {

				Node name = instance.selectSingleNode(SC_NAMESPACE_PREFIX + ":" + groupElement);
				Node value = instance.selectSingleNode(SC_NAMESPACE_PREFIX + ":" + valueElement);

				if (name != null && value != null) {
					if(list.get(name.getText()) == null) {
						list.put(name.getText(), new TreeSet<String>());
					}
					
					list.get(name.getText()).add(value.getText());
				}
			}
		}
		return list;
	}

	
	/**
	 * validateCredentials - Sends an empty query and returns the server message, if any.
	 * 
	 * @param operation
	 * @return
	 * @throws ServiceManagerException
	 */
	public String validateCredentials(String operation) throws ServiceManagerException{
		// Sends the named list request with an empty query and returns the first message text, or
		// null if the reply has none or is empty. Authentication or host errors arrive as
		// exceptions from sendReceive.
		DocumentFactory factory = DocumentFactory.getInstance();
		Namespace scNameSpace = factory.createNamespace(SC_NAMESPACE_PREFIX,SC_NAMESPACE);
		QName qname = new QName(operation, scNameSpace);
		Element payload = factory.createElement(qname);
		 
		qname = new QName("keys", scNameSpace);
		Element keys = factory.createElement(qname);
		qname = new QName("query",null);
		Attribute query = factory.createAttribute(keys,qname,"");

		keys.add(query);
		payload.add(keys);
		
		
		Node response = sendReceive("RetrieveList", payload);
		String returnMessage = null;
		
		if (response != null) {
			Node message = response.selectSingleNode(SC_NAMESPACE_PREFIX + ":messages/" + SC_CMN_NAMESPACE_PREFIX + ":message");
			if(message != null) {
				returnMessage = message.getText();
			}
		}
		
		return returnMessage;
	}

	
	/**
	 * sendReceive
	 * 
	 * @return
	 * @throws ServiceManagerException
	 */
	public Node sendReceive(String action, Element payload) throws ServiceManagerException {
		// The payload is changed by this call: it gains the ignoreEmptyElements attribute and
		// becomes the child of the new envelope Body.
		DocumentFactory factory = DocumentFactory.getInstance();

		// ask the server not to drop empty elements from the request
		payload.add(factory.createAttribute(payload, "ignoreEmptyElements", "false"));
		
		try {
			Document doc = factory.createDocument();
			Namespace soapNameSpace = factory.createNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE);
			
			QName qname = new QName("Envelope",soapNameSpace);
			Element envelope = factory.createElement(qname);
			doc.add(envelope);
			
			qname = new QName("Body",soapNameSpace);
			Element body = factory.createElement(qname);
			envelope.add(body);
			
			body.add(payload);
	
			// Each call opens its own connection to the configured URL and asks for it to be
			// closed after the exchange.
			URL url = new URL(SC_URL);
			
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("Content-Type","text/xml; charset=UTF-8");
			// The action name is sent in double quotes, e.g. "Create" becomes "\"Create\"".
			conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			conn.setRequestProperty("Authorization", "Basic " + SC_CREDS);
			conn.setRequestProperty("Connection", "close");
	
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			// The writer uses UTF-8 to match the charset declared in Content-Type.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			log.debug("Request sent to Service Manager: " + doc.asXML());
			wr.write(doc.asXML());
			wr.flush();
	
			Node node = null;
			// HttpURLConnection throws IOException from getInputStream when the status is an
			// error, so error replies are read in the catch below. A fault found by getXMLDocument
			// on a successful stream also lands there and, with no error stream, is rethrown.
			try {
				node = getXMLDocument(new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")));
			} catch(IOException e) {
				// Check if there is any error description/message passed. If yes, throw it. 
				if(conn.getErrorStream() == null) {
					// No answer came to read, so the original exception is the cause
					throw e;
				}
				// An error body holding a SOAP fault makes getXMLDocument throw an IOException
				// with the fault text, which leaves this catch and reaches the outer handler. An
				// error body with a Body child and no fault is returned as a normal reply for the
				// caller's returnCode check.
				node = getXMLDocument(new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8")));
				if(node == null) {
					// The original exception is also rethrown when the error body parsed but had no
					// Body child.
					throw e;
				}
			}
			
			wr.close();
			return node;			
		} catch(UnknownHostException e) {
			throw new ServiceManagerException("Unknown Host");
		} catch (Exception e) {
			// Messages, fault texts included, are sorted by substring: any text containing "401"
			// becomes "Unauthorized Access" and any containing "500" becomes "Unknown Server
			// Error"; everything else, even null, is passed through.
			String errorMessage = e.getMessage();
			if(errorMessage != null && errorMessage.indexOf("401") != -1) {
				throw new ServiceManagerException("Unauthorized Access");
			} else if(errorMessage != null && errorMessage.indexOf("500") != -1) {
				throw new ServiceManagerException("Unknown Server Error");
			} else {
				throw new ServiceManagerException(errorMessage);
			}
		}
	}
	
	
	/**
	 * getXMLDocument
	 * 
	 * @param in
	 * @return
	 */
	private Node getXMLDocument(BufferedReader in) throws IOException, DocumentException, SAXException {
		// The reader is set not to expand external general or parameter entities and not to load
		// an external DTD.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		try {
			doc = reader.read(in);
		} finally {
			// The reader is closed even when parsing fails.
			in.close();
		}

		// These declarations let the soapenv, pws and cmn XPath prefixes used here and by callers
		// resolve against the reply document.
		doc.getRootElement().add(DocumentHelper.createNamespace(SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SC_NAMESPACE_PREFIX, SC_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SC_CMN_NAMESPACE_PREFIX, SC_CMN_NAMESPACE));


		// Takes the first element inside Body wherever Body sits; null when there is none, which
		// callers report as a connection error.
		Node node = doc.selectSingleNode("//" + SOAP_NAMESPACE_PREFIX + ":Body/*");
		log.debug("Response received from Service Manager: " + doc.asXML());
		
		// The unprefixed path matches only a faultstring element in no namespace. The fault check
		// runs after the Body child is chosen, so a fault always throws, with its text as the
		// message.
		Node errorNode = doc.selectSingleNode("//faultstring");
		if(errorNode != null) {
			throw new IOException(errorNode.getText());
		}

		return node;
	}
	
}
