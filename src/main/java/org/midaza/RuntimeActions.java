/*
 * Declares the control surface of a running runtime. It covers starting and stopping contexts,
 * stopping or relaunching the runtime, and status strings for contexts, components, modules and
 * packages. It also covers properties by component name; checking, installing, removing and
 * undoing packages; log data by position with its start, updates and level; event listeners; and
 * running Runnables now, at a time or asynchronously. The context, module, package and about-info
 * methods declare the checked RuntimeActionException, so callers must catch or declare it.
 */
package org.midaza;

public interface RuntimeActions {
	
	void startContext(String cname) throws RuntimeActionException;
	
	void stopContext(String cname) throws RuntimeActionException;
	
	void stopRuntime();
	
	void relaunchRuntime();
	
	String getAllContextStatus();
	
	String getAllComponentStatus();
	
	String getContextStatus(String cname);
	
	String getComponentStatus(String aname);
	
	String getContextComponentStatusList(String cname);
	
	String getComponentContextStatus(String aname);
	
	String getHostAndPort();
	
	String getAboutInfo() throws RuntimeActionException;
	
	String getErrorInfo();
	
	String getLaunchError();
	
	String getProperty(String componentName, String propName);
	
	String setProperty(String componentName, String propName, String value);
	
	String saveProperty(String componentName, String propName, String value);
	
	void propertyUpdated(String componentName, String propName);
	
	String getRuntimeVersion();
	
	String getAllModuleStatus() throws RuntimeActionException;
	
	String getModuleStatus(String id) throws RuntimeActionException;
	
	String getAllPackageStatus() throws RuntimeActionException;
	
	String getPackageStatus(String pkgname) throws RuntimeActionException;
	
	String getAllPackageProperties(String propNames) throws RuntimeActionException;
	
	String getPackageProperty(String packageName, String propName) throws RuntimeActionException;
	
	String getPackageAboutInfo(String packageName) throws RuntimeActionException;
	
	void checkPackage(String packageName, String requires, String conflict) throws RuntimeActionException;
	
	void installPackage(String packageName, String packageUrl, String modulesUrl) throws RuntimeActionException;
	
	void installPackage(String packageName, String packageUrl, String modulesUrl, String updateOrigName) throws RuntimeActionException;
	
	void removePackage(String pname) throws RuntimeActionException;
	
	void undoPackage(String pname) throws RuntimeActionException;
	
	boolean isUpdateDisabled(String packageName);
	
	int getLogDataLength();
	
	String getLogData(int posLog, int lengthLog);
	
	int getLogStart();
	
	void setLogStart(int start);
	
	void setLogUpdates(boolean updates);
	
	String getLogLevel();
	
	/**
	 * Unlike Context.addEventListener, which returns void, registration here returns a boolean, as
	 * does removal.
	 */
	boolean addEventListener(RuntimeEvents listener);
	
	boolean removeEventListener(RuntimeEvents listener);
	
	void runAction(Runnable action);
	
	/**
	 * Overload of runAction that also takes the time, in milliseconds, at which to run the action.
	 */
	void runAction(Runnable action, long timeMillis);
		
	void runAsync(Runnable task);
	
	void setAbortFlag(boolean abort);
	
	boolean isStopping();
	
	boolean isShutdown();
}
