/*
 * Reads typed settings from a PropertiesMap. Values are trimmed strings, and blank values count as
 * absent unless getValue is told to accept them. Unparseable integers or booleans come back as
 * null rather than throwing.
 */
package com.dormerex.nga.misc;

import java.util.Map;

public class ConfigReader {
	protected Map map ;	
	
	public ConfigReader(PropertiesMap propsMap) {
		map = propsMap ;
	}
	
	public String getString(String key) {
		return getValue(key, false) ;
	}
	
	public String getValue(String key, boolean acceptEmpty) {
		Object obj = map.get(key) ;
		if ( obj != null ) {
			String value = obj.toString().trim() ;
			if ( acceptEmpty ) {
				return value ;
			}
			else if ( value.length() > 0 ) {
				return value ;
			}
		}
		return null ;
	}
	public Integer getInteger(String key) {
		String value = getString(key) ;
		if ( value != null ) {
			try {
				return new Integer(value) ;
			}
			catch (NumberFormatException e) {
				return null ;
			}
		}
		return null ;
	}
	
	public Boolean getBoolean(String key) {
		String value = getString(key) ;
		if ( value != null ) {
			// Only 0/1 and true/false (in any case) are recognised; any other text, such as "yes",
			// yields null.
			if ( value.equals("0") || value.equalsIgnoreCase("false")) {
				return Boolean.FALSE ;
			}
			if ( value.equals("1") || value.equalsIgnoreCase("true")) {
				return Boolean.TRUE ;
			}
		}
		return null ;
	}
}
