package org.midaza;

/**
 * Declares three hooks keyed by property name: one returns a refreshed value, one checks a
 * proposed value and returns a String, and one applies an update.
 */
public interface PropertyCallback {
			
	String refreshProperty(String name);
	
	String checkProperty(String name, String value);
	
	void updateProperty(String name, String value);
}
