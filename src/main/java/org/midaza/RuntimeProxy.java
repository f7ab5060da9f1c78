package org.midaza;

/**
 * Internal runtime functions used by JMX management. Each method either returns void, 
 * or a String that is either a single value or a delimited list of values suitable for 
 * a JMX app to parse.
 * @see RuntimeActions
 * @see RuntimeEvents
 * @see RuntimeMBean
 * @see RuntimeMonitor
 * @see RuntimeMonitorMBean
 */
public interface RuntimeProxy {

  // Runtime control
  /**
   * Start the given root context.
   */
  void startContext(String name) throws RuntimeErrorException;
  /**
   * Stop the named root context.
   */
  void stopContext(String name) throws RuntimeErrorException;
  /**
   * Stop the runtime environment.
   */
  void stopRuntime() throws RuntimeErrorException;
  /**
   * Stop the runtime environment and then create and configure a new 
   * environment using the same configuration.
   */
  void relaunchRuntime() throws RuntimeErrorException;

  // Status (alphabetized)
  /**
   * Return a semi-colon delimited list of status strings for each managed context in the runtime.
   * Each status string is a colon delimited list of context name and status.
   * The formatting of a context status is the same as for single context status.
   * @see getAllComponentStatus 
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getAllContextStatus();

  /**
   * Return a semi-colon delimited list of status strings for each managed context in the runtime.
   * Each status string is a colon delimited list of component name and status.
   * The formatting of a component status is the same as for single component status.
   * @see getAllContextStatus 
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getAllComponentStatus();
  /**
   * Return status information for context. 
   * If context can't be found return "none".
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getContextStatus(String contextName);

  /**
   * Return status information for the single component. 
   * If component can't be found return "none".
   * @see getAllContextStatus 
   * @see getAllComponentStatus 
   * @see getContextStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getComponentStatus(String componentName);
  /**
   * Return a semi-colon delimited list of status strings for each component in the named context.
   * Each status string is a colon delimited list of component name and status.
   * The formatting of a component status is the same as for single component status.
   * If context can't be found, an empty list is returned.
   * @see getAllContextStatus 
   * @see getAllComponentStatus 
   * @see getContextStatus
   * @see getComponentStatus
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getContextComponentStatusList(String contextName);

  /**
   * Return the name of the context that owns the single component. 
   * If component can't be found return "none".
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   * @see getAllPackageStatus
   */
  String getComponentContextStatus(String componentName);

  // Basic information (may or may not be restricted)
  /**
   * Return a list of server host name and server port delimited by a colon.
   */
  String getHostAndPort() throws RuntimeErrorException;
  /**
   * Return a list of version, copyright, and source pointer information delimited by cr-lf.
   */
  String getAboutInfo() throws RuntimeErrorException;
  /**
   * Return a list of summary error and fatal information delimited by cr-lf.
   */
  String getErrorInfo() throws RuntimeErrorException;
  /**
   * Return the value of a runtime property.
   * If the property can't be found, return an empty string.
   */
  String getProperty(String componentName, String propertyName) throws RuntimeErrorException;
  /**
   * Set a component property for future use.
   * If the component can't be found or does not implement
   * the PropertySetter interface, return "unable to set property".
   * See Component for property setter access.
   * @see Component
   * @see PropertySetter
   */
  String setProperty(String componentName, String name, String value) throws RuntimeErrorException;
  /**
   * Save a component property.
   */
  String saveProperty(String componentName, String name, String value) throws RuntimeErrorException;
  /**
   * Return the runtime version id as a simple String.
   */
  String getRuntimeVersion();

  // Module management
  /**
   * Return information on all installed modules
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllPackageStatus
   * @see getPackageStatus
   */
  String getAllModuleStatus() throws RuntimeErrorException;
  /**
   * Return information on a single named module
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getAllModuleStatus
   * @see getAllPackageStatus
   * @see getPackageStatus
   */
  String getModuleStatus(String moduleName) throws RuntimeErrorException;

  // Manage packages (may or may not be restricted)
  /**
   * Return information on all installed packages
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getPackageStatus
   */
  String getAllPackageStatus() throws RuntimeErrorException;
  /**
   * Return package information for the named package
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getAllPackageStatus
   */
  String getPackageStatus(String packageName) throws RuntimeErrorException;
  /**
   * Return a delimeted list of properties for the named package
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getAllPackageStatus
   * @see getPackageStatus
   */
  String getAllPackageProperties(String packageName) throws RuntimeErrorException;
  /**
   * Return the value of a single property of the named package
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   * @see getAllPackageStatus
   * @see getPackageStatus
   */
  String getPackageProperty(String packageName, String key) throws RuntimeErrorException;
  /**
   * Return about information for the named package
   * @see getAllContextStatus
   * @see getAllComponentStatus
   * @see getContextStatus
   * @see getComponentStatus
   * @see getContextComponentStatusList
   * @see getComponentContextStatus
   * @see getModuleStatus
   * @see getAllModuleStatus
   */
  String getPackageAboutInfo(String packageName) throws RuntimeErrorException;
  /**
   * Check that the installation works. Completes without exception if install succeeded, 
   * or throws an exception with details if it fails.
   * @see installPackage
   * @see removePackage
   * @see undoPackage
   */
  void checkPackage(String packageName, String requires, String conflict) throws RuntimeErrorException;

  /**
   * Install and start a package. Completes without exception if install succeeded, 
   * or else an exception with details if it fails.
   * @see checkPackage
   * @see removePackage
   * @see undoPackage
   */
  void installPackage(String packageName, String packageUrl, String modulesUrl) throws RuntimeErrorException;

  /**
   * Install and start a package in place of the package updateOrigName. Completes without exception
   * if install succeeded, or else an exception with details if it fails.
   * @see checkPackage
   * @see removePackage
   * @see undoPackage
   */
  void installPackage(String packageName, String packageUrl, String modulesUrl, String updateOrigName) throws RuntimeErrorException;

  /**
   * Stop, undeploy and remove a package. Completes without exception if removal succeeded, 
   * or else an exception with details if it fails.
   * @see installPackage
   * @see undoPackage
   */
  void removePackage(String name) throws RuntimeErrorException;

  /**
   * Undo a removed component. Completes without exception if removal succeeded, 
   * or else an exception with details if it fails.
   * @see installPackage
   * @see removePackage
   */
  void undoPackage(String name) throws RuntimeErrorException;

  // Log Viewer
  /**
   * Return the size of the log. It will be <= the log limit specified by the log buffer property, 
   * and less if the log hasn't been filled.
   */
  int getLogDataLength();
  /**
   * Get log data from the specified start point for the specified size (all, or up to log end, as 
   * specified by getLogStart and getLogDataLength). Returns an empty string if there was 
   * no data.
   */
  String getLogData(int start, int size);
  /**
   * Return the starting point of the log as an offset from the oldest value until the log
   * buffer has filled up. After that, it will be >0 showing the changing window of the most
   * recent entries.
   */
  int getLogStart();
  /**
   * Set the starting point of the log.
   */
  void setLogStart(int start);
  /**
   * Enable or disable log updates.
   */
  void setLogUpdates(boolean updates);
  /**
   * Returns the current log level of the logger used to collect LogViewer data.
   */
  String getLogLevel();


  // Event Listeners
  /**
   * Add an event listener to get RuntimeEvent notifications directly.
   * Returns false if event listener was already defined.
   * @see removeEventListener
   */
  boolean addEventListener(RuntimeEvents handler);

  /**
   * Removes a listener added with addEventListener, so it gets no more RuntimeEvent notifications.
   * The return value pairs with addEventListener's, which returns false when the listener was
   * already defined.
   */
  boolean removeEventListener(RuntimeEvents handler);

  // Actions
  /**
   * See RuntimeActions.
   * @see RuntimeActions
   */
  void runAction(Runnable action);

  /**
   * See RuntimeActions.
   * @see RuntimeActions
   */
  void runAction(Runnable action, long timeMillis);

  /**
   * See RuntimeActions.
   * @see RuntimeActions
   */
  void runAsync(Runnable action);

  // Help for context and bootstrapper
  boolean isShutdown();
}
