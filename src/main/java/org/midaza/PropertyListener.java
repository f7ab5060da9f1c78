package org.midaza;

/**
 * Single callback that receives a property name and a Component; Context registers it through
 * addPropertyListener.
 */
public interface PropertyListener {
	
	void propertyUpdate(String pname, Component comp);
}
