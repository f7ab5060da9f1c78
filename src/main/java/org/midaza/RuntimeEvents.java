/*
 * Declares the callbacks a runtime listener receives: being added, with either RuntimeActions or a
 * RuntimeProxy, and being removed; startup completion and exit; property updates; log growth,
 * start and level changes; and lifecycle changes of contexts and components. Component callbacks
 * identify a component by context name, component name and type.
 */
package org.midaza;

public interface RuntimeEvents {
	
	void listenerAdded(RuntimeActions actions);
	
	void listenerAdded(RuntimeProxy proxy);
	
	void listenerRemoved();
	
	void startupComplete();
	
	void runtimeExit();
	
	void propertyUpdated(String componentName, String propName);
	
	void logUpdate(int length);
	
	void logUpdateStart(int start);
	
	void logUpdateLevel(String level);
	
	void contextStarting(String cname);
	
	void contextRunning(String cname);
	
	void contextStopping(String cname);
	
	void contextStopped(String cname);
	
	void contextFailed(String cname);
	
	void componentStarting(String cname, String aname, String type);
	
	void componentStarted(String cname, String aname, String type);
	
	void componentRunning(String cname, String aname, String type);
	
	void componentStopping(String cname, String aname, String type);
	
	void componentStopped(String cname, String aname, String type);
	
	void componentFailed(String cname, String aname, String type);
	
	void componentError(String cname, String aname, String type);
	
	void componentRemoved(String cname, String aname, String type);
}
