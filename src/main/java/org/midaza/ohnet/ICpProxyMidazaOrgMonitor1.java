/*
 * Declares the control-point side of a remote service. The service starts and stops contexts,
 * stops and relaunches the runtime, and reports the status of contexts, components, modules and
 * packages. It also reads, sets and saves properties, checks, installs, replaces, removes and
 * undoes packages, and pages through log data. Each action comes as a sync form, a begin form that
 * takes an ICpProxyListener, and an end form that takes a long handle and returns the action's
 * output. The Sync helper classes tie the forms together: their completeRequest passes the handle
 * to the matching end method. Four values are exposed through getProperty methods, and a
 * set...Changed method registers a change listener for each.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.ICpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;

/**
 * Extends ICpProxy, so an implementation also serves wherever the base proxy type is expected.
 */
interface ICpProxyMidazaOrgMonitor1 extends ICpProxy
{
    /**
     * The end form of an action must get a handle from that same action's begin call. StartContext
     * has no output, so endStartContext returns void and only completes the request.
     */
    public void syncStartContext(String aContext);
    public void beginStartContext(String aContext, ICpProxyListener aListener);
    public void endStartContext(long aAsyncHandle);

    /**
     * StopContext names its context the same way as StartContext, so a caller can pair the two
     * with one String.
     */
    public void syncStopContext(String aContext);
    public void beginStopContext(String aContext, ICpProxyListener aListener);
    public void endStopContext(long aAsyncHandle);

    /**
     * StopRuntime and RelaunchRuntime take no input; their only argument is the listener in the
     * begin form.
     */
    public void syncStopRuntime();
    public void beginStopRuntime(ICpProxyListener aListener);
    public void endStopRuntime(long aAsyncHandle);

    public void syncRelaunchRuntime();
    public void beginRelaunchRuntime(ICpProxyListener aListener);
    public void endRelaunchRuntime(long aAsyncHandle);

    /**
     * Every status query returns one String, and the interface fixes no format for it, so callers
     * must parse it themselves.
     */
    public String syncGetAllContextStatus();
    public void beginGetAllContextStatus(ICpProxyListener aListener);
    public String endGetAllContextStatus(long aAsyncHandle);

    public String syncGetAllComponentStatus();
    public void beginGetAllComponentStatus(ICpProxyListener aListener);
    public String endGetAllComponentStatus(long aAsyncHandle);

    /**
     * These queries take one name, a context or a component, and narrow the result to it. The
     * All... forms above take no input.
     */
    public String syncGetContextStatus(String aContext);
    public void beginGetContextStatus(String aContext, ICpProxyListener aListener);
    public String endGetContextStatus(long aAsyncHandle);

    public String syncGetComponentStatus(String aComponent);
    public void beginGetComponentStatus(String aComponent, ICpProxyListener aListener);
    public String endGetComponentStatus(long aAsyncHandle);

    public String syncGetContextComponentStatusList(String aContext);
    public void beginGetContextComponentStatusList(String aContext, ICpProxyListener aListener);
    public String endGetContextComponentStatusList(long aAsyncHandle);

    public String syncGetComponentContextStatus(String aComponent);
    public void beginGetComponentContextStatus(String aComponent, ICpProxyListener aListener);
    public String endGetComponentContextStatus(long aAsyncHandle);

    /**
     * GetHostAndPort returns host and port together in one String rather than as separate values.
     */
    public String syncGetHostAndPort();
    public void beginGetHostAndPort(ICpProxyListener aListener);
    public String endGetHostAndPort(long aAsyncHandle);

    public String syncGetAboutInfo();
    public void beginGetAboutInfo(ICpProxyListener aListener);
    public String endGetAboutInfo(long aAsyncHandle);

    public String syncGetErrorInfo();
    public void beginGetErrorInfo(ICpProxyListener aListener);
    public String endGetErrorInfo(long aAsyncHandle);

    /**
     * GetProperty addresses a value by both aName and aKey. SetProperty and SaveProperty take the
     * same pair plus aValue, and they also return a String.
     */
    public String syncGetProperty(String aName, String aKey);
    public void beginGetProperty(String aName, String aKey, ICpProxyListener aListener);
    public String endGetProperty(long aAsyncHandle);

    public String syncSetProperty(String aName, String aKey, String aValue);
    public void beginSetProperty(String aName, String aKey, String aValue, ICpProxyListener aListener);
    public String endSetProperty(long aAsyncHandle);

    public String syncSaveProperty(String aName, String aKey, String aValue);
    public void beginSaveProperty(String aName, String aKey, String aValue, ICpProxyListener aListener);
    public String endSaveProperty(long aAsyncHandle);

    public String syncGetRuntimeVersion();
    public void beginGetRuntimeVersion(ICpProxyListener aListener);
    public String endGetRuntimeVersion(long aAsyncHandle);

    public String syncGetAllModuleStatus();
    public void beginGetAllModuleStatus(ICpProxyListener aListener);
    public String endGetAllModuleStatus(long aAsyncHandle);

    public String syncGetModuleStatus(String aModule);
    public void beginGetModuleStatus(String aModule, ICpProxyListener aListener);
    public String endGetModuleStatus(long aAsyncHandle);

    public String syncGetAllPackageStatus();
    public void beginGetAllPackageStatus(ICpProxyListener aListener);
    public String endGetAllPackageStatus(long aAsyncHandle);

    public String syncGetPackageStatus(String aPackage);
    public void beginGetPackageStatus(String aPackage, ICpProxyListener aListener);
    public String endGetPackageStatus(long aAsyncHandle);

    /**
     * aPropertyNames is one String, so a caller asking for several names must combine them into
     * that single argument.
     */
    public String syncGetAllPackageProperties(String aPropertyNames);
    public void beginGetAllPackageProperties(String aPropertyNames, ICpProxyListener aListener);
    public String endGetAllPackageProperties(long aAsyncHandle);

    public String syncGetPackageProperty(String aPackage, String aName);
    public void beginGetPackageProperty(String aPackage, String aName, ICpProxyListener aListener);
    public String endGetPackageProperty(long aAsyncHandle);

    public String syncGetPackageAboutInfo(String aPackage);
    public void beginGetPackageAboutInfo(String aPackage, ICpProxyListener aListener);
    public String endGetPackageAboutInfo(long aAsyncHandle);

    /**
     * CheckPackage passes the required and conflicting packages as plain Strings. Its end call
     * returns void, so no result comes back beyond completion.
     */
    public void syncCheckPackage(String aPackage, String aRequiredPackages, String aConflictPackages);
    public void beginCheckPackage(String aPackage, String aRequiredPackages, String aConflictPackages, ICpProxyListener aListener);
    public void endCheckPackage(long aAsyncHandle);

    /**
     * InstallPackage takes separate URL paths for the package and for its modules.
     */
    public void syncInstallPackage(String aPackage, String aPackageURLPath, String aModuleURLPath);
    public void beginInstallPackage(String aPackage, String aPackageURLPath, String aModuleURLPath, ICpProxyListener aListener);
    public void endInstallPackage(long aAsyncHandle);

    /**
     * aRemovalPackage, the package being replaced, is sent as a separate argument from aPackage.
     */
    public void syncReplacePackage(String aPackage, String aPackageURLPath, String aModuleURLPath, String aRemovalPackage);
    /**
     * The begin form takes the same four Strings in the same order as the sync form, followed by
     * the listener.
     */
    public void beginReplacePackage(String aPackage, String aPackageURLPath, String aModuleURLPath, String aRemovalPackage, ICpProxyListener aListener);
    public void endReplacePackage(long aAsyncHandle);

    /**
     * RemovePackage and UndoPackage each need only the package name and have void end calls.
     */
    public void syncRemovePackage(String aPackage);
    public void beginRemovePackage(String aPackage, ICpProxyListener aListener);
    public void endRemovePackage(long aAsyncHandle);

    public void syncUndoPackage(String aPackage);
    public void beginUndoPackage(String aPackage, ICpProxyListener aListener);
    public void endUndoPackage(long aAsyncHandle);

    public String syncGetPropertyUpdates();
    public void beginGetPropertyUpdates(ICpProxyListener aListener);
    public String endGetPropertyUpdates(long aAsyncHandle);

    /**
     * aStart and aLength are longs, so a caller can read the log in pieces by moving aStart
     * forward. getPropertyLogDataLength exposes a length of the same type.
     */
    public String syncGetLogData(long aStart, long aLength);
    public void beginGetLogData(long aStart, long aLength, ICpProxyListener aListener);
    public String endGetLogData(long aAsyncHandle);

    /**
     * Each setter registers the listener for one value, and the paired getter returns that value.
     * The values are Strings for the two status lists and the property updates, and a long for the
     * log data length.
     */
    public void setPropertyAllContextStatusChanged(IPropertyChangeListener aListener);
    public String getPropertyAllContextStatus();
    public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aListener);
    public String getPropertyAllComponentStatus();
    public void setPropertyPropertyUpdatesChanged(IPropertyChangeListener aListener);
    public String getPropertyPropertyUpdates();
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aListener);
    public long getPropertyLogDataLength();
}
