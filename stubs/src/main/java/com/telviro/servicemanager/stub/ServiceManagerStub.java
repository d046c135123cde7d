/*
 * Stand-in for the Service Manager web service, for this project's tests and examples only. It is
 * not the real service: a small SOAP 1.1 server on the JDK's HTTP server that keeps its records in
 * memory, starts them from servicemanager-data.xml, and computes each answer from them and from
 * the request.
 */
package com.telviro.servicemanager.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers SOAP requests named verb + table + optional "List" + optional "Request", e.g.
 * CreateIncidentRequest or RetrieveChangeList, after checking the HTTP Basic credentials it was
 * started with.
 */
public class ServiceManagerStub {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String PWS = "http://servicecenter.peregrine.com/PWS";
	static final String CMN = "http://servicecenter.peregrine.com/PWS/Common";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	private static final Pattern REQUEST = Pattern.compile(
			"(Create|Update|Resolve|Close|Approve|Deny|Retract|Retrieve)"
			+ "(Incident|ChangeActivity|Change|Category|Subcategory|ProblemType|ProductType)(List)?(Request)?");
	/** Follows a separator that stands outside double quotes: an even number of quotes comes after it. */
	private static final String OUTSIDE_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
	/** One query clause: name op "value", or a bare name that means the field is "true". */
	private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.,]+)\\s*(?:(=|<>|#|like)\\s*\"(.*)\")?\\s*");
	private static final Set<String> SECTIONS = Set.of("header", "middle", "description.structure", "close");
	private static final Map<String, String> PAST = Map.of("Create", "created", "Update", "updated",
			"Resolve", "resolved", "Close", "closed", "Approve", "approved", "Deny", "denied", "Retract", "retracted");
	/** The field and value each verb sets on the record after merging the instance. */
	private static final Map<String, String[]> SETS = Map.of("Resolve", new String[] { "Status", "Resolved" },
			"Close", new String[] { "Status", "Closed" }, "Approve", new String[] { "ApprovalStatus", "approved" },
			"Deny", new String[] { "ApprovalStatus", "denied" }, "Retract", new String[] { "ApprovalStatus", "retracted" });

	private final HttpServer server;
	private final String credentials;
	private final Document store;
	private final Map<String, List<Element>> tables = new HashMap<>();
	private int nextIncident = 10001;

	/** Starts the stand-in: port, user, password. */
	public static void main(String[] args) throws Exception {
		ServiceManagerStub stub = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Service Manager stand-in listening on " + stub.getUrl());
	}

	/** Starts a stand-in on this machine's loopback address; port 0 takes a free port. */
	public static ServiceManagerStub start(int port, String user, String password) throws IOException {
		return new ServiceManagerStub(port, user, password);
	}

	private ServiceManagerStub(int port, String user, String password) throws IOException {
		credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = ServiceManagerStub.class.getResourceAsStream("/servicemanager-data.xml")) {
			store = parse(in);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		for (Element row : children(store.getDocumentElement())) {
			table(row.getLocalName()).add(row);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/sm/ws";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, "text/html",
						"<html><head><title>Unauthorized</title></head><body><h1>Unauthorized</h1></body></html>");
				return;
			}
			Document reply;
			int status = 200;
			try {
				reply = answer(parse(exchange.getRequestBody()));
			} catch (SAXException | IllegalArgumentException e) {
				reply = fault(e.getMessage());
				status = 500;
			}
			send(exchange, status, "text/xml; charset=UTF-8", serialize(reply));
		} finally {
			exchange.close();
		}
	}

	private Document answer(Document request) {
		Element body = first(request.getDocumentElement(), "Body");
		List<Element> inBody = body == null ? List.of() : children(body);
		if (inBody.isEmpty()) {
			throw new IllegalArgumentException("No request in the SOAP Body");
		}
		Element payload = inBody.get(0);
		Matcher name = REQUEST.matcher(payload.getLocalName());
		if (!name.matches()) {
			throw new IllegalArgumentException("Unknown request " + payload.getLocalName());
		}
		String verb = name.group(1);
		String table = name.group(2);
		Element model = first(payload, "model");
		Element keys = first(model != null ? model : payload, "keys");
		Element instance = model == null ? null : first(model, "instance");

		Document reply = newDocument();
		Element response = envelope(reply, payload.getLocalName().replaceFirst("Request$", "") + "Response");
		List<Element> rows = table(table).stream().filter(row -> matches(row, keys)).collect(Collectors.toList());

		if (verb.equals("Retrieve")) {
			if (rows.isEmpty()) {
				return failed(response, "No " + table + " record matches");
			}
			response.setAttribute("returnCode", "0");
			for (Element row : rows) {
				response.appendChild(instance(reply, row));
			}
			return reply;
		}
		if (instance == null) {
			throw new IllegalArgumentException(payload.getLocalName() + " has no model/instance");
		}
		Element record;
		String described;
		if (verb.equals("Create")) {
			if (table.equals("ChangeActivity")) {
				String change = values(instance, "ChangeNumber").stream().findFirst().orElse("");
				if (table("Change").stream().noneMatch(row -> values(row, "ChangeNumber").contains(change))) {
					return failed(response, "No Change record with ChangeNumber " + change);
				}
			}
			record = copy(instance, store, false);
			Element created = reply.createElementNS(PWS, "pws:keys");
			if (table.equals("Incident")) {
				String id = "IM" + nextIncident++;
				setField(record, "IncidentID", id);
				if (values(record, "Status").isEmpty()) {
					setField(record, "Status", "Open");
				}
				created.appendChild(reply.createElementNS(PWS, "pws:IncidentID")).setTextContent(id);
			}
			table(table).add(record);
			Element answered = (Element) response.appendChild(reply.createElementNS(PWS, "pws:model"));
			answered.appendChild(created);
			answered.appendChild(instance(reply, record));
			described = String.join(" ", values(record, table.equals("Incident") ? "IncidentID" : "ChangeNumber"));
		} else {
			if (rows.isEmpty()) {
				return failed(response, "No " + table + " record with " + describe(keys));
			}
			record = rows.get(0);
			merge(record, instance);
			String[] set = SETS.get(verb);
			if (set != null) {
				setField(record, set[0], set[1]);
			}
			described = "with " + describe(keys);
		}
		response.setAttribute("returnCode", "0");
		message(response, table + " record " + described + " " + PAST.get(verb));
		return reply;
	}

	private List<Element> table(String name) {
		return tables.computeIfAbsent(name, key -> new ArrayList<>());
	}

	/** A record matches the keys' query attribute, or else has every key element's text in a field of its name. */
	private static boolean matches(Element record, Element keys) {
		if (keys == null) {
			return true;
		}
		if (keys.hasAttribute("query")) {
			return query(record, keys.getAttribute("query"));
		}
		for (Element key : children(keys)) {
			if (!values(record, key.getLocalName()).contains(key.getTextContent())) {
				return false;
			}
		}
		return true;
	}

	/** Clauses joined by " & " must all hold; groups of them joined by " | " need one to hold. Quoted values may hold either. */
	private static boolean query(Element record, String query) {
		if (query.isBlank()) {
			return true;
		}
		for (String any : query.split(" \\| " + OUTSIDE_QUOTES)) {
			boolean all = true;
			for (String clause : any.split(" & " + OUTSIDE_QUOTES)) {
				all &= clause(record, clause);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static boolean clause(Element record, String clause) {
		Matcher m = CLAUSE.matcher(clause);
		if (!m.matches()) {
			throw new IllegalArgumentException("Unreadable query clause: " + clause);
		}
		String op = m.group(2) == null ? "=" : m.group(2);
		String value = m.group(2) == null ? "true" : m.group(3);
		for (String v : values(record, m.group(1))) {
			boolean holds;
			switch (op) {
			case "=":
				holds = v.equals(value);
				break;
			case "<>":
				holds = !v.equals(value);
				break;
			case "#":
				holds = v.startsWith(value);
				break;
			default:
				holds = v.contains(value);
			}
			if (holds) {
				return true;
			}
		}
		return false;
	}

	/** The texts of every field of this name anywhere in the record; a list field gives its entries. */
	private static List<String> values(Element record, String name) {
		List<String> values = new ArrayList<>();
		NodeList found = record.getElementsByTagNameNS("*", name);
		for (int i = 0; i < found.getLength(); i++) {
			Element field = (Element) found.item(i);
			if (children(field).isEmpty()) {
				values.add(field.getTextContent());
			}
		}
		return values;
	}

	private static String describe(Element keys) {
		if (keys == null) {
			return "no keys";
		}
		return children(keys).stream().map(key -> key.getLocalName() + " " + key.getTextContent())
				.collect(Collectors.joining(", "));
	}

	/**
	 * Merges the instance's fields into the stored record: text fields and lists replace the
	 * stored ones, JournalUpdates lines are added after the stored lines, and a non-empty section
	 * merges into the record's section of that name.
	 */
	private void merge(Element target, Element source) {
		for (Element field : children(source)) {
			String name = field.getLocalName();
			Element stored = first(target, name);
			if (SECTIONS.contains(name)) {
				if (children(field).isEmpty()) {
					continue;
				}
				if (stored == null) {
					stored = (Element) target.appendChild(store.createElementNS(PWS, "pws:" + name));
				}
				merge(stored, field);
			} else if (name.equals("JournalUpdates") && stored != null) {
				for (Element line : children(field)) {
					stored.appendChild(copy(line, store, false));
				}
			} else if (stored != null) {
				target.replaceChild(copy(field, store, false), stored);
			} else {
				target.appendChild(copy(field, store, false));
			}
		}
	}

	/** Sets the text field of this name where the record has one, else adds it at the top level. */
	private void setField(Element record, String name, String value) {
		NodeList found = record.getElementsByTagNameNS("*", name);
		for (int i = 0; i < found.getLength(); i++) {
			Element field = (Element) found.item(i);
			if (children(field).isEmpty()) {
				field.setTextContent(value);
				return;
			}
		}
		record.appendChild(store.createElementNS(PWS, "pws:" + name)).setTextContent(value);
	}

	/**
	 * Copies an element into another document in the service's namespace. With typed set, a field
	 * with children is marked type="Array" when they repeat its name, and type="Structure" otherwise.
	 */
	private static Element copy(Element from, Document to, boolean typed) {
		Element copy = to.createElementNS(PWS, "pws:" + from.getLocalName());
		List<Element> fields = children(from);
		if (fields.isEmpty()) {
			copy.setTextContent(from.getTextContent());
		} else if (typed) {
			boolean array = fields.stream().allMatch(field -> field.getLocalName().equals(from.getLocalName()));
			copy.setAttribute("type", array ? "Array" : "Structure");
		}
		for (Element field : fields) {
			copy.appendChild(copy(field, to, typed));
		}
		return copy;
	}

	private static Element instance(Document reply, Element record) {
		Element instance = reply.createElementNS(PWS, "pws:instance");
		for (Element field : children(record)) {
			instance.appendChild(copy(field, reply, true));
		}
		return instance;
	}

	private static Document failed(Element response, String text) {
		response.setAttribute("returnCode", "9");
		message(response, text);
		return response.getOwnerDocument();
	}

	private static void message(Element response, String text) {
		Element messages = first(response, "messages");
		if (messages == null) {
			messages = (Element) response.appendChild(response.getOwnerDocument().createElementNS(PWS, "pws:messages"));
		}
		messages.appendChild(response.getOwnerDocument().createElementNS(CMN, "cmn:message")).setTextContent(text);
	}

	/** Builds the SOAP envelope and returns the element put in its Body. */
	private static Element envelope(Document reply, String responseName) {
		Element envelope = reply.createElementNS(SOAP, "soapenv:Envelope");
		envelope.setAttributeNS(XMLNS, "xmlns:soapenv", SOAP);
		envelope.setAttributeNS(XMLNS, "xmlns:pws", PWS);
		envelope.setAttributeNS(XMLNS, "xmlns:cmn", CMN);
		reply.appendChild(envelope);
		Element body = (Element) envelope.appendChild(reply.createElementNS(SOAP, "soapenv:Body"));
		if (responseName == null) {
			return body;
		}
		return (Element) body.appendChild(reply.createElementNS(PWS, "pws:" + responseName));
	}

	private static Document fault(String text) {
		Document reply = newDocument();
		Element fault = (Element) envelope(reply, null).appendChild(reply.createElementNS(SOAP, "soapenv:Fault"));
		fault.appendChild(reply.createElement("faultcode")).setTextContent("soapenv:Client");
		fault.appendChild(reply.createElement("faultstring")).setTextContent(text);
		return reply;
	}

	private static Element first(Element parent, String localName) {
		for (Element child : children(parent)) {
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<>();
		for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static DocumentBuilderFactory factory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	private static Document parse(InputStream in) throws IOException, SAXException {
		try {
			return factory().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document newDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String serialize(Document reply) {
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
