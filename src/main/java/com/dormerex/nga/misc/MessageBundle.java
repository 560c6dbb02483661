/*
 * Looks up localized message text through a shared default instance, which the static helpers get,
 * format and containsKey all read. The no-argument constructor builds an empty US-locale bundle,
 * so every lookup misses until defaultInstance holds a bundle loaded by base name and locale.
 */
package com.dormerex.nga.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MessageBundle {
	public final Locale locale ;
	private ResourceBundle bundle ;
	public static MessageBundle defaultInstance = new MessageBundle();
	
	public MessageBundle()
	{
		this.locale = Locale.US;
		try {
			this.bundle =  new PropertyResourceBundle(new ByteArrayInputStream(new byte[0]));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public MessageBundle(String baseName, Locale locale) 
	{
		this.locale = locale ;		
		this.bundle = ResourceBundle.getBundle(baseName, locale) ;		
	}	

	public static boolean containsKey(String key) {
		boolean res = false ;
		try {
			defaultInstance.bundle.getString(key);
			res = true ;
		}
		catch (MissingResourceException e) {} ;
		return res ;
	}
	
	public static String get(String key) {
		String value = null ;
		if ( key != null ) {
			try {
				value = defaultInstance.bundle.getString(key) ;
			}
			catch (MissingResourceException e) {
				// A missing key yields the key in brackets, for example "[title]", so absent texts
				// stay visible; a null key yields null.
				value = "[" + key + "]" ;
			}
		}
		return value ;
	}
	
	public static String format(String key, Object ... params) {
		String value = null ;
		if ( key != null ) {
			try {
				value = defaultInstance.bundle.getString(key) ;
			}
			catch (MissingResourceException e) {
				return "[" + key + "]" ;
			}
			// Formatting happens only when parameters are given, using the default instance's
			// locale. An IllegalArgumentException from format leaves the raw pattern text as the
			// result.
			if ( params.length > 0 ) {
				MessageFormat mf = new MessageFormat(value, defaultInstance.locale) ;
				try {
					value = mf.format(params, new StringBuffer(), null).toString() ;
				}
				catch (IllegalArgumentException e) {  }
			}
		}
		return value ;
	}


	

}
