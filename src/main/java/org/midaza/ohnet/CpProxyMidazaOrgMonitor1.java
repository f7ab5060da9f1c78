package org.midaza.ohnet;

import java.util.LinkedList;

import org.openhome.net.controlpoint.ArgumentString;
import org.openhome.net.controlpoint.ArgumentUint;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;
import org.openhome.net.controlpoint.Invocation;
import org.openhome.net.controlpoint.PropertyChangeListener;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.core.Action;
import org.openhome.net.core.ParameterString;
import org.openhome.net.core.ParameterUint;
import org.openhome.net.core.PropertyString;
import org.openhome.net.core.PropertyUint;

/**
 * Control Point proxy for the midaza-org:Monitor:1 UPnP service
 */
public class CpProxyMidazaOrgMonitor1 extends CpProxy implements ICpProxyMidazaOrgMonitor1
{
    /**
     * Action descriptors are built once in the constructor and destroyed only in dispose().
     */
    private Action iActionStartContext;
    private Action iActionStopContext;
    private Action iActionStopRuntime;
    private Action iActionRelaunchRuntime;
    private Action iActionGetAllContextStatus;
    private Action iActionGetAllComponentStatus;
    private Action iActionGetContextStatus;
    private Action iActionGetComponentStatus;
    private Action iActionGetContextComponentStatusList;
    private Action iActionGetComponentContextStatus;
    private Action iActionGetHostAndPort;
    private Action iActionGetAboutInfo;
    private Action iActionGetErrorInfo;
    private Action iActionGetProperty;
    private Action iActionSetProperty;
    private Action iActionSaveProperty;
    private Action iActionGetRuntimeVersion;
    private Action iActionGetAllModuleStatus;
    private Action iActionGetModuleStatus;
    private Action iActionGetAllPackageStatus;
    private Action iActionGetPackageStatus;
    private Action iActionGetAllPackageProperties;
    private Action iActionGetPackageProperty;
    private Action iActionGetPackageAboutInfo;
    private Action iActionCheckPackage;
    private Action iActionInstallPackage;
    private Action iActionReplacePackage;
    private Action iActionRemovePackage;
    private Action iActionUndoPackage;
    private Action iActionGetPropertyUpdates;
    private Action iActionGetLogData;
    /**
     * These state variables are registered with the proxy in the constructor. Their values change
     * only through subscription events.
     */
    private PropertyString iAllContextStatus;
    private PropertyString iAllComponentStatus;
    private PropertyString iPropertyUpdates;
    private PropertyUint iLogDataLength;
    /**
     * These are the caller-replaceable change callbacks. They are read and written only under
     * iPropertyLock.
     */
    private IPropertyChangeListener iAllContextStatusChanged;
    private IPropertyChangeListener iAllComponentStatusChanged;
    private IPropertyChangeListener iPropertyUpdatesChanged;
    private IPropertyChangeListener iLogDataLengthChanged;

    /**
     * This lock guards only the four change-listener fields. Reads of property values use
     * propertyReadLock instead.
     */
    private Object iPropertyLock;

    /**
     * Constructor.
     *
     * Use CpProxy::[Un]Subscribe() to enable/disable querying of state variable and reporting of their changes.
     *
     * @param aDevice CpDevice for the device to use
     */
    public CpProxyMidazaOrgMonitor1(CpDevice aDevice)
    {
        // The domain, type and version passed here identify the service on the device. Every
        // action defined below is looked up within that service.
        super("midaza-org", "Monitor", 1, aDevice);
        // shared empty list of allowed values for all string parameters
        LinkedList<String> allowedValues = new LinkedList<String>();

        // Each action is declared once here and reused for every invocation. The parameter order
        // given to each action is the index order the begin methods use when they attach
        // arguments.
        iActionStartContext = new Action("StartContext");
        iActionStartContext.addInputParameter(new ParameterString("ContextName", allowedValues));

        iActionStopContext = new Action("StopContext");
        iActionStopContext.addInputParameter(new ParameterString("ContextName", allowedValues));

        iActionStopRuntime = new Action("StopRuntime");

        iActionRelaunchRuntime = new Action("RelaunchRuntime");

        iActionGetAllContextStatus = new Action("GetAllContextStatus");
        iActionGetAllContextStatus.addOutputParameter(new ParameterString("ContextStatusList", allowedValues));

        iActionGetAllComponentStatus = new Action("GetAllComponentStatus");
        iActionGetAllComponentStatus.addOutputParameter(new ParameterString("ComponentStatusList", allowedValues));

        iActionGetContextStatus = new Action("GetContextStatus");
        iActionGetContextStatus.addInputParameter(new ParameterString("ContextName", allowedValues));
        iActionGetContextStatus.addOutputParameter(new ParameterString("ContextStatus", allowedValues));

        iActionGetComponentStatus = new Action("GetComponentStatus");
        iActionGetComponentStatus.addInputParameter(new ParameterString("ComponentName", allowedValues));
        iActionGetComponentStatus.addOutputParameter(new ParameterString("ComponentStatus", allowedValues));

        iActionGetContextComponentStatusList = new Action("GetContextComponentStatusList");
        iActionGetContextComponentStatusList.addInputParameter(new ParameterString("ContextName", allowedValues));
        iActionGetContextComponentStatusList.addOutputParameter(new ParameterString("ComponentStatusList", allowedValues));

        iActionGetComponentContextStatus = new Action("GetComponentContextStatus");
        iActionGetComponentContextStatus.addInputParameter(new ParameterString("ComponentName", allowedValues));
        iActionGetComponentContextStatus.addOutputParameter(new ParameterString("ContextStatus", allowedValues));

        iActionGetHostAndPort = new Action("GetHostAndPort");
        iActionGetHostAndPort.addOutputParameter(new ParameterString("HostAndPort", allowedValues));

        iActionGetAboutInfo = new Action("GetAboutInfo");
        iActionGetAboutInfo.addOutputParameter(new ParameterString("AboutInfo", allowedValues));

        iActionGetErrorInfo = new Action("GetErrorInfo");
        iActionGetErrorInfo.addOutputParameter(new ParameterString("ErrorInfo", allowedValues));

        iActionGetProperty = new Action("GetProperty");
        iActionGetProperty.addInputParameter(new ParameterString("ComponentName", allowedValues));
        // Input order here is ComponentName, then PropertyName. beginGetProperty adds its
        // arguments in that same index order, so the two lists must change together.
        iActionGetProperty.addInputParameter(new ParameterString("PropertyName", allowedValues));
        iActionGetProperty.addOutputParameter(new ParameterString("PropertyValue", allowedValues));

        iActionSetProperty = new Action("SetProperty");
        // SetProperty takes three string inputs in the order ComponentName, PropertyName,
        // PropertyValue. beginSetProperty relies on this order by index.
        iActionSetProperty.addInputParameter(new ParameterString("ComponentName", allowedValues));
        iActionSetProperty.addInputParameter(new ParameterString("PropertyName", allowedValues));
        iActionSetProperty.addInputParameter(new ParameterString("PropertyValue", allowedValues));
        iActionSetProperty.addOutputParameter(new ParameterString("ErrorMsg", allowedValues));

        iActionSaveProperty = new Action("SaveProperty");
        // SaveProperty uses the same three-input order as SetProperty. beginSaveProperty fills
        // them by index.
        iActionSaveProperty.addInputParameter(new ParameterString("ComponentName", allowedValues));
        iActionSaveProperty.addInputParameter(new ParameterString("PropertyName", allowedValues));
        iActionSaveProperty.addInputParameter(new ParameterString("PropertyValue", allowedValues));
        iActionSaveProperty.addOutputParameter(new ParameterString("ErrorMsg", allowedValues));

        iActionGetRuntimeVersion = new Action("GetRuntimeVersion");
        iActionGetRuntimeVersion.addOutputParameter(new ParameterString("RuntimeVersion", allowedValues));

        iActionGetAllModuleStatus = new Action("GetAllModuleStatus");
        iActionGetAllModuleStatus.addOutputParameter(new ParameterString("ModuleStatusList", allowedValues));

        iActionGetModuleStatus = new Action("GetModuleStatus");
        iActionGetModuleStatus.addInputParameter(new ParameterString("ModuleName", allowedValues));
        iActionGetModuleStatus.addOutputParameter(new ParameterString("ModuleStatus", allowedValues));

        iActionGetAllPackageStatus = new Action("GetAllPackageStatus");
        iActionGetAllPackageStatus.addOutputParameter(new ParameterString("PackageStatusList", allowedValues));

        iActionGetPackageStatus = new Action("GetPackageStatus");
        iActionGetPackageStatus.addInputParameter(new ParameterString("PackageName", allowedValues));
        iActionGetPackageStatus.addOutputParameter(new ParameterString("PackageStatus", allowedValues));

        iActionGetAllPackageProperties = new Action("GetAllPackageProperties");
        iActionGetAllPackageProperties.addInputParameter(new ParameterString("PropertyNames", allowedValues));
        iActionGetAllPackageProperties.addOutputParameter(new ParameterString("PackagePropertyList", allowedValues));

        iActionGetPackageProperty = new Action("GetPackageProperty");
        iActionGetPackageProperty.addInputParameter(new ParameterString("PackageName", allowedValues));
        iActionGetPackageProperty.addInputParameter(new ParameterString("PropertyName", allowedValues));
        iActionGetPackageProperty.addOutputParameter(new ParameterString("PropertyValue", allowedValues));

        iActionGetPackageAboutInfo = new Action("GetPackageAboutInfo");
        iActionGetPackageAboutInfo.addInputParameter(new ParameterString("PackageName", allowedValues));
        iActionGetPackageAboutInfo.addOutputParameter(new ParameterString("PackageAboutInfo", allowedValues));

        iActionCheckPackage = new Action("CheckPackage");
        iActionCheckPackage.addInputParameter(new ParameterString("PackageName", allowedValues));
        // CheckPackage inputs are ordered PackageName, RequiredPackages, ConflictPackages.
        // beginCheckPackage passes its arguments in exactly this order.
        iActionCheckPackage.addInputParameter(new ParameterString("RequiredPackages", allowedValues));
        iActionCheckPackage.addInputParameter(new ParameterString("ConflictPackages", allowedValues));

        iActionInstallPackage = new Action("InstallPackage");
        iActionInstallPackage.addInputParameter(new ParameterString("PackageName", allowedValues));
        iActionInstallPackage.addInputParameter(new ParameterString("PackageURLPath", allowedValues));
        iActionInstallPackage.addInputParameter(new ParameterString("ModuleURLPath", allowedValues));

        iActionReplacePackage = new Action("ReplacePackage");
        // ReplacePackage has four inputs. beginReplacePackage indexes them in this order, with
        // RemovalPackage last.
        iActionReplacePackage.addInputParameter(new ParameterString("PackageName", allowedValues));
        iActionReplacePackage.addInputParameter(new ParameterString("PackageURLPath", allowedValues));
        iActionReplacePackage.addInputParameter(new ParameterString("ModuleURLPath", allowedValues));
        iActionReplacePackage.addInputParameter(new ParameterString("RemovalPackage", allowedValues));

        iActionRemovePackage = new Action("RemovePackage");
        iActionRemovePackage.addInputParameter(new ParameterString("PackageName", allowedValues));

        iActionUndoPackage = new Action("UndoPackage");
        iActionUndoPackage.addInputParameter(new ParameterString("PackageName", allowedValues));

        iActionGetPropertyUpdates = new Action("GetPropertyUpdates");
        iActionGetPropertyUpdates.addOutputParameter(new ParameterString("PropertyUpdatesList", allowedValues));

        iActionGetLogData = new Action("GetLogData");
        // StartPosition is added before RequestedLength. beginGetLogData fills inputs by index, so
        // swapping these two lines would silently swap the two values on the wire.
        iActionGetLogData.addInputParameter(new ParameterUint("StartPosition"));
        iActionGetLogData.addInputParameter(new ParameterUint("RequestedLength"));
        iActionGetLogData.addOutputParameter(new ParameterString("LogData", allowedValues));

        // Each change-listener field starts as a plain PropertyChangeListener. This way
        // reportEvent always has an object to report to, even before a setPropertyXxxChanged call
        // installs a caller's listener.
        iAllContextStatusChanged = new PropertyChangeListener();
        // The anonymous listener forwards to allContextStatusPropertyChanged rather than to
        // iAllContextStatusChanged directly. This lets the caller's listener be replaced later
        // under iPropertyLock.
        iAllContextStatus = new PropertyString("AllContextStatus", new PropertyChangeListener() {
            public void notifyChange() { allContextStatusPropertyChanged(); }
        });
        // Registering the property with the proxy is what lets subscription events update its
        // value. Without this call getPropertyAllContextStatus would never change.
        addProperty(iAllContextStatus);
        iAllComponentStatusChanged = new PropertyChangeListener();
        iAllComponentStatus = new PropertyString("AllComponentStatus", new PropertyChangeListener() {
            public void notifyChange() { allComponentStatusPropertyChanged(); }
        });
        addProperty(iAllComponentStatus);
        iPropertyUpdatesChanged = new PropertyChangeListener();
        iPropertyUpdates = new PropertyString("PropertyUpdates", new PropertyChangeListener() {
            public void notifyChange() { propertyUpdatesPropertyChanged(); }
        });
        addProperty(iPropertyUpdates);
        iLogDataLengthChanged = new PropertyChangeListener();
        // LogDataLength is the only unsigned integer state variable. Its getter returns long so
        // that the full unsigned 32-bit range fits.
        iLogDataLength = new PropertyUint("LogDataLength", new PropertyChangeListener() {
            public void notifyChange() { logDataLengthPropertyChanged(); }
        });
        addProperty(iLogDataLength);

        // Created after the properties are registered. The four change callbacks and the four
        // setters all synchronize on this object, so it is what keeps a listener swap and a change
        // report from overlapping.
        iPropertyLock = new Object();
    }

    /**
     * Perform a synchronous invocation of StartContext.
     *
     * Interface to start a context.
     *
     * @param aContextName
     */
    @Override
    public void syncStartContext(String aContextName)
    {
        // The sync object supplies the completion listener. waitToComplete blocks the calling
        // thread until the invocation finishes, and reportError then rethrows any failure, so this
        // call returns only on success.
        SyncStartContextMidazaOrgMonitor1 sync = new SyncStartContextMidazaOrgMonitor1(this);
        beginStartContext(aContextName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the StartContext action.
     *
     * When the action's invocation has completed, calling endStartContext() will report any errors.
     *
     * @param aContextName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginStartContext(String aContextName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionStartContext, listener);
        int inIndex = 0;
        // inIndex follows the order the inputs were added in the constructor. Each argument must
        // be attached at the same index as its declared parameter.
        invocation.addInput(new ArgumentString((ParameterString)iActionStartContext.getInputParameter(inIndex++), aContextName));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of StartContext.
     *
     * Must be called for each invocation of beginStartContext().
     *
     * @param aHandle Return object from the beginStartContext call with which this is associated
     */
    @Override
    public void endStartContext(long aHandle)
    {
        // An invocation that failed yields a ProxyError here, which is thrown to the caller. A
        // null result means the action succeeded.
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of StopContext.
     *
     * Interface to stop a context.
     *
     * @param aContextName
     */
    @Override
    public void syncStopContext(String aContextName)
    {
        SyncStopContextMidazaOrgMonitor1 sync = new SyncStopContextMidazaOrgMonitor1(this);
        beginStopContext(aContextName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the StopContext action.
     *
     * When the action's invocation has completed, calling endStopContext() will report any errors.
     *
     * @param aContextName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginStopContext(String aContextName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionStopContext, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionStopContext.getInputParameter(inIndex++), aContextName));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of StopContext.
     *
     * Must be called for each invocation of beginStopContext().
     *
     * @param aHandle Return object from the beginStopContext call with which this is associated
     */
    @Override
    public void endStopContext(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of StopRuntime.
     *
     * Interface to stop the runtime.
     */
    @Override
    public void syncStopRuntime()
    {
        SyncStopRuntimeMidazaOrgMonitor1 sync = new SyncStopRuntimeMidazaOrgMonitor1(this);
        beginStopRuntime(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the StopRuntime action.
     *
     * When the action's invocation has completed, calling endStopRuntime() will report any errors.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginStopRuntime(ICpProxyListener aObserver)
    {
        // StopRuntime has neither inputs nor outputs. The invocation carries only the action and
        // the listener.
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionStopRuntime, listener);

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of StopRuntime.
     *
     * Must be called for each invocation of beginStopRuntime().
     *
     * @param aHandle Return object from the beginStopRuntime call with which this is associated
     */
    @Override
    public void endStopRuntime(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of RelaunchRuntime.
     *
     * Interface to relaunch the runtime.
     */
    @Override
    public void syncRelaunchRuntime()
    {
        SyncRelaunchRuntimeMidazaOrgMonitor1 sync = new SyncRelaunchRuntimeMidazaOrgMonitor1(this);
        beginRelaunchRuntime(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the RelaunchRuntime action.
     *
     * When the action's invocation has completed, calling endRelaunchRuntime() will report any errors.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginRelaunchRuntime(ICpProxyListener aObserver)
    {
        // RelaunchRuntime has neither inputs nor outputs. Failure is reported only through
        // endRelaunchRuntime or reportError.
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionRelaunchRuntime, listener);

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of RelaunchRuntime.
     *
     * Must be called for each invocation of beginRelaunchRuntime().
     *
     * @param aHandle Return object from the beginRelaunchRuntime call with which this is associated
     */
    @Override
    public void endRelaunchRuntime(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of GetAllContextStatus.
     *
     * Interface to get all configured contexts and their status.
     *
     * @return Output contextStatusList
     */
    @Override
    public String syncGetAllContextStatus()
    {
        // This call blocks until the invocation completes. Any failure is thrown by reportError
        // before the output is read, so a returned value always comes from a successful call.
        SyncGetAllContextStatusMidazaOrgMonitor1 sync = new SyncGetAllContextStatusMidazaOrgMonitor1(this);
        beginGetAllContextStatus(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getContextStatusList();
    }

    /**
     * Invoke the GetAllContextStatus action.
     *
     * When the action's invocation has completed, calling endGetAllContextStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAllContextStatus(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAllContextStatus, listener);
        int outIndex = 0;
        // An output argument is attached for every declared output before invoking.
        // endGetAllContextStatus reads it back by the same index.
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllContextStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAllContextStatus.
     *
     * Must be called for each invocation of beginGetAllContextStatus().
     *
     * @param aHandle Return object from the beginGetAllContextStatus call with which this is associated
     * @return Output contextStatusList
     */
    @Override
    public String endGetAllContextStatus(long aHandle)
    {
        // The error is checked before any output is read, so output values are never taken from a
        // failed invocation.
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        // Index 0 is the only output declared for this action.
        String contextStatusList = Invocation.getOutputString(aHandle, outIndex++);
        return contextStatusList;
    }

    /**
     * Perform a synchronous invocation of GetAllComponentStatus.
     *
     * Interface to get all known components and their status.
     *
     * @return Output componentStatusList
     */
    @Override
    public String syncGetAllComponentStatus()
    {
        SyncGetAllComponentStatusMidazaOrgMonitor1 sync = new SyncGetAllComponentStatusMidazaOrgMonitor1(this);
        beginGetAllComponentStatus(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getComponentStatusList();
    }

    /**
     * Invoke the GetAllComponentStatus action.
     *
     * When the action's invocation has completed, calling endGetAllComponentStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAllComponentStatus(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAllComponentStatus, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllComponentStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAllComponentStatus.
     *
     * Must be called for each invocation of beginGetAllComponentStatus().
     *
     * @param aHandle Return object from the beginGetAllComponentStatus call with which this is associated
     * @return Output componentStatusList
     */
    @Override
    public String endGetAllComponentStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String componentStatusList = Invocation.getOutputString(aHandle, outIndex++);
        return componentStatusList;
    }

    /**
     * Perform a synchronous invocation of GetContextStatus.
     *
     * Interface to get status of a configured context.
     *
     * @param aContextName
     * @return Output contextStatus
     */
    @Override
    public String syncGetContextStatus(String aContextName)
    {
        SyncGetContextStatusMidazaOrgMonitor1 sync = new SyncGetContextStatusMidazaOrgMonitor1(this);
        beginGetContextStatus(aContextName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getContextStatus();
    }

    /**
     * Invoke the GetContextStatus action.
     *
     * When the action's invocation has completed, calling endGetContextStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aContextName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetContextStatus(String aContextName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetContextStatus, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetContextStatus.getInputParameter(inIndex++), aContextName));

        int outIndex = 0;
        // The output slot is attached after the inputs. Input and output indices are counted
        // separately, so each starts at 0.
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetContextStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetContextStatus.
     *
     * Must be called for each invocation of beginGetContextStatus().
     *
     * @param aHandle Return object from the beginGetContextStatus call with which this is associated
     * @return Output contextStatus
     */
    @Override
    public String endGetContextStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String contextStatus = Invocation.getOutputString(aHandle, outIndex++);
        return contextStatus;
    }

    /**
     * Perform a synchronous invocation of GetComponentStatus.
     *
     * Interface to get status of a known component.
     *
     * @param aComponentName
     * @return Output componentStatus
     */
    @Override
    public String syncGetComponentStatus(String aComponentName)
    {
        SyncGetComponentStatusMidazaOrgMonitor1 sync = new SyncGetComponentStatusMidazaOrgMonitor1(this);
        beginGetComponentStatus(aComponentName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getComponentStatus();
    }

    /**
     * Invoke the GetComponentStatus action.
     *
     * When the action's invocation has completed, calling endGetComponentStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aComponentName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetComponentStatus(String aComponentName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetComponentStatus, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetComponentStatus.getInputParameter(inIndex++), aComponentName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetComponentStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetComponentStatus.
     *
     * Must be called for each invocation of beginGetComponentStatus().
     *
     * @param aHandle Return object from the beginGetComponentStatus call with which this is associated
     * @return Output componentStatus
     */
    @Override
    public String endGetComponentStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String componentStatus = Invocation.getOutputString(aHandle, outIndex++);
        return componentStatus;
    }

    /**
     * Perform a synchronous invocation of GetContextComponentStatusList.
     *
     * Interface to get all components configured for a context and their status.
     *
     * @param aContextName
     * @return Output componentStatusList
     */
    @Override
    public String syncGetContextComponentStatusList(String aContextName)
    {
        SyncGetContextComponentStatusListMidazaOrgMonitor1 sync = new SyncGetContextComponentStatusListMidazaOrgMonitor1(this);
        beginGetContextComponentStatusList(aContextName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getComponentStatusList();
    }

    /**
     * Invoke the GetContextComponentStatusList action.
     *
     * When the action's invocation has completed, calling endGetContextComponentStatusList() will report any errors
     * and allow return values to be read.
     *
     * @param aContextName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetContextComponentStatusList(String aContextName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetContextComponentStatusList, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetContextComponentStatusList.getInputParameter(inIndex++), aContextName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetContextComponentStatusList.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetContextComponentStatusList.
     *
     * Must be called for each invocation of beginGetContextComponentStatusList().
     *
     * @param aHandle Return object from the beginGetContextComponentStatusList call with which this is associated
     * @return Output componentStatusList
     */
    @Override
    public String endGetContextComponentStatusList(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String componentStatusList = Invocation.getOutputString(aHandle, outIndex++);
        return componentStatusList;
    }

    /**
     * Perform a synchronous invocation of GetComponentContextStatus.
     *
     * Interface to get configured status of component.
     *
     * @param aComponentName
     * @return Output contextStatus
     */
    @Override
    public String syncGetComponentContextStatus(String aComponentName)
    {
        SyncGetComponentContextStatusMidazaOrgMonitor1 sync = new SyncGetComponentContextStatusMidazaOrgMonitor1(this);
        beginGetComponentContextStatus(aComponentName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getContextStatus();
    }

    /**
     * Invoke the GetComponentContextStatus action.
     *
     * When the action's invocation has completed, calling endGetComponentContextStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aComponentName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetComponentContextStatus(String aComponentName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetComponentContextStatus, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetComponentContextStatus.getInputParameter(inIndex++), aComponentName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetComponentContextStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetComponentContextStatus.
     *
     * Must be called for each invocation of beginGetComponentContextStatus().
     *
     * @param aHandle Return object from the beginGetComponentContextStatus call with which this is associated
     * @return Output contextStatus
     */
    @Override
    public String endGetComponentContextStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String contextStatus = Invocation.getOutputString(aHandle, outIndex++);
        return contextStatus;
    }

    /**
     * Perform a synchronous invocation of GetHostAndPort.
     *
     * Interface to get the host and port.
     *
     * @return Output hostAndPort
     */
    @Override
    public String syncGetHostAndPort()
    {
        SyncGetHostAndPortMidazaOrgMonitor1 sync = new SyncGetHostAndPortMidazaOrgMonitor1(this);
        beginGetHostAndPort(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getHostAndPort();
    }

    /**
     * Invoke the GetHostAndPort action.
     *
     * When the action's invocation has completed, calling endGetHostAndPort() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetHostAndPort(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetHostAndPort, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetHostAndPort.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetHostAndPort.
     *
     * Must be called for each invocation of beginGetHostAndPort().
     *
     * @param aHandle Return object from the beginGetHostAndPort call with which this is associated
     * @return Output hostAndPort
     */
    @Override
    public String endGetHostAndPort(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String hostAndPort = Invocation.getOutputString(aHandle, outIndex++);
        return hostAndPort;
    }

    /**
     * Perform a synchronous invocation of GetAboutInfo.
     *
     * Interface to get about information.
     *
     * @return Output aboutInfo
     */
    @Override
    public String syncGetAboutInfo()
    {
        SyncGetAboutInfoMidazaOrgMonitor1 sync = new SyncGetAboutInfoMidazaOrgMonitor1(this);
        beginGetAboutInfo(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getAboutInfo();
    }

    /**
     * Invoke the GetAboutInfo action.
     *
     * When the action's invocation has completed, calling endGetAboutInfo() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAboutInfo(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAboutInfo, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAboutInfo.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAboutInfo.
     *
     * Must be called for each invocation of beginGetAboutInfo().
     *
     * @param aHandle Return object from the beginGetAboutInfo call with which this is associated
     * @return Output aboutInfo
     */
    @Override
    public String endGetAboutInfo(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String aboutInfo = Invocation.getOutputString(aHandle, outIndex++);
        return aboutInfo;
    }

    /**
     * Perform a synchronous invocation of GetErrorInfo.
     *
     * Interface to get error information.
     *
     * @return Output errorInfo
     */
    @Override
    public String syncGetErrorInfo()
    {
        SyncGetErrorInfoMidazaOrgMonitor1 sync = new SyncGetErrorInfoMidazaOrgMonitor1(this);
        beginGetErrorInfo(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getErrorInfo();
    }

    /**
     * Invoke the GetErrorInfo action.
     *
     * When the action's invocation has completed, calling endGetErrorInfo() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetErrorInfo(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetErrorInfo, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetErrorInfo.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetErrorInfo.
     *
     * Must be called for each invocation of beginGetErrorInfo().
     *
     * @param aHandle Return object from the beginGetErrorInfo call with which this is associated
     * @return Output errorInfo
     */
    @Override
    public String endGetErrorInfo(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String errorInfo = Invocation.getOutputString(aHandle, outIndex++);
        return errorInfo;
    }

    /**
     * Perform a synchronous invocation of GetProperty.
     *
     * Interface to get property value.
     *
     * @param aComponentName
     * @param aPropertyName
     * @return Output propertyValue
     */
    @Override
    public String syncGetProperty(String aComponentName, String aPropertyName)
    {
        SyncGetPropertyMidazaOrgMonitor1 sync = new SyncGetPropertyMidazaOrgMonitor1(this);
        beginGetProperty(aComponentName, aPropertyName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPropertyValue();
    }

    /**
     * Invoke the GetProperty action.
     *
     * When the action's invocation has completed, calling endGetProperty() will report any errors
     * and allow return values to be read.
     *
     * @param aComponentName
     * @param aPropertyName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetProperty(String aComponentName, String aPropertyName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetProperty, listener);
        int inIndex = 0;
        // ComponentName is sent at index 0 and PropertyName at index 1, matching the constructor.
        invocation.addInput(new ArgumentString((ParameterString)iActionGetProperty.getInputParameter(inIndex++), aComponentName));

        invocation.addInput(new ArgumentString((ParameterString)iActionGetProperty.getInputParameter(inIndex++), aPropertyName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetProperty.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetProperty.
     *
     * Must be called for each invocation of beginGetProperty().
     *
     * @param aHandle Return object from the beginGetProperty call with which this is associated
     * @return Output propertyValue
     */
    @Override
    public String endGetProperty(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String propertyValue = Invocation.getOutputString(aHandle, outIndex++);
        return propertyValue;
    }

    /**
     * Perform a synchronous invocation of SetProperty.
     *
     * Interface to set property value.
     *
     * @param aComponentName
     * @param aPropertyName
     * @param aPropertyValue
     * @return Output errorMsg
     */
    @Override
    public String syncSetProperty(String aComponentName, String aPropertyName, String aPropertyValue)
    {
        SyncSetPropertyMidazaOrgMonitor1 sync = new SyncSetPropertyMidazaOrgMonitor1(this);
        beginSetProperty(aComponentName, aPropertyName, aPropertyValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getErrorMsg();
    }

    /**
     * Invoke the SetProperty action.
     *
     * When the action's invocation has completed, calling endSetProperty() will report any errors
     * and allow return values to be read.
     *
     * @param aComponentName
     * @param aPropertyName
     * @param aPropertyValue
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginSetProperty(String aComponentName, String aPropertyName, String aPropertyValue, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionSetProperty, listener);
        int inIndex = 0;
        // The three inputs are attached in the declared order ComponentName, PropertyName,
        // PropertyValue. Reordering these calls would send values under the wrong parameter names.
        invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIndex++), aComponentName));

        invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIndex++), aPropertyName));

        invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIndex++), aPropertyValue));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionSetProperty.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of SetProperty.
     *
     * Must be called for each invocation of beginSetProperty().
     *
     * @param aHandle Return object from the beginSetProperty call with which this is associated
     * @return Output errorMsg
     */
    @Override
    public String endSetProperty(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        // The ErrorMsg output is returned as a string rather than thrown. Only an invocation-level
        // failure becomes a ProxyError above.
        String errorMsg = Invocation.getOutputString(aHandle, outIndex++);
        return errorMsg;
    }

    /**
     * Perform a synchronous invocation of SaveProperty.
     *
     * Interface to save property value to persistent storage.
     *
     * @param aComponentName
     * @param aPropertyName
     * @param aPropertyValue
     * @return Output errorMsg
     */
    @Override
    public String syncSaveProperty(String aComponentName, String aPropertyName, String aPropertyValue)
    {
        SyncSavePropertyMidazaOrgMonitor1 sync = new SyncSavePropertyMidazaOrgMonitor1(this);
        beginSaveProperty(aComponentName, aPropertyName, aPropertyValue, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getErrorMsg();
    }

    /**
     * Invoke the SaveProperty action.
     *
     * When the action's invocation has completed, calling endSaveProperty() will report any errors
     * and allow return values to be read.
     *
     * @param aComponentName
     * @param aPropertyName
     * @param aPropertyValue
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginSaveProperty(String aComponentName, String aPropertyName, String aPropertyValue, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionSaveProperty, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIndex++), aComponentName));

        invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIndex++), aPropertyName));

        invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIndex++), aPropertyValue));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionSaveProperty.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of SaveProperty.
     *
     * Must be called for each invocation of beginSaveProperty().
     *
     * @param aHandle Return object from the beginSaveProperty call with which this is associated
     * @return Output errorMsg
     */
    @Override
    public String endSaveProperty(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        // As with SetProperty, ErrorMsg is returned to the caller and is not raised as an
        // exception.
        String errorMsg = Invocation.getOutputString(aHandle, outIndex++);
        return errorMsg;
    }

    /**
     * Perform a synchronous invocation of GetRuntimeVersion.
     *
     * Interface to get current runtime version information.
     *
     * @return Output runtimeVersion
     */
    @Override
    public String syncGetRuntimeVersion()
    {
        SyncGetRuntimeVersionMidazaOrgMonitor1 sync = new SyncGetRuntimeVersionMidazaOrgMonitor1(this);
        beginGetRuntimeVersion(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getRuntimeVersion();
    }

    /**
     * Invoke the GetRuntimeVersion action.
     *
     * When the action's invocation has completed, calling endGetRuntimeVersion() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetRuntimeVersion(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetRuntimeVersion, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetRuntimeVersion.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetRuntimeVersion.
     *
     * Must be called for each invocation of beginGetRuntimeVersion().
     *
     * @param aHandle Return object from the beginGetRuntimeVersion call with which this is associated
     * @return Output runtimeVersion
     */
    @Override
    public String endGetRuntimeVersion(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String runtimeVersion = Invocation.getOutputString(aHandle, outIndex++);
        return runtimeVersion;
    }

    /**
     * Perform a synchronous invocation of GetAllModuleStatus.
     *
     * Interface to get all known modules and their status.
     *
     * @return Output moduleStatusList
     */
    @Override
    public String syncGetAllModuleStatus()
    {
        SyncGetAllModuleStatusMidazaOrgMonitor1 sync = new SyncGetAllModuleStatusMidazaOrgMonitor1(this);
        beginGetAllModuleStatus(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getModuleStatusList();
    }

    /**
     * Invoke the GetAllModuleStatus action.
     *
     * When the action's invocation has completed, calling endGetAllModuleStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAllModuleStatus(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAllModuleStatus, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllModuleStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAllModuleStatus.
     *
     * Must be called for each invocation of beginGetAllModuleStatus().
     *
     * @param aHandle Return object from the beginGetAllModuleStatus call with which this is associated
     * @return Output moduleStatusList
     */
    @Override
    public String endGetAllModuleStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String moduleStatusList = Invocation.getOutputString(aHandle, outIndex++);
        return moduleStatusList;
    }

    /**
     * Perform a synchronous invocation of GetModuleStatus.
     *
     * Interface to get status of a module.
     *
     * @param aModuleName
     * @return Output moduleStatus
     */
    @Override
    public String syncGetModuleStatus(String aModuleName)
    {
        SyncGetModuleStatusMidazaOrgMonitor1 sync = new SyncGetModuleStatusMidazaOrgMonitor1(this);
        beginGetModuleStatus(aModuleName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getModuleStatus();
    }

    /**
     * Invoke the GetModuleStatus action.
     *
     * When the action's invocation has completed, calling endGetModuleStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aModuleName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetModuleStatus(String aModuleName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetModuleStatus, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetModuleStatus.getInputParameter(inIndex++), aModuleName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetModuleStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetModuleStatus.
     *
     * Must be called for each invocation of beginGetModuleStatus().
     *
     * @param aHandle Return object from the beginGetModuleStatus call with which this is associated
     * @return Output moduleStatus
     */
    @Override
    public String endGetModuleStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String moduleStatus = Invocation.getOutputString(aHandle, outIndex++);
        return moduleStatus;
    }

    /**
     * Perform a synchronous invocation of GetAllPackageStatus.
     *
     * Interface to get all known packages and their status.
     *
     * @return Output packageStatusList
     */
    @Override
    public String syncGetAllPackageStatus()
    {
        SyncGetAllPackageStatusMidazaOrgMonitor1 sync = new SyncGetAllPackageStatusMidazaOrgMonitor1(this);
        beginGetAllPackageStatus(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPackageStatusList();
    }

    /**
     * Invoke the GetAllPackageStatus action.
     *
     * When the action's invocation has completed, calling endGetAllPackageStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAllPackageStatus(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAllPackageStatus, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllPackageStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAllPackageStatus.
     *
     * Must be called for each invocation of beginGetAllPackageStatus().
     *
     * @param aHandle Return object from the beginGetAllPackageStatus call with which this is associated
     * @return Output packageStatusList
     */
    @Override
    public String endGetAllPackageStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String packageStatusList = Invocation.getOutputString(aHandle, outIndex++);
        return packageStatusList;
    }

    /**
     * Perform a synchronous invocation of GetPackageStatus.
     *
     * Interface to get status of a package.
     *
     * @param aPackageName
     * @return Output packageStatus
     */
    @Override
    public String syncGetPackageStatus(String aPackageName)
    {
        SyncGetPackageStatusMidazaOrgMonitor1 sync = new SyncGetPackageStatusMidazaOrgMonitor1(this);
        beginGetPackageStatus(aPackageName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPackageStatus();
    }

    /**
     * Invoke the GetPackageStatus action.
     *
     * When the action's invocation has completed, calling endGetPackageStatus() will report any errors
     * and allow return values to be read.
     *
     * @param aPackageName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetPackageStatus(String aPackageName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetPackageStatus, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageStatus.getInputParameter(inIndex++), aPackageName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageStatus.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetPackageStatus.
     *
     * Must be called for each invocation of beginGetPackageStatus().
     *
     * @param aHandle Return object from the beginGetPackageStatus call with which this is associated
     * @return Output packageStatus
     */
    @Override
    public String endGetPackageStatus(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String packageStatus = Invocation.getOutputString(aHandle, outIndex++);
        return packageStatus;
    }

    /**
     * Perform a synchronous invocation of GetAllPackageProperties.
     *
     * Interface to get properties of all known, but not necessarily loaded, user packages.
     *
     * @param aPropertyNames
     * @return Output packagePropertyList
     */
    @Override
    public String syncGetAllPackageProperties(String aPropertyNames)
    {
        SyncGetAllPackagePropertiesMidazaOrgMonitor1 sync = new SyncGetAllPackagePropertiesMidazaOrgMonitor1(this);
        beginGetAllPackageProperties(aPropertyNames, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPackagePropertyList();
    }

    /**
     * Invoke the GetAllPackageProperties action.
     *
     * When the action's invocation has completed, calling endGetAllPackageProperties() will report any errors
     * and allow return values to be read.
     *
     * @param aPropertyNames
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetAllPackageProperties(String aPropertyNames, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetAllPackageProperties, listener);
        int inIndex = 0;
        // aPropertyNames is passed through as a single string. Any list structure inside it is up
        // to the service.
        invocation.addInput(new ArgumentString((ParameterString)iActionGetAllPackageProperties.getInputParameter(inIndex++), aPropertyNames));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllPackageProperties.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetAllPackageProperties.
     *
     * Must be called for each invocation of beginGetAllPackageProperties().
     *
     * @param aHandle Return object from the beginGetAllPackageProperties call with which this is associated
     * @return Output packagePropertyList
     */
    @Override
    public String endGetAllPackageProperties(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String packagePropertyList = Invocation.getOutputString(aHandle, outIndex++);
        return packagePropertyList;
    }

    /**
     * Perform a synchronous invocation of GetPackageProperty.
     *
     * Interface to get package property value.
     *
     * @param aPackageName
     * @param aPropertyName
     * @return Output propertyValue
     */
    @Override
    public String syncGetPackageProperty(String aPackageName, String aPropertyName)
    {
        SyncGetPackagePropertyMidazaOrgMonitor1 sync = new SyncGetPackagePropertyMidazaOrgMonitor1(this);
        beginGetPackageProperty(aPackageName, aPropertyName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPropertyValue();
    }

    /**
     * Invoke the GetPackageProperty action.
     *
     * When the action's invocation has completed, calling endGetPackageProperty() will report any errors
     * and allow return values to be read.
     *
     * @param aPackageName
     * @param aPropertyName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetPackageProperty(String aPackageName, String aPropertyName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetPackageProperty, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageProperty.getInputParameter(inIndex++), aPackageName));

        invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageProperty.getInputParameter(inIndex++), aPropertyName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageProperty.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetPackageProperty.
     *
     * Must be called for each invocation of beginGetPackageProperty().
     *
     * @param aHandle Return object from the beginGetPackageProperty call with which this is associated
     * @return Output propertyValue
     */
    @Override
    public String endGetPackageProperty(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String propertyValue = Invocation.getOutputString(aHandle, outIndex++);
        return propertyValue;
    }

    /**
     * Perform a synchronous invocation of GetPackageAboutInfo.
     *
     * Interface to get user packages about information.
     *
     * @param aPackageName
     * @return Output packageAboutInfo
     */
    @Override
    public String syncGetPackageAboutInfo(String aPackageName)
    {
        SyncGetPackageAboutInfoMidazaOrgMonitor1 sync = new SyncGetPackageAboutInfoMidazaOrgMonitor1(this);
        beginGetPackageAboutInfo(aPackageName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPackageAboutInfo();
    }

    /**
     * Invoke the GetPackageAboutInfo action.
     *
     * When the action's invocation has completed, calling endGetPackageAboutInfo() will report any errors
     * and allow return values to be read.
     *
     * @param aPackageName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetPackageAboutInfo(String aPackageName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetPackageAboutInfo, listener);
        int inIndex = 0;
        invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageAboutInfo.getInputParameter(inIndex++), aPackageName));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageAboutInfo.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetPackageAboutInfo.
     *
     * Must be called for each invocation of beginGetPackageAboutInfo().
     *
     * @param aHandle Return object from the beginGetPackageAboutInfo call with which this is associated
     * @return Output packageAboutInfo
     */
    @Override
    public String endGetPackageAboutInfo(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String packageAboutInfo = Invocation.getOutputString(aHandle, outIndex++);
        return packageAboutInfo;
    }

    /**
     * Perform a synchronous invocation of CheckPackage.
     *
     * Interface to check a user package.
     *
     * @param aPackageName
     * @param aRequiredPackages
     * @param aConflictPackages
     */
    @Override
    public void syncCheckPackage(String aPackageName, String aRequiredPackages, String aConflictPackages)
    {
        SyncCheckPackageMidazaOrgMonitor1 sync = new SyncCheckPackageMidazaOrgMonitor1(this);
        beginCheckPackage(aPackageName, aRequiredPackages, aConflictPackages, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the CheckPackage action.
     *
     * When the action's invocation has completed, calling endCheckPackage() will report any errors.
     *
     * @param aPackageName
     * @param aRequiredPackages
     * @param aConflictPackages
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginCheckPackage(String aPackageName, String aRequiredPackages, String aConflictPackages, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionCheckPackage, listener);
        int inIndex = 0;
        // CheckPackage declares no outputs, so only inputs are attached. endCheckPackage reports
        // success or failure only through ProxyError.
        invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIndex++), aPackageName));

        invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIndex++), aRequiredPackages));

        invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIndex++), aConflictPackages));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of CheckPackage.
     *
     * Must be called for each invocation of beginCheckPackage().
     *
     * @param aHandle Return object from the beginCheckPackage call with which this is associated
     */
    @Override
    public void endCheckPackage(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of InstallPackage.
     *
     * Interface to install a user package.
     *
     * @param aPackageName
     * @param aPackageURLPath
     * @param aModuleURLPath
     */
    @Override
    public void syncInstallPackage(String aPackageName, String aPackageURLPath, String aModuleURLPath)
    {
        SyncInstallPackageMidazaOrgMonitor1 sync = new SyncInstallPackageMidazaOrgMonitor1(this);
        beginInstallPackage(aPackageName, aPackageURLPath, aModuleURLPath, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the InstallPackage action.
     *
     * When the action's invocation has completed, calling endInstallPackage() will report any errors.
     *
     * @param aPackageName
     * @param aPackageURLPath
     * @param aModuleURLPath
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginInstallPackage(String aPackageName, String aPackageURLPath, String aModuleURLPath, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionInstallPackage, listener);
        int inIndex = 0;
        // No output is declared for InstallPackage, so the caller learns of failure only through a
        // thrown ProxyError.
        invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIndex++), aPackageName));

        invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIndex++), aPackageURLPath));

        invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIndex++), aModuleURLPath));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of InstallPackage.
     *
     * Must be called for each invocation of beginInstallPackage().
     *
     * @param aHandle Return object from the beginInstallPackage call with which this is associated
     */
    @Override
    public void endInstallPackage(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of ReplacePackage.
     *
     * Interface to replace a user package.
     *
     * @param aPackageName
     * @param aPackageURLPath
     * @param aModuleURLPath
     * @param aRemovalPackage
     */
    @Override
    public void syncReplacePackage(String aPackageName, String aPackageURLPath, String aModuleURLPath, String aRemovalPackage)
    {
        SyncReplacePackageMidazaOrgMonitor1 sync = new SyncReplacePackageMidazaOrgMonitor1(this);
        beginReplacePackage(aPackageName, aPackageURLPath, aModuleURLPath, aRemovalPackage, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the ReplacePackage action.
     *
     * When the action's invocation has completed, calling endReplacePackage() will report any errors.
     *
     * @param aPackageName
     * @param aPackageURLPath
     * @param aModuleURLPath
     * @param aRemovalPackage
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginReplacePackage(String aPackageName, String aPackageURLPath, String aModuleURLPath, String aRemovalPackage, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionReplacePackage, listener);
        int inIndex = 0;
        // The four inputs go in declared order, with aRemovalPackage at index 3.
        invocation.addInput(new ArgumentString((ParameterString)iActionReplacePackage.getInputParameter(inIndex++), aPackageName));

        invocation.addInput(new ArgumentString((ParameterString)iActionReplacePackage.getInputParameter(inIndex++), aPackageURLPath));

        invocation.addInput(new ArgumentString((ParameterString)iActionReplacePackage.getInputParameter(inIndex++), aModuleURLPath));

        invocation.addInput(new ArgumentString((ParameterString)iActionReplacePackage.getInputParameter(inIndex++), aRemovalPackage));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of ReplacePackage.
     *
     * Must be called for each invocation of beginReplacePackage().
     *
     * @param aHandle Return object from the beginReplacePackage call with which this is associated
     */
    @Override
    public void endReplacePackage(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of RemovePackage.
     *
     * Interface to remove a user package.
     *
     * @param aPackageName
     */
    @Override
    public void syncRemovePackage(String aPackageName)
    {
        SyncRemovePackageMidazaOrgMonitor1 sync = new SyncRemovePackageMidazaOrgMonitor1(this);
        beginRemovePackage(aPackageName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the RemovePackage action.
     *
     * When the action's invocation has completed, calling endRemovePackage() will report any errors.
     *
     * @param aPackageName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginRemovePackage(String aPackageName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionRemovePackage, listener);
        int inIndex = 0;
        // RemovePackage takes only the package name and returns nothing, so success is known only
        // from the absence of a ProxyError.
        invocation.addInput(new ArgumentString((ParameterString)iActionRemovePackage.getInputParameter(inIndex++), aPackageName));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of RemovePackage.
     *
     * Must be called for each invocation of beginRemovePackage().
     *
     * @param aHandle Return object from the beginRemovePackage call with which this is associated
     */
    @Override
    public void endRemovePackage(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of UndoPackage.
     *
     * Interface to undo a user package.
     *
     * @param aPackageName
     */
    @Override
    public void syncUndoPackage(String aPackageName)
    {
        SyncUndoPackageMidazaOrgMonitor1 sync = new SyncUndoPackageMidazaOrgMonitor1(this);
        beginUndoPackage(aPackageName, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the UndoPackage action.
     *
     * When the action's invocation has completed, calling endUndoPackage() will report any errors.
     *
     * @param aPackageName
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginUndoPackage(String aPackageName, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionUndoPackage, listener);
        int inIndex = 0;
        // UndoPackage, like RemovePackage, has one input and no outputs.
        invocation.addInput(new ArgumentString((ParameterString)iActionUndoPackage.getInputParameter(inIndex++), aPackageName));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of UndoPackage.
     *
     * Must be called for each invocation of beginUndoPackage().
     *
     * @param aHandle Return object from the beginUndoPackage call with which this is associated
     */
    @Override
    public void endUndoPackage(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of GetPropertyUpdates.
     *
     * Interface to get the list of property updates.
     *
     * @return Output propertyUpdatesList
     */
    @Override
    public String syncGetPropertyUpdates()
    {
        SyncGetPropertyUpdatesMidazaOrgMonitor1 sync = new SyncGetPropertyUpdatesMidazaOrgMonitor1(this);
        beginGetPropertyUpdates(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getPropertyUpdatesList();
    }

    /**
     * Invoke the GetPropertyUpdates action.
     *
     * When the action's invocation has completed, calling endGetPropertyUpdates() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetPropertyUpdates(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetPropertyUpdates, listener);
        int outIndex = 0;
        // Only the single PropertyUpdatesList output is attached for this action.
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetPropertyUpdates.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetPropertyUpdates.
     *
     * Must be called for each invocation of beginGetPropertyUpdates().
     *
     * @param aHandle Return object from the beginGetPropertyUpdates call with which this is associated
     * @return Output propertyUpdatesList
     */
    @Override
    public String endGetPropertyUpdates(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String propertyUpdatesList = Invocation.getOutputString(aHandle, outIndex++);
        return propertyUpdatesList;
    }

    /**
     * Perform a synchronous invocation of GetLogData.
     *
     * Interface to get log data.
     *
     * @param aStartPosition
     * @param aRequestedLength
     * @return Output logData
     */
    @Override
    public String syncGetLogData(long aStartPosition, long aRequestedLength)
    {
        // The two uint inputs are forwarded unchanged. For example, passing 0 and 1024 asks for
        // the log data from start position 0 with a requested length of 1024.
        SyncGetLogDataMidazaOrgMonitor1 sync = new SyncGetLogDataMidazaOrgMonitor1(this);
        beginGetLogData(aStartPosition, aRequestedLength, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getLogData();
    }

    /**
     * Invoke the GetLogData action.
     *
     * When the action's invocation has completed, calling endGetLogData() will report any errors
     * and allow return values to be read.
     *
     * @param aStartPosition
     * @param aRequestedLength
     * @param aObserver Callback to run when the invocation completes
     */
    @Override
    public void beginGetLogData(long aStartPosition, long aRequestedLength, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetLogData, listener);
        int inIndex = 0;
        // Both inputs are ParameterUint, the UPnP ui4 type, which is unsigned 32-bit. Callers
        // should keep aStartPosition and aRequestedLength within 0 to 4294967295, even though the
        // Java type is long.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIndex++), aStartPosition));

        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIndex++), aRequestedLength));

        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetLogData.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetLogData.
     *
     * Must be called for each invocation of beginGetLogData().
     *
     * @param aHandle Return object from the beginGetLogData call with which this is associated
     * @return Output logData
     */
    @Override
    public String endGetLogData(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        // The log data is read from output index 0 only after the error check has passed.
        String logData = Invocation.getOutputString(aHandle, outIndex++);
        return logData;
    }

    /**
     * Set a callback to be run when the AllContextStatus state variable changes.
     *
     * @param aAllContextStatusChanged
     */
    @Override
    public void setPropertyAllContextStatusChanged(IPropertyChangeListener aAllContextStatusChanged)
    {
        synchronized(iPropertyLock)
        {
            // The new listener replaces the old one under iPropertyLock, so it is never changed
            // while a change is being reported.
            iAllContextStatusChanged = aAllContextStatusChanged;
        }
    }

    /**
     * This is called from the library's property notification, not by clients. It forwards to
     * whichever listener is installed at that moment.
     */
    private void allContextStatusPropertyChanged()
    {
        synchronized(iPropertyLock)
        {
            // The report runs while holding iPropertyLock. A concurrent
            // setPropertyAllContextStatusChanged therefore waits until this report returns, and
            // the listener it installs takes effect only for later changes.
            reportEvent(iAllContextStatusChanged);
        }
    }

    /**
     * Set a callback to be run when the AllComponentStatus state variable changes.
     *
     * @param aAllComponentStatusChanged
     */
    @Override
    public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aAllComponentStatusChanged)
    {
        synchronized(iPropertyLock)
        {
            // The listener is swapped under the same lock that allComponentStatusPropertyChanged
            // holds while reporting.
            iAllComponentStatusChanged = aAllComponentStatusChanged;
        }
    }

    /**
     * This is called from the AllComponentStatus property's notification. It forwards to the
     * listener currently installed.
     */
    private void allComponentStatusPropertyChanged()
    {
        synchronized(iPropertyLock)
        {
            // The report is made under iPropertyLock, so a concurrent listener swap waits until
            // this callback has returned.
            reportEvent(iAllComponentStatusChanged);
        }
    }

    /**
     * Set a callback to be run when the PropertyUpdates state variable changes.
     *
     * @param aPropertyUpdatesChanged
     */
    @Override
    public void setPropertyPropertyUpdatesChanged(IPropertyChangeListener aPropertyUpdatesChanged)
    {
        synchronized(iPropertyLock)
        {
            // The listener is swapped under the same lock that propertyUpdatesPropertyChanged
            // holds while reporting.
            iPropertyUpdatesChanged = aPropertyUpdatesChanged;
        }
    }

    /**
     * This is called from the PropertyUpdates property's notification. It forwards to the listener
     * currently installed.
     */
    private void propertyUpdatesPropertyChanged()
    {
        synchronized(iPropertyLock)
        {
            // The report is made under iPropertyLock, so a concurrent listener swap waits until
            // this callback has returned.
            reportEvent(iPropertyUpdatesChanged);
        }
    }

    /**
     * Set a callback to be run when the LogDataLength state variable changes.
     *
     * @param aLogDataLengthChanged
     */
    @Override
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged)
    {
        synchronized(iPropertyLock)
        {
            // The listener is swapped under the same lock that logDataLengthPropertyChanged holds
            // while reporting.
            iLogDataLengthChanged = aLogDataLengthChanged;
        }
    }

    /**
     * This is called from the LogDataLength property's notification. It forwards to the listener
     * currently installed.
     */
    private void logDataLengthPropertyChanged()
    {
        synchronized(iPropertyLock)
        {
            // The report is made under iPropertyLock, so a concurrent listener swap waits until
            // this callback has returned.
            reportEvent(iLogDataLengthChanged);
        }
    }

    /**
     * Query the value of the AllContextStatus property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the AllContextStatus property.
     */
    @Override
    public String getPropertyAllContextStatus()
    {
        String val;
        // The read lock is held only around getValue, so the value cannot change part-way through
        // the read. The value returned is whatever the most recent event delivered.
        propertyReadLock();
        val = iAllContextStatus.getValue();
        // The lock is released before returning. Callers get their own reference to the value and
        // need no lock to use it.
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the AllComponentStatus property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the AllComponentStatus property.
     */
    @Override
    public String getPropertyAllComponentStatus()
    {
        String val;
        propertyReadLock();
        val = iAllComponentStatus.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the PropertyUpdates property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the PropertyUpdates property.
     */
    @Override
    public String getPropertyPropertyUpdates()
    {
        String val;
        propertyReadLock();
        val = iPropertyUpdates.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Query the value of the LogDataLength property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the LogDataLength property.
     */
    @Override
    public long getPropertyLogDataLength()
    {
        long val;
        // The lock is held only for the read, and the unsigned value is returned as a long.
        propertyReadLock();
        val = iLogDataLength.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Releases the proxy and destroys its actions and properties.
     */
    public void dispose()
    {
        // Locking on this makes the handle check and the teardown one step, so two threads calling
        // dispose() cannot both pass the zero check.
        synchronized (this)
        {
            // A zero handle marks a proxy that is already disposed, so a second dispose() returns
            // here instead of destroying the actions and properties twice.
            if (iHandle == 0)
                return;
            // The proxy is released and its handle cleared before any action or property is
            // destroyed. A racing dispose() sees zero at the check above and leaves at once.
            disposeProxy();
            iHandle = 0;
            iActionStartContext.destroy();
            iActionStopContext.destroy();
            iActionStopRuntime.destroy();
            iActionRelaunchRuntime.destroy();
            iActionGetAllContextStatus.destroy();
            iActionGetAllComponentStatus.destroy();
            iActionGetContextStatus.destroy();
            iActionGetComponentStatus.destroy();
            iActionGetContextComponentStatusList.destroy();
            iActionGetComponentContextStatus.destroy();
            iActionGetHostAndPort.destroy();
            iActionGetAboutInfo.destroy();
            iActionGetErrorInfo.destroy();
            iActionGetProperty.destroy();
            iActionSetProperty.destroy();
            iActionSaveProperty.destroy();
            iActionGetRuntimeVersion.destroy();
            iActionGetAllModuleStatus.destroy();
            iActionGetModuleStatus.destroy();
            iActionGetAllPackageStatus.destroy();
            iActionGetPackageStatus.destroy();
            iActionGetAllPackageProperties.destroy();
            iActionGetPackageProperty.destroy();
            iActionGetPackageAboutInfo.destroy();
            iActionCheckPackage.destroy();
            iActionInstallPackage.destroy();
            iActionReplacePackage.destroy();
            iActionRemovePackage.destroy();
            iActionUndoPackage.destroy();
            iActionGetPropertyUpdates.destroy();
            iActionGetLogData.destroy();
            iAllContextStatus.destroy();
            iAllComponentStatus.destroy();
            iPropertyUpdates.destroy();
            iLogDataLength.destroy();
        }
    }
}
