package com.telviro.servicemanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Node;

/**
 * Holds the raw fields (text as String, list fields as List<String>), the pending updates, and
 * lists that map stored values to displayed values.
 */
public class ServiceManagerIncident {

	private Map<String, Object> originalMap;
	private Map<String, String> updateMap;
	private Map<String, Map<String, String>> listMap;
	private Map<String, Map<String, Collection<String>>> dynamicMap;

	/**
	 * Create a new empty ServiceManagerIncident object
	 */
	public ServiceManagerIncident () {
	}

	/**
	 * Create a new ServiceManagerIncident object from the given data
	 * @param root
	 */
	public ServiceManagerIncident ( Node root ) {
		// Any earlier field data and pending updates are replaced by this call.
		constructMap( root );
	}

	/**
	 * Add extra fields to this object that aren't in the raw data
	 * (without wiping out/overwriting existing fields of same name)
	 * @param fields
	 */
	public void addFields ( Map<String, Object> fields ) {
		for ( String key : fields.keySet() ) {
			// Existing keys win, even when their value is null, because only key presence is
			// checked.
			if ( !getOriginalMap().containsKey( key ) ) {
				getOriginalMap().put( key, fields.get( key ) );
			}
		}
	}

	/**
	 * Build a map of the fields
	 * @param instance
	 */
	public void constructMap ( Node instance ) {
		// LinkedHashMap keeps the fields in document order. The update map is also reset here, so
		// pending updates are lost.
		originalMap = new LinkedHashMap<String, Object>();
		updateMap = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		List<Node> instanceFields = instance.selectNodes("*");
		for ( Node field : instanceFields ) {
			@SuppressWarnings("unchecked")
			List<Node> listValues = field.selectNodes("*");
			// An element with no child elements is a text field, so an empty element becomes "".
			// An element with children becomes a list of the children's texts, and the child names
			// are ignored.
			if ( listValues.isEmpty() ) {
				// Text field: just get the value
				getOriginalMap().put( field.getName(), field.getText() );
			} else {
				// List field: get each of the possible values as a list
				List<String> list = new ArrayList<String>();
				for ( Node listValue : listValues ) {
					list.add( listValue.getText() );
				}
				getOriginalMap().put( field.getName(), list );
			}
		}
	}

	/**
	 * Build a map of the fields that have been updated
	 * @return map of updated fields
	 */
	public Map<String, Object> constructUpdateInstance () {
		Map<String, Object> update = new LinkedHashMap<String, Object>();
		// Only keys present in the raw data are emitted, so updates to other fields are dropped.
		for ( String key : getOriginalMap().keySet() ) {
			if ( getUpdateMap().containsKey( key ) ) {
				Object original = getOriginalMap().get(key);
				if ( original instanceof String ) {
					update.put( key, getUpdateMap().get( key ) );
				} else if ( original instanceof List<?> )
					if ( !"".equals( getUpdateMap().get( key ) ) ){
						List<String> list = new ArrayList<String>();
						list.add( getUpdateMap().get( key ) );
						update.put( key, list );
					}
			}
		}
		return update;
	}

	/**
	 * Check if field is list type
	 * @param field
	 * @return true if field is a list type
	 */
	public boolean isListField ( String field ) {
		// An unknown field maps to null, which is not a List, so isTextField reports it as text.
		return getOriginalMap().get( field ) instanceof List;
	}

	/**
	 * Get value from a list type field
	 * @param field
	 * @return field value
	 */
	public List<String> getListValue ( String field ) {
		return getListValue( field, false );
	}

	/**
	 * Get value from a list type field
	 * @param field
	 * @param escape   set to true to escape &, <, >, etc.
	 * @return field value
	 */
	public List<String> getListValue ( String field, boolean escape ) {
		Object obj = getOriginalMap().get( field );
		List<String> list = null;
		// Returns null when the field is missing or is a text field.
		if ( obj instanceof List<?>  ) {
			@SuppressWarnings("unchecked")
			List<String> tempList = (List<String>)obj;
			if ( escape ) {
				list = new ArrayList<String>();
				for ( String str : tempList ) {
					list.add( StringEscapeUtils.escapeXml( str ) );
				}
			} else {
				// Without escaping, the stored list itself is returned, so changes to it alter
				// this incident.
				list = tempList;
			}
		}
		return list;
	}

	/**
	 * Check if field is text type
	 * @param field
	 * @return true if field is a text type
	 */
	public boolean isTextField ( String field ) {
		return !isListField( field );
	}

	/**
	 * Get value from a text type field
	 * @param field
	 * @return field value
	 */
	public String getTextValue ( String field ) {
		return getTextValue( field, false );
	}

	/**
	 * Get value from a text type field
	 * @param field
	 * @param escape   set to true to escape &, <, >, etc.
	 * @return field value
	 */
	public String getTextValue ( String field, boolean escape ) {
		Object obj = getOriginalMap().get( field );
		String updated = getUpdateMap().get( field );
		String value = "";
		// A pending update takes precedence over the raw value. A list field with no update gives
		// List.toString(), e.g. "[a, b]".
		if ( updated != null ) {
			value = updated;
		} else if ( obj != null ) {
			value = obj.toString();
		}
		// Maps the stored value to its displayed value. A value not in the list becomes null, and
		// the method then returns "".
		if ( getListMap().containsKey( field ) ) {
			// List is available - check key
			value = getListMap().get( field ).get( value );
		}
		if ( escape ) {
			value = StringEscapeUtils.escapeXml( value );
		}
		return value != null ? value : "";
	}

	/**
	 * Get possible values of a list type field
	 * @param field
	 * @return possible values
	 */
	public Collection<String> getPossibleValues ( String field ) {
		if ( getListMap().containsKey( field ) ) {
			return getListMap().get( field ).values();
		}
		return null;
	}

	/**
	 * Add update to this incident (making sure that any lists set up are used)
	 * @param field
	 * @param value
	 */
	public void addUpdate ( String field, String value ) {
		// Translates a displayed value back to its stored key. If several keys share that
		// displayed value, the last one in iteration order wins.
		if ( getListMap().containsKey( field ) ) {
			// List is available - check values
			Map<String, String> lists = getListMap().get( field );
			String displayed = value;
			for ( String key : lists.keySet() ) {
				if ( displayed.equals( lists.get( key ) ) ) {
					value = key;
				}
			}
		}
		// Check that value has been changed
		if ( value != null && !value.equals( getUpdateMap().get( field ) ) ) {
			// Text fields compare against their original stored value, so setting one back drops
			// its pending update. List fields compare against "", so only an empty value clears
			// their pending entry.
			String original = "";
			if ( isTextField( field ) && getOriginalMap().get( field ) != null ) {
				original = getOriginalMap().get( field ).toString();
			}
			if ( value.equals( original ) ) {
				getUpdateMap().remove( field );
			} else {
				getUpdateMap().put( field, value );
			}
		}
	}

	/**
	 * Set up an associative list for a list type field
	 * @param field
	 * @param list
	 */
	public void addList ( String field, Map<String, String> list ) {
		// A null list leaves any earlier list in place. The map is stored as given: keys are
		// stored values, values are displayed values.
		if ( list == null ) return;
		getListMap().put( field, list );
	}

	/**
	 * Set up an identity list for a list type field
	 * @param field
	 * @param list
	 */
	public void addList ( String field, Collection<String> list ) {
		if ( list == null ) return;
		// LinkedHashMap keeps the given order, and duplicate values collapse to one entry.
		Map<String, String> possibleValues = new LinkedHashMap<String, String>();
		for ( String value : list ) {
			possibleValues.put( value, value );
		}
		getListMap().put( field, possibleValues );
	}

	/**
	 * Get current list for a list type field
	 * @param field
	 */
	public Collection<String> getList ( String field ) {
		Map<String, String> listMap = getListMap().get( field );
		if ( listMap != null ) {
			return listMap.values();
		}
		return null;
	}

	/**
	 * Set up a dynamic list for a list type field
	 * (different list based on value of dependency field)
	 * @param field
	 * @param values
	 */
	public void addDynamicList ( String field, Map<String, Collection<String>> values ) {
		if ( values == null ) return;
		getDynamicMap().put( field, values );
	}

	/**
	 * Update dynamic list for a list type field
	 * (list changed based on value of dependency field)
	 * @param field
	 * @param dependsOn
	 */
	public void updateDynamicList ( String field, String dependsOn ) {
		// Fields without a dynamic list are left unchanged.
		if ( !getDynamicMap().containsKey( field ) )
			return;
		String depValue = getTextValue( dependsOn );
		if ( depValue == null || "".equals( depValue ) ) {
			// When the dependency is empty, its first listed value is used. That list must then be
			// non-empty.
			if ( getList( dependsOn ) != null ) {
				// Dependency field not set - use first value
				depValue = (String)getList( dependsOn ).toArray()[0];
			}
		}
		// If no collection exists for the dependency value, get returns null and addList keeps the
		// previous list.
		addList( field, getDynamicMap().get( field ).get( depValue ) );
	}

	/**
	 * A map of the fields of this object
	 * @return the originalMap
	 */
	public Map<String, Object> getOriginalMap() {
		if ( originalMap == null ) {
			// This lazy default is a HashMap, so field order is not kept until constructMap runs.
			originalMap = new HashMap<String, Object>();
		}
		return originalMap;
	}

	/**
	 * A map of the updated fields of this object
	 * @return the updateMap
	 */
	public Map<String, String> getUpdateMap() {
		if ( updateMap == null ) {
			updateMap = new HashMap<String, String>();
		}
		return updateMap;
	}

	/**
	 * A map of the list and dynamic list values
	 * @return the listMap
	 */
	private Map<String, Map<String, String>> getListMap () {
		if ( listMap == null ) {
			listMap = new HashMap<String, Map<String, String>>();
		}
		return listMap;
	}

	/**
	 * A map of the list and dynamic list values
	 * @param listMap the listMap to set
	 */
	private void setListMap ( Map<String, Map<String, String>> listMap ) {
		this.listMap = listMap;
	}

	/**
	 * A map of the list and dynamic list values
	 * @return the dynamicMap
	 */
	private Map<String, Map<String, Collection<String>>> getDynamicMap () {
		if ( dynamicMap == null ) {
			dynamicMap = new HashMap<String, Map<String, Collection<String>>>();
		}
		return dynamicMap;
	}

	/**
	 * A map of the list and dynamic list values
	 * @param dynamicMap the dynamicMap to set
	 */
	private void setDynamicMap ( Map<String, Map<String, Collection<String>>> dynamicMap ) {
		this.dynamicMap = dynamicMap;
	}

}
