package org.midaza;

/**
 * Control interface for a running runtime. Context, package, module and about operations declare
 * the checked RuntimeActionException.
 */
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
	
	String getProperty(String pname, String gname);
	
	String setProperty(String pname, String value, String sname);
	
	String saveProperty(String pname, String value, String sname);
	
	void propertyUpdated(String pname, String sname);
	
	String getRuntimeVersion();
	
	String getAllModuleStatus() throws RuntimeActionException;
	
	String getModuleStatus(String id) throws RuntimeActionException;
	
	String getAllPackageStatus() throws RuntimeActionException;
	
	String getPackageStatus(String pkgname) throws RuntimeActionException;
	
	String getAllPackageProperties(String ppname) throws RuntimeActionException;
	
	String getPackageProperty(String ppname, String pname) throws RuntimeActionException;
	
	String getPackageAboutInfo(String pnames) throws RuntimeActionException;
	
	void checkPackage(String pgname, String pgversion, String preinstalled) throws RuntimeActionException;
	
	void installPackage(String psource, String ptype, String name) throws RuntimeActionException;
	
	void installPackage(String upath, String utype, String pname, String overwrite) throws RuntimeActionException;
	
	void removePackage(String pname) throws RuntimeActionException;
	
	void undoPackage(String pname) throws RuntimeActionException;
	
	boolean isUpdateDisabled(String sname);
	
	int getLogDataLength();
	
	String getLogData(int posLog, int lengthLog);
	
	int getLogStart();
	
	void setLogStart(int start);
	
	void setLogUpdates(boolean sid);
	
	String getLogLevel();
	
	/**
	 * Unlike Context.addEventListener, this returns a boolean and has a matching remove.
	 */
	boolean addEventListener(RuntimeEvents listener);
	
	boolean removeEventListener(RuntimeEvents listener);
	
	void runAction(Runnable action);
	
	/**
	 * Overload of runAction that also takes a long wait.
	 */
	void runAction(Runnable action, long wait);
		
	void runAsync(Runnable task);
	
	void setAbortFlag(boolean abort);
	
	boolean isStopping();
	
	boolean isShutdown();
}
