/*
 * Exposes a Properties object through the raw Map interface, supporting key lookup, put, remove
 * and a bulk merge. Size, iteration and the other bulk operations throw
 * UnsupportedOperationException. Every method except the Object put overload synchronizes on this
 * wrapper, and that overload delegates to the synchronized String version.
 */
package com.dormerex.nga.misc;

import com.dormerex.util.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesMap implements Map {
	
	private Properties props ;

	public PropertiesMap(Properties props) {
		this.props = props ;
	}

    public synchronized int size() {
	throw new UnsupportedOperationException();
    }

    public synchronized boolean isEmpty() {
	throw new UnsupportedOperationException();
    }

    public synchronized boolean containsKey(Object key) {
	return props.containsKey(key);
    }

    public synchronized boolean containsValue(Object value) {
	throw new UnsupportedOperationException();
    }

    /**
     * Lookup uses getProperty with the key's string form, so defaults of the wrapped Properties
     * are also seen; a null key gives null.
     */
    public synchronized String get(Object key) {
    	if ( key == null )
    		return null ;
    	return props.getProperty(key.toString());
    }
    public synchronized Properties copyProperties() {
    	Properties props = new Properties() ;
    	props.putAll(this.props) ;
    	return props ;
    }
    
    public synchronized String put(String key, String value) {
    	// A null value removes the key. The previous value is never returned: the result is always
    	// null.
    	if ( value == null )  {
    		props.remove(key);
    	}
    	else {
    		props.setProperty(key, value) ;
    	}
	return null ;
    }

    public synchronized String remove(Object key) {
    	props.remove(key);
    	return null ;
    }

    public synchronized void putAll(Map t) {
	throw new UnsupportedOperationException();
    }

    public synchronized void clear() {
	throw new UnsupportedOperationException();
    }

    public synchronized Set keySet() {
	throw new UnsupportedOperationException();
    }

    public synchronized Collection values() {
	throw new UnsupportedOperationException();
    }

    public synchronized Set entrySet() {
	throw new UnsupportedOperationException();
    }
    
    /**
     * Applies rhs on top of the properties: null or empty values delete the key, and other values
     * overwrite when they differ. Keys and values must be Strings. Example: merging {a="", b="2"}
     * into {a=1, b=2} removes a and returns true.
     */
    public synchronized boolean merge(Map rhs) {
    	boolean modified = false ;
    	for (Object entryObj : rhs.entrySet()) {
    		Map.Entry entry = (Map.Entry) entryObj ;
    		String key =  (String)entry.getKey() ;
    		String value = (String)entry.getValue() ;
    		Object lhsValue = props.get(key) ;
    		if ( value == null || value.length() == 0 ) {
    			if (lhsValue != null ) {
        			props.remove(key) ;
        			modified = true ;
    			}
    		}
    		else {
    			if ( !Strings.equalsNullSafe(lhsValue, value)) {
    	    		props.put(key, value) ;
    	  		modified = true ;
    			}
    		}
    	}
    	return modified ;
    }
    public Object put(Object key, Object value) {
    	return put((String) key, (String) value) ;
    }

}
