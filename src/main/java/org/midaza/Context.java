/*
 * Declares what a component can ask of the runtime that hosts it. It covers adding, starting,
 * stopping and removing components; reporting errors and fatal failures; looking up a named
 * service as a given class; creating components from an argument list and a base class; and
 * reading, setting and saving properties. Each property method takes the Component it applies to.
 * It also covers registering RuntimeEvents and PropertyListener callbacks, and querying service
 * and launch errors. isStopping and isShutdown report two separate states rather than one flag.
 */
package org.midaza;

import java.util.ArrayList;

public interface Context {

	//component control methods
	void addComponent(Component component);
	
	void startComponent(Component component);
	
	void stopComponent(Component component);
	
	void removeComponent(Component component);
	
	void componentStarted(Component component);
	
	void componentError(Component component, Throwable t);
	
	void reportComponentError(Component component, Throwable t);
	
	void componentFatal(Component component, Throwable t);
	
	void reportComponentFatal(Component component, Throwable t);
	
	String getComponentName(Component component);
	
	String getName();
	
	boolean isStopping();
	
	boolean isShutdown();
	
	//service access methods
	<T> T getService(String sname, Class<T> sclass);
	
	//component creation methods
	Component createComponent(ArrayList<String> argv, Class<?> baseClass);
	
	Component createComponent(ArrayList<String> argv, Class<?> baseClass, Object[] sargv, Class[] ctypes);
		
	//property access methods
	String getProperty(String name, Component comp);

	String setProperty(String name, String value, Component comp);
	
	void setLocalProperty(String name, String value, Component comp);
	
	String saveProperty(String name, String value, Component comp);
	
	void saveLocalProperty(String name, String value, Component comp);
	
	String getSystemProperty(String name);
	
	//control methods for runtime services	
	void addEventListener(RuntimeEvents listener);
	
	void setServiceError(LogErrorException ex);
	
	LogErrorException getServiceError(String name);
	
	String getLaunchError();
	
	void restartService(String name);
	
	//property access methods using object interfaces
	Object getPropertyObject(String name, Component comp);
	
	/**
	 * Object-valued counterpart of the String property methods, for values that are not plain
	 * strings.
	 */
	void setPropertyObject(String name, Object value, Component comp);
	
	boolean addPropertyListener(PropertyListener listener, String name, Component comp);
	
	boolean removePropertyListener(PropertyListener listener, String name, Component comp);
	
	void setDefaultPropertyNames(String[] pnames, Component comp);
}
