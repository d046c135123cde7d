/*
 * Tracks edits to one record read from an XML node: the node's child elements are flattened into
 * an ordered map of field name to a text or a list of texts, and addUpdate records changed values
 * in a separate map that getTextValue prefers over the original. A field can carry a choice list
 * mapping stored keys to displayed labels, so addUpdate turns a label into its key and
 * getTextValue turns a key back into a label. Dynamic lists hold choices per value of another
 * field, and updateDynamicList installs the set matching that field's current label.
 * constructUpdateInstance then gathers only the changed fields, in original order.
 */
package com.telviro.servicemanager.cm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

public class ServiceManagerChange {

	/**
	 * Field name to original value; each value is a String for a leaf element or a List<String>
	 * for a repeated one, and constructUpdateInstance relies on that split.
	 */
	private Map<String, Object> originalMap;
	/**
	 * Pending edits keyed by field, holding stored keys rather than display labels; a field is
	 * absent when its value matches the original.
	 */
	private Map<String, String> updateMap;
	/**
	 * Inner map goes from stored key to displayed label.
	 */
	private Map<String, Map<String, String>> listMap; // List of possible values
	private Map<String, Map<String, Collection<String>>> dynamicMap; // Map of possible values based on another field's value

	/**
	 * Leaves every map null; the getters then create plain HashMaps, so originals added later
	 * through addFields keep no set order.
	 */
	public ServiceManagerChange() {

	}

	public ServiceManagerChange(Node root) {
		constructMap(root);
	}

	/**
	 * Adds only fields not already present, so values parsed from the node or added earlier are
	 * never overwritten.
	 */
	public void addFields(Map<String, Object> fields) {

		for (String key : fields.keySet()) {
			if (!getOriginalMap().containsKey(key))
				getOriginalMap().put(key, fields.get(key));
		}
	}

	private void constructMap(Node instance) {
		// The linked map keeps document order, which constructUpdateInstance carries into its
		// result; any earlier edits are discarded.
		originalMap = new LinkedHashMap<String, Object>();
		updateMap = new HashMap<String, String>();

		constructMap(instance, getOriginalMap(), "");

	}

	@SuppressWarnings("unchecked")
	private void constructMap(Node instance, Map<String, Object> map, String prefix) {
		List<Node> fields = instance.selectNodes("*");

		for (Node field : fields) {
			List<Node> listValues = field.selectNodes("*");

			// An element without children is a text field; one with children is either a
			// Structure, flattened under a prefix, or a list whose child texts become the values,
			// e.g. <tags><t>a</t><t>b</t></tags> gives tags -> [a, b].
			if (listValues.isEmpty())
				map.put(prefix + field.getName(), field.getText());
			else if (((DefaultElement) field).attribute("type").getStringValue().equals("Structure")) {
				// Structure children are stored flat, keyed as "structure,child"
				constructMap(field, map, field.getName() + ",");
			} else {
				List<String> list = new ArrayList<String>();
				for (Node listValue : listValues)
					list.add(listValue.getText());
				map.put(prefix + field.getName(), list);
			}

		}
	}

	/**
	 * Walks the originals rather than the updates, so edits to fields never read are dropped and
	 * the result follows original order; a list field gets a one-element list, e.g. an update c on
	 * [a, b] yields [c], and an empty update on a list field is left out.
	 */
	public Map<String, Object> constructUpdateInstance() {
		Map<String, Object> update = new LinkedHashMap<String, Object>();
		for (String key : getOriginalMap().keySet()) {
			if (getUpdateMap().containsKey(key)) {
				Object original = getOriginalMap().get(key);
				if (original instanceof String)
					update.put(key, getUpdateMap().get(key));
				else if (original instanceof List && !"".equals(getUpdateMap().get(key))) {
					List<String> list = new ArrayList<String>();
					list.add(getUpdateMap().get(key));
					update.put(key, list);
				}
			}
		}
		return update;
	}

	public boolean isListField(String field) {
		return getOriginalMap().get(field) instanceof List;
	}

	@SuppressWarnings("unchecked")
	public List<String> getListValue(String field) {
		return getListValue(field, false);
	}

	@SuppressWarnings("unchecked")
	public List<String> getListValue(String field, boolean escape) {
		Object obj = getOriginalMap().get(field);
		// Stays null when the field is a text field or unknown.
		List<String> list = null;
		if (obj instanceof List) {
			List<String> tempList = (List<String>) obj;
			if (escape) {
				list = new ArrayList<String>();
				for (String str : tempList) {
					list.add(StringEscapeUtils.escapeXml(str));
				}
			} else {
				// Without escaping, the stored list itself is returned, so changes to it alter the
				// original map.
				list = tempList;
			}
		}
		return list;
	}

	/**
	 * Also true for unknown fields, since a missing value is not a List.
	 */
	public boolean isTextField(String field) {
		return !isListField(field);
	}

	public String getTextValue(String field) {
		return getTextValue(field, false);
	}

	/**
	 * A pending update wins over the original, and with a choice list the stored key is swapped
	 * for its label, e.g. list {1 -> Low} and value 1 returns Low; a key missing from the list
	 * yields null.
	 */
	public String getTextValue(String field, boolean escape) {
		Object obj = getOriginalMap().get(field);
		String updated = getUpdateMap().get(field);
		String value = "";

		if (updated != null)
			value = updated;
		else if (obj != null)
			value = obj.toString();

		if (getListMap().containsKey(field))
			value = getListMap().get(field).get(value);

		if (escape)
			value = StringEscapeUtils.escapeXml(value);
		return value;
	}

	/**
	 * Returns display labels, or null when the field has no choice list.
	 */
	public Collection<String> getPossibleValues(String field) {

		if (getListMap().containsKey(field))
			return getListMap().get(field).values();
		return null;
	}

	/**
	 * A label from the field's choice list is first turned back into its key, e.g. list {1 -> Low}
	 * turns Low into 1; if several keys share the label, the last one met wins.
	 */
	public void addUpdate(String field, String value) {
		if (value != null && getListMap().containsKey(field)) {
			Map<String, String> lists = getListMap().get(field);
			String displayed = value;
			for (String key : lists.keySet())
				if (displayed.equals(lists.get(key)))
					value = key;
		}

		// Don't allow null values, and ignore updates with the same value that was already set
		if (value != null && !value.equals(getUpdateMap().get(field))) {

			// List fields compare against an empty string, so for them only an empty value removes
			// the update.
			String original = "";

			// Compared with the original stored value, so setting a field back drops its update
			if (isTextField(field) && getOriginalMap().get(field) != null)
				original = getOriginalMap().get(field).toString();
			if (value.equals(original))
				getUpdateMap().remove(field);
			else
				getUpdateMap().put(field, value);
		}

	}

	public void addList(String field, Map<String, String> list) {
		if (list == null)
			return;
		getListMap().put(field, list);
	}

	/**
	 * Each entry serves as both key and label; duplicates collapse into one choice.
	 */
	public void addList(String field, Collection<String> list) {
		if (list == null)
			return;

		Map<String, String> possibleValues = new LinkedHashMap<String, String>();
		for (String value : list)
			possibleValues.put(value, value);

		getListMap().put(field, possibleValues);
	}

	public Collection<String> getList(String field) {
		Map<String, String> listMap = getListMap().get(field);
		if (listMap != null) {
			return listMap.values();
		}
		return null;
	}

	public void addDynamicList(String field, Map<String, Collection<String>> values) {
		if (values == null)
			return;

		getDynamicMap().put(field, values);
	}

	/**
	 * Uses the current label of dependsOn, or its first possible value when that label is empty or
	 * null; if no choices exist for that value, addList ignores the null and the field keeps its
	 * previous list.
	 */
	public void updateDynamicList(String field, String dependsOn) {
		if (!getDynamicMap().containsKey(field))
			return;

		String depValue = getTextValue(dependsOn);

		if ((depValue == null || "".equals(depValue)) && getList(dependsOn) != null) {
			// An empty choice list here throws ArrayIndexOutOfBoundsException.
			depValue = (String) getList(dependsOn).toArray()[0];
		}

		addList(field, getDynamicMap().get(field).get(depValue));
	}

	/**
	 * Created lazily as an unordered HashMap when no node was parsed.
	 */
	public Map<String, Object> getOriginalMap() {
		if (originalMap == null) {
			originalMap = new HashMap<String, Object>();
		}
		return originalMap;
	}

	public Map<String, String> getUpdateMap() {
		if (updateMap == null) {
			updateMap = new HashMap<String, String>();
		}
		return updateMap;
	}

	private Map<String, Map<String, String>> getListMap() {
		if (listMap == null) {
			listMap = new HashMap<String, Map<String, String>>();
		}
		return listMap;
	}

	@SuppressWarnings("unused")
	private void setListMap(Map<String, Map<String, String>> listMap) {
		this.listMap = listMap;
	}

	private Map<String, Map<String, Collection<String>>> getDynamicMap() {
		if (dynamicMap == null) {
			dynamicMap = new HashMap<String, Map<String, Collection<String>>>();
		}
		return dynamicMap;
	}

	@SuppressWarnings("unused")
	private void setDynamicMap(Map<String, Map<String, Collection<String>>> dynamicMap) {
		this.dynamicMap = dynamicMap;
	}
}
