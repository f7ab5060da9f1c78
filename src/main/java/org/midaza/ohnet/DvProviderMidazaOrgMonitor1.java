package org.midaza.ohnet;

import java.util.LinkedList;

import org.openhome.net.core.Action;
import org.openhome.net.core.ParameterString;
import org.openhome.net.core.ParameterUint;
import org.openhome.net.device.ActionError;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.DvProvider;
import org.openhome.net.device.IDvInvocation;

/**
 * Provider for the midaza-org:Monitor:1 UPnP service.
 *
 * A subclass enables the properties and actions it supports in its constructor and overrides the
 * protected method of each enabled action.
 */
public class DvProviderMidazaOrgMonitor1 extends DvProvider implements IDvProviderMidazaOrgMonitor1
{
    /**
     * Shared empty list of allowed values for all string parameters.
     */
    private LinkedList<String> iAllowedValues = new LinkedList<String>();

    /**
     * Constructor.
     *
     * @param aDevice device which owns this provider
     */
    protected DvProviderMidazaOrgMonitor1(DvDevice aDevice)
    {
        super(aDevice, "midaza-org", "Monitor", 1);
    }

    /**
     * Enable the AllContextStatus property. Must be called before its value is set.
     */
    public void enablePropertyAllContextStatus()
    {
        // This starts as the empty string; all three String properties in this class share that
        // default.
        addStateVariable("AllContextStatus", "");
    }

    /**
     * Set the value of the AllContextStatus property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyAllContextStatus(String aValue)
    {
        return setStateVariable("AllContextStatus", aValue);
    }

    /**
     * Get the value of the AllContextStatus property.
     *
     * @return value of the AllContextStatus property
     */
    public String getPropertyAllContextStatus()
    {
        // The value is read back with a String cast, which the empty-string default set when the
        // property is enabled satisfies.
        return (String)getStateVariable("AllContextStatus");
    }

    /**
     * Enable the AllComponentStatus property. Must be called before its value is set.
     */
    public void enablePropertyAllComponentStatus()
    {
        addStateVariable("AllComponentStatus", "");
    }

    /**
     * Set the value of the AllComponentStatus property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyAllComponentStatus(String aValue)
    {
        return setStateVariable("AllComponentStatus", aValue);
    }

    /**
     * Get the value of the AllComponentStatus property.
     *
     * @return value of the AllComponentStatus property
     */
    public String getPropertyAllComponentStatus()
    {
        return (String)getStateVariable("AllComponentStatus");
    }

    /**
     * Enable the PropertyUpdates property. Must be called before its value is set.
     */
    public void enablePropertyPropertyUpdates()
    {
        addStateVariable("PropertyUpdates", "");
    }

    /**
     * Set the value of the PropertyUpdates property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyPropertyUpdates(String aValue)
    {
        return setStateVariable("PropertyUpdates", aValue);
    }

    /**
     * Get the value of the PropertyUpdates property.
     *
     * @return value of the PropertyUpdates property
     */
    public String getPropertyPropertyUpdates()
    {
        return (String)getStateVariable("PropertyUpdates");
    }

    /**
     * Enable the LogDataLength property. Must be called before its value is set.
     */
    public void enablePropertyLogDataLength()
    {
        // Stored as 0L rather than 0 so the value is a Long for the getter's cast.
        addStateVariable("LogDataLength", 0L);
    }

    /**
     * Set the value of the LogDataLength property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyLogDataLength(long aValue)
    {
        return setStateVariable("LogDataLength", aValue);
    }

    /**
     * Get the value of the LogDataLength property.
     *
     * @return value of the LogDataLength property
     */
    public long getPropertyLogDataLength()
    {
        // The cast holds because the 0L default stores a Long; a plain 0 default would box to
        // Integer and make this cast throw ClassCastException.
        return (Long)getStateVariable("LogDataLength");
    }

    /**
     * Signal that the action StartContext is supported; startContext must then be overridden.
     */
    public void enableActionStartContext()
    {
        Action action = new Action("StartContext");
        // Every string parameter in this class, input or output, is handed the one iAllowedValues
        // instance.
        action.addInputParameter(new ParameterString("ContextName", iAllowedValues));
        // StartContext produces no output, so the callback returns null after the override runs.
        // An ActionError thrown by the override leaves the lambda before that return.
        enableAction(action, (aInvocation, aInputs) -> { startContext(aInvocation, (String)aInputs[0]); return null; });
    }

    /**
     * StartContext action, called for each invocation once enableActionStartContext has been called.
     */
    protected void startContext(IDvInvocation aInvocation, String aContextName)
    {
        // The default throws ActionError, so enabling an action without overriding its method
        // makes every invocation fail. The same holds for each protected action method below.
        throw new ActionError();
    }

    /**
     * Signal that the action StopContext is supported; stopContext must then be overridden.
     */
    public void enableActionStopContext()
    {
        Action action = new Action("StopContext");
        action.addInputParameter(new ParameterString("ContextName", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> { stopContext(aInvocation, (String)aInputs[0]); return null; });
    }

    /**
     * StopContext action, called for each invocation once enableActionStopContext has been called.
     */
    protected void stopContext(IDvInvocation aInvocation, String aContextName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action StopRuntime is supported; stopRuntime must then be overridden.
     */
    public void enableActionStopRuntime()
    {
        Action action = new Action("StopRuntime");
        // StopRuntime takes no inputs, so aInputs is never read, and the callback returns null
        // because there is no output either.
        enableAction(action, (aInvocation, aInputs) -> { stopRuntime(aInvocation); return null; });
    }

    /**
     * StopRuntime action, called for each invocation once enableActionStopRuntime has been called.
     */
    protected void stopRuntime(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action RelaunchRuntime is supported; relaunchRuntime must then be overridden.
     */
    public void enableActionRelaunchRuntime()
    {
        Action action = new Action("RelaunchRuntime");
        // Like StopRuntime, this action has no inputs and no outputs; only the override decides
        // what a relaunch does.
        enableAction(action, (aInvocation, aInputs) -> { relaunchRuntime(aInvocation); return null; });
    }

    /**
     * RelaunchRuntime action, called for each invocation once enableActionRelaunchRuntime has been called.
     */
    protected void relaunchRuntime(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAllContextStatus is supported; getAllContextStatus must then be overridden.
     */
    public void enableActionGetAllContextStatus()
    {
        Action action = new Action("GetAllContextStatus");
        action.addOutputParameter(new ParameterString("ContextStatusList", iAllowedValues));
        // The method's String result is what the callback returns for the single output
        // ContextStatusList. No inputs are passed because the action declares none.
        enableAction(action, (aInvocation, aInputs) -> getAllContextStatus(aInvocation));
    }

    /**
     * GetAllContextStatus action, called for each invocation once enableActionGetAllContextStatus has been called.
     */
    protected String getAllContextStatus(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAllComponentStatus is supported; getAllComponentStatus must then be overridden.
     */
    public void enableActionGetAllComponentStatus()
    {
        Action action = new Action("GetAllComponentStatus");
        // ComponentStatusList is also the output name of GetContextComponentStatusList, which
        // additionally takes a ContextName input.
        action.addOutputParameter(new ParameterString("ComponentStatusList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getAllComponentStatus(aInvocation));
    }

    /**
     * GetAllComponentStatus action, called for each invocation once enableActionGetAllComponentStatus has been called.
     */
    protected String getAllComponentStatus(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetContextStatus is supported; getContextStatus must then be overridden.
     */
    public void enableActionGetContextStatus()
    {
        Action action = new Action("GetContextStatus");
        action.addInputParameter(new ParameterString("ContextName", iAllowedValues));
        // ContextStatus is also the output name of GetComponentContextStatus; the two actions
        // differ only in taking a ContextName or a ComponentName.
        action.addOutputParameter(new ParameterString("ContextStatus", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getContextStatus(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetContextStatus action, called for each invocation once enableActionGetContextStatus has been called.
     */
    protected String getContextStatus(IDvInvocation aInvocation, String aContextName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetComponentStatus is supported; getComponentStatus must then be overridden.
     */
    public void enableActionGetComponentStatus()
    {
        Action action = new Action("GetComponentStatus");
        action.addInputParameter(new ParameterString("ComponentName", iAllowedValues));
        action.addOutputParameter(new ParameterString("ComponentStatus", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getComponentStatus(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetComponentStatus action, called for each invocation once enableActionGetComponentStatus has been called.
     */
    protected String getComponentStatus(IDvInvocation aInvocation, String aComponentName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetContextComponentStatusList is supported; getContextComponentStatusList must then be overridden.
     */
    public void enableActionGetContextComponentStatusList()
    {
        Action action = new Action("GetContextComponentStatusList");
        action.addInputParameter(new ParameterString("ContextName", iAllowedValues));
        action.addOutputParameter(new ParameterString("ComponentStatusList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getContextComponentStatusList(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetContextComponentStatusList action, called for each invocation once enableActionGetContextComponentStatusList has been called.
     */
    protected String getContextComponentStatusList(IDvInvocation aInvocation, String aContextName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetComponentContextStatus is supported; getComponentContextStatus must then be overridden.
     */
    public void enableActionGetComponentContextStatus()
    {
        Action action = new Action("GetComponentContextStatus");
        action.addInputParameter(new ParameterString("ComponentName", iAllowedValues));
        action.addOutputParameter(new ParameterString("ContextStatus", iAllowedValues));
        // ComponentName is the only input here, even though the output is named ContextStatus.
        enableAction(action, (aInvocation, aInputs) -> getComponentContextStatus(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetComponentContextStatus action, called for each invocation once enableActionGetComponentContextStatus has been called.
     */
    protected String getComponentContextStatus(IDvInvocation aInvocation, String aComponentName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetHostAndPort is supported; getHostAndPort must then be overridden.
     */
    public void enableActionGetHostAndPort()
    {
        Action action = new Action("GetHostAndPort");
        action.addOutputParameter(new ParameterString("HostAndPort", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getHostAndPort(aInvocation));
    }

    /**
     * GetHostAndPort action, called for each invocation once enableActionGetHostAndPort has been called.
     */
    protected String getHostAndPort(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAboutInfo is supported; getAboutInfo must then be overridden.
     */
    public void enableActionGetAboutInfo()
    {
        Action action = new Action("GetAboutInfo");
        action.addOutputParameter(new ParameterString("AboutInfo", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getAboutInfo(aInvocation));
    }

    /**
     * GetAboutInfo action, called for each invocation once enableActionGetAboutInfo has been called.
     */
    protected String getAboutInfo(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetErrorInfo is supported; getErrorInfo must then be overridden.
     */
    public void enableActionGetErrorInfo()
    {
        Action action = new Action("GetErrorInfo");
        action.addOutputParameter(new ParameterString("ErrorInfo", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getErrorInfo(aInvocation));
    }

    /**
     * GetErrorInfo action, called for each invocation once enableActionGetErrorInfo has been called.
     */
    protected String getErrorInfo(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetProperty is supported; getProperty must then be overridden.
     */
    public void enableActionGetProperty()
    {
        Action action = new Action("GetProperty");
        action.addInputParameter(new ParameterString("ComponentName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyName", iAllowedValues));
        action.addOutputParameter(new ParameterString("PropertyValue", iAllowedValues));
        // ComponentName is aInputs[0] and PropertyName is aInputs[1], matching the order of the
        // addInputParameter calls above.
        enableAction(action, (aInvocation, aInputs) -> getProperty(aInvocation, (String)aInputs[0], (String)aInputs[1]));
    }

    /**
     * GetProperty action, called for each invocation once enableActionGetProperty has been called.
     */
    protected String getProperty(IDvInvocation aInvocation, String aComponentName, String aPropertyName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action SetProperty is supported; setProperty must then be overridden.
     */
    public void enableActionSetProperty()
    {
        Action action = new Action("SetProperty");
        action.addInputParameter(new ParameterString("ComponentName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyValue", iAllowedValues));
        // SetProperty both takes inputs and produces a string, unlike the package actions that
        // return nothing, so its callback returns the method's result instead of null.
        action.addOutputParameter(new ParameterString("ErrorMsg", iAllowedValues));
        // Inputs are read by position: ComponentName, PropertyName and PropertyValue must stay in
        // the order of the three addInputParameter calls. All three are strings, so a misordered
        // index raises no error and the method just receives swapped arguments.
        enableAction(action, (aInvocation, aInputs) -> setProperty(aInvocation, (String)aInputs[0], (String)aInputs[1], (String)aInputs[2]));
    }

    /**
     * SetProperty action, called for each invocation once enableActionSetProperty has been called.
     */
    protected String setProperty(IDvInvocation aInvocation, String aComponentName, String aPropertyName, String aPropertyValue)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action SaveProperty is supported; saveProperty must then be overridden.
     */
    public void enableActionSaveProperty()
    {
        Action action = new Action("SaveProperty");
        action.addInputParameter(new ParameterString("ComponentName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyValue", iAllowedValues));
        action.addOutputParameter(new ParameterString("ErrorMsg", iAllowedValues));
        // This uses the same positional layout as SetProperty, with the inputs passed in the order
        // added and the returned string used for the single output ErrorMsg.
        enableAction(action, (aInvocation, aInputs) -> saveProperty(aInvocation, (String)aInputs[0], (String)aInputs[1], (String)aInputs[2]));
    }

    /**
     * SaveProperty action, called for each invocation once enableActionSaveProperty has been called.
     */
    protected String saveProperty(IDvInvocation aInvocation, String aComponentName, String aPropertyName, String aPropertyValue)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetRuntimeVersion is supported; getRuntimeVersion must then be overridden.
     */
    public void enableActionGetRuntimeVersion()
    {
        Action action = new Action("GetRuntimeVersion");
        action.addOutputParameter(new ParameterString("RuntimeVersion", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getRuntimeVersion(aInvocation));
    }

    /**
     * GetRuntimeVersion action, called for each invocation once enableActionGetRuntimeVersion has been called.
     */
    protected String getRuntimeVersion(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAllModuleStatus is supported; getAllModuleStatus must then be overridden.
     */
    public void enableActionGetAllModuleStatus()
    {
        Action action = new Action("GetAllModuleStatus");
        action.addOutputParameter(new ParameterString("ModuleStatusList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getAllModuleStatus(aInvocation));
    }

    /**
     * GetAllModuleStatus action, called for each invocation once enableActionGetAllModuleStatus has been called.
     */
    protected String getAllModuleStatus(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetModuleStatus is supported; getModuleStatus must then be overridden.
     */
    public void enableActionGetModuleStatus()
    {
        Action action = new Action("GetModuleStatus");
        action.addInputParameter(new ParameterString("ModuleName", iAllowedValues));
        action.addOutputParameter(new ParameterString("ModuleStatus", iAllowedValues));
        // ModuleName is the only input and is read as aInputs[0].
        enableAction(action, (aInvocation, aInputs) -> getModuleStatus(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetModuleStatus action, called for each invocation once enableActionGetModuleStatus has been called.
     */
    protected String getModuleStatus(IDvInvocation aInvocation, String aModuleName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAllPackageStatus is supported; getAllPackageStatus must then be overridden.
     */
    public void enableActionGetAllPackageStatus()
    {
        Action action = new Action("GetAllPackageStatus");
        action.addOutputParameter(new ParameterString("PackageStatusList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getAllPackageStatus(aInvocation));
    }

    /**
     * GetAllPackageStatus action, called for each invocation once enableActionGetAllPackageStatus has been called.
     */
    protected String getAllPackageStatus(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetPackageStatus is supported; getPackageStatus must then be overridden.
     */
    public void enableActionGetPackageStatus()
    {
        Action action = new Action("GetPackageStatus");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addOutputParameter(new ParameterString("PackageStatus", iAllowedValues));
        // PackageName is the only input and is read as aInputs[0].
        enableAction(action, (aInvocation, aInputs) -> getPackageStatus(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetPackageStatus action, called for each invocation once enableActionGetPackageStatus has been called.
     */
    protected String getPackageStatus(IDvInvocation aInvocation, String aPackageName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetAllPackageProperties is supported; getAllPackageProperties must then be overridden.
     */
    public void enableActionGetAllPackageProperties()
    {
        Action action = new Action("GetAllPackageProperties");
        // PropertyNames is a single string input; the method receives it whole as aInputs[0], with
        // no splitting done here.
        action.addInputParameter(new ParameterString("PropertyNames", iAllowedValues));
        action.addOutputParameter(new ParameterString("PackagePropertyList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getAllPackageProperties(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetAllPackageProperties action, called for each invocation once enableActionGetAllPackageProperties has been called.
     */
    protected String getAllPackageProperties(IDvInvocation aInvocation, String aPropertyNames)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetPackageProperty is supported; getPackageProperty must then be overridden.
     */
    public void enableActionGetPackageProperty()
    {
        Action action = new Action("GetPackageProperty");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addInputParameter(new ParameterString("PropertyName", iAllowedValues));
        action.addOutputParameter(new ParameterString("PropertyValue", iAllowedValues));
        // PackageName is aInputs[0] and PropertyName is aInputs[1]; reordering the
        // addInputParameter calls requires reordering these indexes too.
        enableAction(action, (aInvocation, aInputs) -> getPackageProperty(aInvocation, (String)aInputs[0], (String)aInputs[1]));
    }

    /**
     * GetPackageProperty action, called for each invocation once enableActionGetPackageProperty has been called.
     */
    protected String getPackageProperty(IDvInvocation aInvocation, String aPackageName, String aPropertyName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetPackageAboutInfo is supported; getPackageAboutInfo must then be overridden.
     */
    public void enableActionGetPackageAboutInfo()
    {
        Action action = new Action("GetPackageAboutInfo");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addOutputParameter(new ParameterString("PackageAboutInfo", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getPackageAboutInfo(aInvocation, (String)aInputs[0]));
    }

    /**
     * GetPackageAboutInfo action, called for each invocation once enableActionGetPackageAboutInfo has been called.
     */
    protected String getPackageAboutInfo(IDvInvocation aInvocation, String aPackageName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action CheckPackage is supported; checkPackage must then be overridden.
     */
    public void enableActionCheckPackage()
    {
        Action action = new Action("CheckPackage");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addInputParameter(new ParameterString("RequiredPackages", iAllowedValues));
        action.addInputParameter(new ParameterString("ConflictPackages", iAllowedValues));
        // RequiredPackages and ConflictPackages arrive as aInputs[1] and aInputs[2] in that order.
        // CheckPackage has no output, so the callback returns null after the check runs.
        enableAction(action, (aInvocation, aInputs) -> { checkPackage(aInvocation, (String)aInputs[0], (String)aInputs[1], (String)aInputs[2]); return null; });
    }

    /**
     * CheckPackage action, called for each invocation once enableActionCheckPackage has been called.
     */
    protected void checkPackage(IDvInvocation aInvocation, String aPackageName, String aRequiredPackages, String aConflictPackages)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action InstallPackage is supported; installPackage must then be overridden.
     */
    public void enableActionInstallPackage()
    {
        Action action = new Action("InstallPackage");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addInputParameter(new ParameterString("PackageURLPath", iAllowedValues));
        action.addInputParameter(new ParameterString("ModuleURLPath", iAllowedValues));
        // aInputs[1] is PackageURLPath and aInputs[2] is ModuleURLPath. Both are strings, so only
        // the order of the addInputParameter calls ties each to the right argument.
        enableAction(action, (aInvocation, aInputs) -> { installPackage(aInvocation, (String)aInputs[0], (String)aInputs[1], (String)aInputs[2]); return null; });
    }

    /**
     * InstallPackage action, called for each invocation once enableActionInstallPackage has been called.
     */
    protected void installPackage(IDvInvocation aInvocation, String aPackageName, String aPackageURLPath, String aModuleURLPath)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action ReplacePackage is supported; replacePackage must then be overridden.
     */
    public void enableActionReplacePackage()
    {
        Action action = new Action("ReplacePackage");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        action.addInputParameter(new ParameterString("PackageURLPath", iAllowedValues));
        action.addInputParameter(new ParameterString("ModuleURLPath", iAllowedValues));
        action.addInputParameter(new ParameterString("RemovalPackage", iAllowedValues));
        // The four string inputs are read by index 0 to 3 in the order they were added, ending
        // with RemovalPackage. Because every input is a String, a wrong index compiles and runs
        // but passes the wrong value.
        enableAction(action, (aInvocation, aInputs) -> { replacePackage(aInvocation, (String)aInputs[0], (String)aInputs[1], (String)aInputs[2], (String)aInputs[3]); return null; });
    }

    /**
     * ReplacePackage action, called for each invocation once enableActionReplacePackage has been called.
     */
    protected void replacePackage(IDvInvocation aInvocation, String aPackageName, String aPackageURLPath, String aModuleURLPath, String aRemovalPackage)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action RemovePackage is supported; removePackage must then be overridden.
     */
    public void enableActionRemovePackage()
    {
        Action action = new Action("RemovePackage");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        // RemovePackage and UndoPackage below both take a single PackageName input and return
        // nothing, so both callbacks return null.
        enableAction(action, (aInvocation, aInputs) -> { removePackage(aInvocation, (String)aInputs[0]); return null; });
    }

    /**
     * RemovePackage action, called for each invocation once enableActionRemovePackage has been called.
     */
    protected void removePackage(IDvInvocation aInvocation, String aPackageName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action UndoPackage is supported; undoPackage must then be overridden.
     */
    public void enableActionUndoPackage()
    {
        Action action = new Action("UndoPackage");
        action.addInputParameter(new ParameterString("PackageName", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> { undoPackage(aInvocation, (String)aInputs[0]); return null; });
    }

    /**
     * UndoPackage action, called for each invocation once enableActionUndoPackage has been called.
     */
    protected void undoPackage(IDvInvocation aInvocation, String aPackageName)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetPropertyUpdates is supported; getPropertyUpdates must then be overridden.
     */
    public void enableActionGetPropertyUpdates()
    {
        Action action = new Action("GetPropertyUpdates");
        action.addOutputParameter(new ParameterString("PropertyUpdatesList", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getPropertyUpdates(aInvocation));
    }

    /**
     * GetPropertyUpdates action, called for each invocation once enableActionGetPropertyUpdates has been called.
     */
    protected String getPropertyUpdates(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetLogData is supported; getLogData must then be overridden.
     */
    public void enableActionGetLogData()
    {
        // This is the same action name and parameter list as GetLogData in the Log provider, so a
        // change to only one leaves the two services describing the action differently.
        Action action = new Action("GetLogData");
        action.addInputParameter(new ParameterUint("StartPosition"));
        action.addInputParameter(new ParameterUint("RequestedLength"));
        action.addOutputParameter(new ParameterString("LogData", iAllowedValues));
        // The casts rely on each Uint input arriving as a Long. StartPosition is index 0 and
        // RequestedLength is index 1, in the order they were added.
        enableAction(action, (aInvocation, aInputs) -> getLogData(aInvocation, (Long)aInputs[0], (Long)aInputs[1]));
    }

    /**
     * GetLogData action, called for each invocation once enableActionGetLogData has been called.
     */
    protected String getLogData(IDvInvocation aInvocation, long aStartPosition, long aRequestedLength)
    {
        throw new ActionError();
    }
}
