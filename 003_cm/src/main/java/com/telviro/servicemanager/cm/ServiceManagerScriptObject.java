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
 * Provides base functionality required to integrate with HP Service Manager.
 */
public class ServiceManagerScriptObject {

	/**
	 * The ws and cmn prefixes are also written literally in XPath strings such as
	 * ws:messages/cmn:message and ws:instance. Changing these constants means changing those
	 * strings as well.
	 */
	private final String      SOAP_NAMESPACE_PREFIX      = "soapenv";
	private final String      SOAP_NAMESPACE             = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String      SM_NAMESPACE_PREFIX        = "ws";
	private final String      SM_NAMESPACE               = "http://servicecenter.peregrine.com/PWS";
	private final String      SM_CMN_NAMESPACE           = "http://servicecenter.peregrine.com/PWS/Common";
	private final String      SM_CMN_NAMESPACE_PREFIX    = "cmn";
	private final String 	  SM_DEFAULT_ACTIVITY_TYPE   = "xMatters";
	
	private String sm_url;
	private String sm_creds;
	private String sm_user;

	/**
	 * A single SimpleDateFormat is shared by the instance, and SimpleDateFormat is not
	 * thread-safe. One instance must not run annotateChange from several threads at once. The
	 * offset comes from the JVM's default time zone.
	 */
	private final SimpleDateFormat xmlFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");

	private final Log log = LogFactory
			.getLog(ServiceManagerScriptObject.class);

	/**
	 * Creates an integration client for Service Manager. Before performing
	 * any other task you must call initializeClient to pass the web service
	 * URL, username, and password for the Service Manager instance.
	 */
	public ServiceManagerScriptObject() {

	}

	/**
	 * Creates a Service Manager script object configured with the URL,
	 * username and password provided.
	 * 
	 * @param url
	 * @param user
	 * @param password
	 */
	public ServiceManagerScriptObject(String url, String user, String password)
	
	{
		initializeClient(url,user,password);
	}

	/**
	 * Stores the web service URL and username, and prepares the Basic
	 * authentication credentials used for subsequent requests.
	 * 
	 * @param url
	 * @param user
	 * @param password
	 */

	public void initializeClient(String url, String user, String password)
	{
		this.sm_url = url;
		this.sm_user = user;
		// The password is kept only in this encoded form, so changing it means calling
		// initializeClient again. A null user or password is encoded as the text "null".
		this.sm_creds = Base64Encoder.encode(user + ":" + password);
	}
	
	/**
	 * Approves a change request in Service Manager.
	 * A default activity of "xMatters" is appended to the update action.  
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public List<String> approveChange(String changeId, String message) throws ServiceManagerException {
		return approveChange(changeId, SM_DEFAULT_ACTIVITY_TYPE, message);
	}

	/**
	 * Approves a change request in Service Manager.
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public List<String> approveChange(String changeId, String type, String message) throws ServiceManagerException {
		Map<String,Object> fields = new LinkedHashMap<String,Object>();
		// The approval is sent before the activity is added. If annotateChange throws, the
		// approval already stands and its messages are not returned.
		List<String> messages = approveChange(changeId,fields);
		
		// add a change activity with the given message as the description
		annotateChange(changeId, type, message);
		
		return messages;
	}
	
	/**
	 * Approves a change request in Service Manager with the desired fields
	 * set as described by the option <paramref name="fields" />.
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public List<String> approveChange(String changeId, Map<String,Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		// An empty fields map leaves instance empty, so only the ChangeID key identifies what to
		// approve.
		addChangeFields(instance, fields);
		
		return approveChange(changeId,instance);
	}
	
	/**
	 * Approves a change request in Service Manager with the desired fields
	 * set as described by <paramref name="instance" />.
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public List<String> approveChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory
				.createElement(new QName("ApproveChangeRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		Element changeID = factory.createElement(new QName(
				"ChangeID", smNameSpace));
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		// instance is moved into this request, so the caller's element must not already belong to
		// another element.
		model.add(instance);

		Node response = sendReceive("Approve", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Only a returnCode of "0" counts as success; a missing returnCode counts as failure.
			// The exception text is the first message under ws:messages, or a generic text when
			// there is none.
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return getUserMessages(response);
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}
	
	/**
	 * Denies a change request in Service Manager.
	 * A default activity of "xMatters" is appended to the update action.  
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public List<String> denyChange(String changeId, String message) throws ServiceManagerException {
		return denyChange(changeId, SM_DEFAULT_ACTIVITY_TYPE, message);
	}
	
	/**
	 * Denies a change request in Service Manager. 
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public List<String> denyChange(String changeId, String type, String message) throws ServiceManagerException {
		Map<String,Object> fields = new LinkedHashMap<String,Object>();
		// The denial is sent before the activity is added. If annotateChange throws, the denial
		// already stands and its messages are not returned.
		List<String> messages = denyChange(changeId,fields);
		
		// add a change activity with the given message as the description
		annotateChange(changeId, type, message);
		
		
		return messages;
	}	

	/**
	 * Denies a change request in Service Manager with the desired fields
	 * set as described by the option <paramref name="fields" />.
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public List<String> denyChange(String changeId, Map<String,Object> fields) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		// An empty fields map leaves instance empty, so only the ChangeID key identifies what to
		// deny.
		addChangeFields(instance, fields);
		
		return denyChange(changeId,instance);
	}
	
	/**
	 * Denies a change request in Service Manager with the desired fields
	 * set as described by <paramref name="instance" />.
	 * Returns informational messages, if any, received from the server.
	 * 
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public List<String> denyChange(String changeId, Element instance) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory.createElement(new QName("DenyChangeRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		Element changeID = factory.createElement(new QName(
				"ChangeID", smNameSpace));
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Deny", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			if (returnCode != null && "0".equals(returnCode.getText())) {
				return getUserMessages(response);
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}
	
	/**
	 * Gets the user messages from the response.
	 * 
	 * @param response
	 * @return list of user messages present in the response.
	 */
	private List<String> getUserMessages (Node response){
			
		List<String> userMessages = new ArrayList<String>();
		
		// A null response gives an empty list.
		if(null != response) {
			// A path starting with // searches the whole response document, not only below
			// response, so every cmn:message in it is collected.
			List<Node> messages = response.selectNodes("//cmn:message");
			for (Node message: messages) {
				userMessages.add(message.getText());
			}
		}
		
		return userMessages;
	}
	

	/**
	 * Retracts a change request from Service Manager.
	 * A default activity of "xMatters" is appended to the update action.  
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public void retractChange(String changeId, String message) throws ServiceManagerException {
		retractChange(changeId, SM_DEFAULT_ACTIVITY_TYPE, message);
	}
	
	/**
	 * Retracts a change request from Service Manager.
	 * @param changeId
	 * @throws ServiceManagerException
	 */
	public void retractChange(String changeId, String type, String message) throws ServiceManagerException {
		Map<String,Object> fields = new LinkedHashMap<String,Object>();
		// The retraction is sent before the activity is added. If annotateChange throws, the
		// retraction already stands.
		retractChange(changeId,fields);
		
		// add a change activity with the given message as the description
		annotateChange(changeId, type, message);
	}

	/**
	 * Retracts a change request from Service Manager with the desired fields
	 * set as described by <paramref name="fields" />.
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void retractChange(String changeId, Map<String, Object> fields)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		addChangeFields(instance, fields);

		retractChange(changeId, instance);
	}

	/**
	 * Retracts a change request from Service Manager with the desired fields
	 * set as described by <paramref name="instance" />.
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void retractChange(String changeId, Element instance)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory
				.createElement(new QName("RetractChangeRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		Element changeID = factory.createElement(new QName(
				"ChangeID", smNameSpace));
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Retract", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Same returnCode rule as approveChange. Nothing is returned on success; any other
			// code throws.
			if (returnCode != null && "0".equals(returnCode.getText())) {
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	/**
	 * Adds the provided annotation to the change request in Service Manager.
	 * This is equivalent to annotateChange(changeId, "xMatters", SM_USERNAME,
	 * description) where SM_USERNAME is the username used to authenticate this
	 * instance to Service Manager.
	 * 
	 * @param changeId
	 * @param description
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, String description)
			throws ServiceManagerException {
		annotateChange(changeId, SM_DEFAULT_ACTIVITY_TYPE, description);
	}
	
	/**
	 * Adds the provided annotation to the change request in Service Manager.
	 * This is equivalent to annotateChange(changeId, 'type', SM_USERNAME,
	 * description) where SM_USERNAME is the username used to authenticate this
	 * instance to Service Manager.
	 * 
	 * @param changeId
	 * @param description
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, String type, String description)
			throws ServiceManagerException {
		annotateChange(changeId, type, sm_user, description);
	}

	/**
	 * Adds the provided annotation by the provided operator to the change
	 * request in Service Manager. This is equivalent to calling
	 * 
	 * <pre>
	 * Map<String,Object> fields = new LinkedHashMap<String,Object>();
	 * fields.put(&quot;ChangeNumber&quot;, changeId);
	 * fields.put(&quot;Type&quot;, type);
	 * fields.put(&quot;DateStamp&quot;, currentDate);
	 * fields.put(&quot;Operator&quot;, operator);
	 * 
	 * List<String> descriptionArray = new ArrayList<String>();
	 * descriptionArray.add(description);
	 * 
	 * fields.put(&quot;Description&quot;, descriptionArray);
	 * annotateChange(changeId, fields);
	 * </pre>
	 * 
	 * where currentDate is the current time in ISO-8601 format.
	 * 
	 * @param changeId
	 * @param type
	 * @param operator
	 * @param description
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, String type, String operator,
			String description) throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		// ChangeNumber is the only link from the new activity to its change, since the activity
		// request sends empty keys.
		fields.put("ChangeNumber", changeId);
		fields.put("Type", type);

		// SimpleDateFormat's Z pattern writes the offset without a colon. The text is split before
		// its last two characters and rejoined, so a value ending in -0500 becomes one ending in
		// -05:00, the ISO-8601 form the date fields require. This relies on the formatted text
		// always ending in a four-digit offset.
		String xmlDate = xmlFormat.format(new Date());
		String tzEnd = xmlDate.substring(xmlDate.length() - 2);
		String tzStart = xmlDate.substring(0, xmlDate.length() - 2);
		xmlDate = tzStart + ":" + tzEnd;
		fields.put("DateStamp", xmlDate);
		fields.put("Operator", operator);

		List<String> descriptionArray = new ArrayList<String>();
		// Description goes as a one-item list, which produces a Description element nested in
		// Description.
		descriptionArray.add(description);

		fields.put("Description", descriptionArray);
		annotateChange(changeId, fields);
	}

	/**
	 * Adds an annotation to a change request in Service Manager. The fields
	 * provided will be set on the new change activity including the text of the
	 * annotation. Fields should be organized in the same hierchy as the XML web
	 * service request. Field names do not contain any namespace prefixes. For
	 * instance Logicals=true&amp;Physicals=false would be passed as <instance><b>Logicals</b>true</b><b>Physicals</b>false</b></instance>.
	 * These values can also be grouped by using key/value pairs in the map. For
	 * example, to access the field Relation from the Location Details you would
	 * use a map along the lines of:
	 * <P>
	 * <span class="CODE"><b>fields.put(&quot;Location
	 * Details&quot;,locMap);<br>
	 * locMap.put(&quot;Relation&quot;,&quot;Equipment
	 * Below&quot;);</b></span>
	 * </p>
	 * This would result in <instance><b>Location
	 * Details</b><b>Relation</b>Equipment Below</b></instance>
	 * <p>
	 * Fields with multiple values (such as description) can be referenced by
	 * providing an array list as the value. The format mentioned above applies.
	 * </p>
	 * <p>
	 * Please note that these field names must match the web service names used
	 * by Service Manager. Field names are case sensitive. In addition, any date
	 * fields must be in ISO-8601 format (e.g., 2006-05-04T18:13:51.00-05:00)
	 * </p>
	 * 
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, Map<String, Object> fields)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		addChangeFields(instance, fields);

		annotateChange(changeId, instance);
	}

	/**
	 * Adds an annotation to a change request in Service Manager. This method
	 * allows a DOM4J element to contain the information passed to annotateChange.
	 * The instance name should be the same as annotateChange's instance element.
	 * API users are responsible for knowing the structure of the XML Web
	 * service request.
	 * 
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void annotateChange(String changeId, Element instance)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory
				.createElement(new QName("CreateChangeActivityRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));

		// keys stays empty, so changeId does not reach this request. The change is identified only
		// by the ChangeNumber field inside instance.
		payload.add(model);
		model.add(keys);
		model.add(instance);

		Node response = sendReceive("Create", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Same returnCode rule as approveChange; only failure has an effect.
			if (returnCode != null && "0".equals(returnCode.getText())) {
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	/**
	 * Updates an existing change request in Service Manager. The message is
	 * not sent.
	 * 
	 * @param changeId
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String message)
			throws ServiceManagerException {

		// With status and assignee both null the fields map stays empty. addChangeFields then adds
		// nothing and an empty instance is sent; message is not used.
		updateChange(changeId, message, null, null);
	}
	
	/**
	 * Updates an existing change request in Service Manager, setting the
	 * status and an empty assignee.
	 * 
	 * @param changeId
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String message, String status)
			throws ServiceManagerException {

		// An empty assignee, not null, makes the header section be sent, with an AssignedTo
		// element of empty text.
		updateChange(changeId, message, status, "");
	}


	/**
	 * Updates an existing change request in Service Manager and sets the
	 * status and assignee fields.
	 * 
	 * @param changeId
	 * @param message
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, String message,
			String status, String assignee) throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		Map<String, Object> header = new LinkedHashMap<String, Object>();

		// The header map is attached when status or assignee is given; with both null no header
		// is sent.
		if (status != null || assignee != null) {
			fields.put("header", header);
		}
		if (status != null) {
			header.put("Status", status);
		}
		if (assignee != null) {
			header.put("AssignedTo", assignee);
		}

		updateChange(changeId, fields);
	}

	/**
	 * Updates a change request in Service Manager with the provided change fields.
	 * Fields should be organized in the same hierchy as the XML web service
	 * request. Field names do not contain any namespace prefixes. For instance
	 * Logicals=true&amp;Physicals=false would be passed as <instance><b>Logicals</b>true</b><b>Physicals</b>false</b></instance>.
	 * These values can also be grouped by using key/value pairs in the map. For
	 * example, to access the field Relation from the Location Details you would
	 * use a map along the lines of:
	 * <P>
	 * <span class="CODE"><b>fields.put(&quot;Location
	 * Details&quot;,locMap);<br>
	 * locMap.put(&quot;Relation&quot;,&quot;Equipment
	 * Below&quot;);</b></span>
	 * </p>
	 * This would result in <instance><b>Location
	 * Details</b><b>Relation</b>Equipment Below</b></instance>
	 * <p>
	 * Fields with multiple values (such as description) can be referenced by
	 * providing an array list as the value. The format mentioned above applies.
	 * </p>
	 * <p>
	 * Please note that these field names must match the web service names used
	 * by Service Manager. Field names are case sensitive. In addition, any date
	 * fields must be in ISO-8601 format (e.g., 2006-05-04T18:13:51.00-05:00)
	 * </p>
	 * 
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, Map<String, Object> fields)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		addChangeFields(instance, fields);

		updateChange(changeId, instance);
	}

	/**
	 * Updates an existing change request in Service Manager. This method allows
	 * a DOM4J element to contain the information passed to updateChange. The
	 * instance name should be the same as updateChange's instance element. API
	 * users are responsible for knowing the structure of the XML Web service
	 * request.
	 * 
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void updateChange(String changeId, Element instance)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory
				.createElement(new QName("UpdateChangeRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		Element changeID = factory.createElement(new QName(
				"ChangeID", smNameSpace));
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Update", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Same returnCode rule as approveChange; only failure has an effect.
			if (returnCode != null && "0".equals(returnCode.getText())) {
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	/**
	 * Closes a pending change in Service Manager with the provided
	 * resolution.
	 * 
	 * @param changeId
	 * @param resolution
	 * @param fixType not used
	 * @throws ServiceManagerException
	 */
	public void closeChange(String changeId, String resolution, String fixType)
			throws ServiceManagerException {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		List<String> resolutions = new ArrayList<String>();
		resolutions.add(resolution);
		
		// Resolution is passed as a list, so it is written as Resolution holding one Resolution
		// child.
		fields.put("Resolution", resolutions);
		closeChange(changeId, fields);
	}

	/**
	 * Closes a pending change in Service Manager with the provided fields.
	 * <p>
	 * Fields with multiple values (such as resolution) can be referenced by
	 * providing an array list as the value.
	 * 
	 * @param changeId
	 * @param fields
	 * @throws ServiceManagerException
	 */
	public void closeChange(String changeId, Map<String, Object> fields)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element instance = factory
				.createElement(new QName("instance", smNameSpace));
		addChangeFields(instance, fields);

		closeChange(changeId, instance);
	}

	/**
	 * Closes a pending change in Service Manager. This method allows a
	 * DOM4J Element to contain the information passed to closeChange. The
	 * instance name should be the same as closeChange's instance element. API
	 * users are responsible for knowing the structure of the XML Web service
	 * request.
	 * 
	 * @param changeId
	 * @param instance
	 * @throws ServiceManagerException
	 */
	public void closeChange(String changeId, Element instance)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory
				.createElement(new QName("CloseChangeRequest",
						smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		Element changeID = factory.createElement(new QName(
				"ChangeID", smNameSpace));
		changeID.setText(changeId);

		payload.add(model);
		model.add(keys);
		keys.add(changeID);
		model.add(instance);

		Node response = sendReceive("Close", payload);

		if (response != null) {
			Node returnCode = response.selectSingleNode("@returnCode");
			// Same returnCode rule as approveChange; only failure has an effect.
			if (returnCode != null && "0".equals(returnCode.getText())) {
			} else {
				Node message = response
						.selectSingleNode("ws:messages/cmn:message");
				if (message != null) {
					throw new ServiceManagerException(
							message.getText());
				} else {
					throw new ServiceManagerException(
							"Unable to update ticket.");
				}
			}
		} else {
			throw new ServiceManagerException("Connection Error");
		}
	}

	/**
	 * Adds fields from a Map into a DOM4J element. Field names prefixed with
	 * "header,", "middle,", "description.structure," or "close," are placed
	 * under the matching section element.
	 * 
	 * @param root
	 * @param fields
	 * @throws ServiceManagerException
	 */
	private void addChangeFields(Element root, Map<String, Object> fields)
			throws ServiceManagerException {
		// Returning here leaves root with no section elements at all. A non-empty map always
		// appends all four sections, even empty ones, after the plain fields.
		if (fields == null || fields.isEmpty()) {
			return;
		}
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element header = factory.createElement(new QName("header",
				smNameSpace));
		Element middle = factory.createElement(new QName("middle",
				smNameSpace));
		Element description = factory.createElement(new QName(
				"description.structure", smNameSpace));
		Element close = factory.createElement(new QName("close",
				smNameSpace));

		// Map iteration order sets element order in the request, which is why the callers in this
		// class build fields with LinkedHashMap.
		for (String name : fields.keySet()) {
			// The element takes the name without its "section," prefix, which is no valid XML name
			String elementName = name.substring(name.indexOf(",") + 1);
			Element field = factory.createElement(new QName(elementName,
					smNameSpace));

			Object value = fields.get(name);

			// A nested map becomes a nested element. The recursive call also appends its own
			// header, middle, description.structure and close sections inside that element.
			if (value instanceof Map) {
				addChangeFields(field, (Map<String, Object>) value);
			} else if (value instanceof List) {
				for (String v : (List<String>) value) {
					Element listField = factory.createElement(new QName(
							elementName, smNameSpace));
					listField.setText(v);
					field.add(listField);
				}
			} else {
				// A null map value throws NullPointerException here, so field maps must not hold
				// null values.
				field.setText(value.toString());
			}

			// Sections are matched with contains, not a prefix test, and replace removes every
			// occurrence. When a name holds more than one marker, the order of these checks
			// decides its section. For example, "header,Status" becomes a Status element inside
			// header.
			if (name.contains("header,")) {
				field.setName(name.replace("header,", ""));
				header.add(field);
			} else if (name.contains("middle,")) {
				field.setName(name.replace("middle,", ""));
				middle.add(field);
			} else if (name.contains("description.structure,")) {
				field.setName(name.replace("description.structure,",
						""));
				description.add(field);
			} else if (name.contains("close,")) {
				field.setName(name.replace("close,", ""));
				close.add(field);
			} else {
				root.add(field);
			}
		}
		root.add(header);
		root.add(middle);
		root.add(description);
		root.add(close);
	}
	
	/**
	 * Performs a change query via a ServiceManagerQuery
	 * 
	 * @param query
	 * @return
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> queryChange(ServiceManagerQuery query)
			throws ServiceManagerException {
		return queryChange(query.getQuery());
	}

	/**
	 * Queries Service Manager for a list of changes based on a set of criteria
	 * defined by a query string. Returns list of changes. See
	 * {@link com.telviro.servicemanager.cm.ServiceManagerQuery} for the
	 * formatting of the query string.
	 * 
	 * @param queryString
	 * @return Service Manager change
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> queryChange(String queryString)
			throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		/* Build XML to send to SOAP Consumer. */
		Element payload = factory.createElement(new QName(
				"RetrieveChangeList", smNameSpace));
		Element model = factory.createElement(new QName("model",
				smNameSpace));
		Element keys = factory.createElement(new QName("keys",
				smNameSpace));
		// An attribute with no namespace yields a plain query attribute on keys.
		Attribute query = factory.createAttribute(keys, new QName("query",
				null), queryString);

		payload.add(model);
		model.add(keys);
		keys.add(query);

		Node response = sendReceive("RetrieveList", payload);

		List<ServiceManagerChange> changeList = new ArrayList<ServiceManagerChange>();
		if(response != null){
			// Unlike the update methods, a non-zero returnCode gives an empty list here rather
			// than an exception. A missing returnCode is treated as success.
			if(((DefaultElement)response).attribute("returnCode")!=null  
					&& !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0"))
				return changeList;
			List<Node> changes = response.selectNodes("ws:instance");
			for (Node change : changes) {
				// Instances without content are skipped.
				if (change.hasContent()) {
					changeList.add(new ServiceManagerChange(change));
				}

			}
		}
		return changeList;
	}

	/**
	 * Retrieves change records by sending the given action with the change ID
	 * as the key element named idTokenName.
	 * 
	 * @param changeID
	 * @param action
	 * @param idTokenName
	 * @return
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> getChangeRecords(String changeID, String action, String idTokenName) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		Element payload = factory.createElement(new QName(action,
				smNameSpace));

		Element keys = factory.createElement(new QName("keys",
				smNameSpace));

		Element changeIDEl = factory.createElement(new QName(
				idTokenName, smNameSpace));
		changeIDEl.setText(changeID);

		// keys sits directly under the action element, with no model wrapper. The SOAPAction is
		// always RetrieveList, whatever action is named.
		payload.add(keys);
		keys.add(changeIDEl);
		Node response = sendReceive("RetrieveList", payload);

		List<ServiceManagerChange> records = new ArrayList<ServiceManagerChange>();
		if(response != null){
			if(((DefaultElement)response).attribute("returnCode")!=null  
					&& !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0"))
				return records;
			
			List<Node> changes = response.selectNodes("ws:instance");
			for (Node change : changes) {
				if (change.hasContent()) {
					records.add(new ServiceManagerChange(change));
				}

			}
		}
		return records;
	}

	public List<ServiceManagerChange> getChangeRecords(String changeID, String action) throws ServiceManagerException {
		// The key element is named ChangeID by default.
		return getChangeRecords(changeID, action, "ChangeID");

	}
	
	public SortedSet<String> getSortedList(String operation, String queryString, String elementName) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		QName qname = new QName(operation, smNameSpace);
		
		Element payload = factory
				.createElement(qname);
		
		qname = new QName("keys", smNameSpace);
		
		Element keys = factory
				.createElement(qname);
		
		qname = new QName("query", null);
		
		Attribute query = factory.createAttribute(keys, qname, queryString);

		keys.add(query);
		payload.add(keys);
	
		Node response = sendReceive("RetrieveList", payload);
		
		// Comparing without case also makes values that differ only in case count as equal. Of
		// "Email" and "EMAIL", only the one seen first is kept.
		SortedSet<String> list = new TreeSet<String>(
					new Comparator<String>()
					    {

						       public int compare(String a, String b)
						        {
						            return a.compareToIgnoreCase(b);
						        }
					    }
					);
		// returnCode is not checked here; a failed response simply yields no instances and an
		// empty set.
		if(response != null) {
			List<Node> nodes = response.selectNodes("ws:instance");
			 for (Node instance : nodes) {
				Node value = instance.selectSingleNode("ws:"+elementName);

				 if(value != null) {
					 list.add(value.getText());
				 }
			 }
		}
		log.debug("finished retrieving service names");
		return list;
	}
	
	
	public Collection<Map<String,String>> getValueMap(String operation, String queryString) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();
		
		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);
		
		QName qname = new QName(operation, smNameSpace);
		
		Element payload = factory
				.createElement(qname);
		
		qname = new QName("keys", smNameSpace);
		
		Element keys = factory
				.createElement(qname);
		
		qname = new QName("query", null);
		
		Attribute query = factory.createAttribute(keys, qname, queryString);
		
		keys.add(query);
		payload.add(keys);
	
		Node response = sendReceive("RetrieveList", payload);
		
		Collection<Map<String,String>> list = new ArrayList<Map<String,String>>();
		if(response != null) {
			List<Node> nodes = response.selectNodes("ws:instance");
			 for (Node instance : nodes) {
				 Map<String,String> map = new LinkedHashMap<String,String>();
				 List<Node> fields = instance.selectNodes("*");
				 
				 for(Node field : fields) {
					 // For a field with child elements, such as a multi-valued list, only the
					 // first child's text is kept. Keys are local names without prefix, and a
					 // repeated field name keeps its last value.
					 Node firstValue = field.selectSingleNode("*");
					 if(firstValue == null) {
						 map.put(field.getName(), field.getText());
					 } else {
						 map.put(field.getName(), firstValue.getText());
					 }
				 }
				 
				 // Instances with no child elements are left out of the result.
				 if(!map.isEmpty()) {
					 list.add(map);
				 }
			 }
		}
		return list;
	}
	
	public Map<String,Collection<String>> getGroupedList(String operation, String queryString, String valueElement, String groupElement) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		QName qname = new QName(operation, smNameSpace);
		
		Element payload = factory
				.createElement(qname);
		
		qname = new QName("keys", smNameSpace);
		
		Element keys = factory
				.createElement(qname);
		
		qname = new QName("query", null);
		
		Attribute query = factory.createAttribute(keys, qname, queryString);

		keys.add(query);
		payload.add(keys);
	
		Node response = sendReceive("RetrieveList", payload);
		
		// Group order follows HashMap and is unspecified. Values within a group are kept in
		// case-sensitive natural order, with duplicates removed.
		Map<String,Collection<String>> list = new HashMap<String,Collection<String>>();
		if(response != null) {
			List<Node> nodes = response.selectNodes("ws:instance");
			 for (Node instance : nodes) {
				 Node name = instance.selectSingleNode("ws:"+groupElement); 
				 Node value = instance.selectSingleNode("ws:"+valueElement);
				
				 // Instances lacking either the group or the value element are skipped.
				 if(name != null && value != null) {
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
	 * Runs the given retrieve operation with the query string using the
	 * configured credentials and returns the matching records. An empty list
	 * is returned when the server reports a non-zero return code.
	 * 
	 * @param operation
	 * @param queryString
	 * @return
	 * @throws ServiceManagerException
	 */
	public List<ServiceManagerChange> validateCredentials(String operation, String queryString) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		Namespace smNameSpace = factory.createNamespace(
				SM_NAMESPACE_PREFIX, SM_NAMESPACE);

		QName qname = new QName(operation, smNameSpace);
		
		Element payload = factory
				.createElement(qname);
		
		qname = new QName("keys", smNameSpace);
		
		Element keys = factory
				.createElement(qname);
		
		qname = new QName("query", null);
		
		Attribute query = factory.createAttribute(keys, qname, queryString);

		keys.add(query);
		payload.add(keys);

		Node response = sendReceive("RetrieveList", payload);

		List<ServiceManagerChange> groups = new ArrayList<ServiceManagerChange>();
		if(response != null){
			// Same returnCode rule as queryChange: a non-zero code gives an empty list, and a
			// missing one is treated as success.
			if(((DefaultElement)response).attribute("returnCode")!=null 
					&& !((DefaultElement)response).attribute("returnCode").getStringValue().equals("0"))
				return groups;
			
			List<Node> changes = response.selectNodes("ws:instance");
			for (Node change : changes) {
				if (change.hasContent()) {
					groups.add(new ServiceManagerChange(change));
				}

			}
		}
		return groups;
	
	}
	
	public Node sendReceive (String action, Element payload) throws ServiceManagerException {
		DocumentFactory factory = DocumentFactory.getInstance();

		// The attribute is added to the caller's payload, and the payload is then moved under
		// Body. The payload, and any instance inside it, must therefore not already have a parent:
		// dom4j refuses to add a node that belongs to another branch.
		payload.add(factory.createAttribute(payload, "ignoreEmptyElements",
				"false"));

		try {
			Document doc = factory.createDocument();

			Namespace soapNameSpace = factory.createNamespace(
					SOAP_NAMESPACE_PREFIX, SOAP_NAMESPACE);

			QName qname = new QName("Envelope", soapNameSpace);
			Element envelope = factory.createElement(qname);
			doc.add(envelope);
			
			qname = new QName("Body", soapNameSpace);
			Element body = factory.createElement(qname);
			envelope.add(body);
			body.add(payload);

			// sm_url and sm_creds stay null until initializeClient runs, so no request can succeed
			// before that.
			URL url = new URL(sm_url);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();

			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// The SOAPAction value is sent wrapped in double quotes, for example "Update".
			conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
			conn.setRequestProperty("Authorization", "Basic " + sm_creds);
			conn.setRequestProperty("Connection", "close");
			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream(), "UTF-8");

			log.debug("Request sent to Service Manager: " + doc.asXML());

			wr.write(doc.asXML());
			wr.flush();

			Node node = null;
			try {
				node = getXMLDocument(new BufferedReader(
						new InputStreamReader(conn
								.getInputStream(), "UTF-8")));
			} catch (IOException e) {
				// HttpURLConnection throws on an error status, such as the 500 a SOAP fault comes
				// back with, so the body is read from the error stream instead. If that body
				// parses but has no element in Body, the original exception is rethrown. A
				// faultstring in it surfaces as the IOException thrown by getXMLDocument. With no
				// answer to read, the original exception is rethrown at once.
				if (conn.getErrorStream() == null) {
					throw e;
				}
				node = getXMLDocument(new BufferedReader(
						new InputStreamReader(conn
								.getErrorStream(), "UTF-8")));
				if (node == null) {
					throw e;
				}
			}
			wr.close();
			return node;
		} catch (UnknownHostException e) {
			throw new ServiceManagerException(
					"Unknown Host");
		} catch (Exception e) {
			// Return more descriptive messages from the Service Manager Web Service.
			if (e.getMessage() != null && e.getMessage().indexOf("401") != -1) {
				// The status codes are found by a plain substring test on the exception text. Any
				// message that merely contains 401 or 500, including a fault string, is replaced
				// by these generic texts and its own text is lost.
				throw new ServiceManagerException(
						"Unauthorized Access");
			} else if (e.getMessage() != null && e.getMessage().indexOf("500") != -1) {
				throw new ServiceManagerException(
						"Unknown Server Error");
			} else {
				// Messages mentioning neither code, including faults carried up from
				// getXMLDocument, keep their own text.
				throw new ServiceManagerException(e.getMessage());
			}
		}
	}

	/**
	 * Parses the server's response and returns the first element of the SOAP
	 * body.
	 * 
	 * @param in
	 * @return
	 * @throws IOException if the response contains a SOAP fault
	 * @throws DocumentException 
	 * @throws SAXException
	 */
	@SuppressWarnings("unchecked")
	private Node getXMLDocument(BufferedReader in) throws IOException,
			DocumentException, SAXException
	{

		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs in server responses
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
	    try {
	    	doc = reader.read(in);
	    } finally {
	    	in.close();
	    }
		
	    // Declaring soapenv, ws and cmn on the root lets the prefixed XPath expressions here and
	    // in the callers be written with these fixed prefixes.
	    doc.getRootElement().add(DocumentHelper.createNamespace(SOAP_NAMESPACE_PREFIX,
	    		SOAP_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SM_NAMESPACE_PREFIX,
				SM_NAMESPACE));
		doc.getRootElement().add(DocumentHelper.createNamespace(SM_CMN_NAMESPACE_PREFIX,
				SM_CMN_NAMESPACE));		
		
		// This is the first element inside the SOAP Body, the operation's response that carries
		// returnCode. It is null when Body has no element child, and the update methods then
		// report a connection error.
		Node node = doc.selectSingleNode("//"+SOAP_NAMESPACE_PREFIX+":Body/*");
		log.debug("Response received from Service Manager: " + doc.asXML());

		// If there is an error we will throw an exception
		Node errorNode = doc.selectSingleNode("//faultstring");
		// faultstring is searched without a prefix because SOAP 1.1 leaves it unqualified. A fault
		// anywhere in the document becomes an IOException carrying its text, even when a Body
		// element was found.
		if (errorNode != null) {
			throw new IOException(errorNode.getText());
		}

		return node;
	}	
}
