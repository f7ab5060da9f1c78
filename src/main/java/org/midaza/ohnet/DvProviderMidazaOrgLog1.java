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
 * Provider for the midaza-org:Log:1 UPnP service.
 *
 * A subclass enables the properties and actions it supports in its constructor and overrides the
 * protected method of each enabled action.
 */
public class DvProviderMidazaOrgLog1 extends DvProvider implements IDvProviderMidazaOrgLog1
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
    protected DvProviderMidazaOrgLog1(DvDevice aDevice)
    {
        super(aDevice, "midaza-org", "Log", 1);
    }

    /**
     * Enable the LogDataLength property. Must be called before its value is set.
     */
    public void enablePropertyLogDataLength()
    {
        // The L suffix makes the default a Long, which the getter's cast expects; a plain 0 would
        // box to Integer.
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
        // The cast relies on the stored value being a Long, as the 0L default is. Anything else
        // stored under this name would make it throw ClassCastException.
        return (Long)getStateVariable("LogDataLength");
    }

    /**
     * Enable the LogStart property. Must be called before its value is set.
     */
    public void enablePropertyLogStart()
    {
        addStateVariable("LogStart", 0L);
    }

    /**
     * Set the value of the LogStart property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyLogStart(long aValue)
    {
        return setStateVariable("LogStart", aValue);
    }

    /**
     * Get the value of the LogStart property.
     *
     * @return value of the LogStart property
     */
    public long getPropertyLogStart()
    {
        return (Long)getStateVariable("LogStart");
    }

    /**
     * Enable the LogLevel property. Must be called before its value is set.
     */
    public void enablePropertyLogLevel()
    {
        // LogLevel starts as the empty string and is read back with a String cast.
        addStateVariable("LogLevel", "");
    }

    /**
     * Set the value of the LogLevel property; subscribers are sent the change.
     *
     * @param aValue new value for the property
     * @return true if the value has been updated; false if aValue was the same as the previous value
     */
    public boolean setPropertyLogLevel(String aValue)
    {
        return setStateVariable("LogLevel", aValue);
    }

    /**
     * Get the value of the LogLevel property.
     *
     * @return value of the LogLevel property
     */
    public String getPropertyLogLevel()
    {
        return (String)getStateVariable("LogLevel");
    }

    /**
     * Signal that the action GetLogDataLength is supported; getLogDataLength must then be overridden.
     */
    public void enableActionGetLogDataLength()
    {
        Action action = new Action("GetLogDataLength");
        action.addOutputParameter(new ParameterUint("DataLength"));
        // The lambda ignores aInputs because GetLogDataLength takes no input parameters; the long
        // result is boxed to Long on return.
        enableAction(action, (aInvocation, aInputs) -> getLogDataLength(aInvocation));
    }

    /**
     * GetLogDataLength action, called for each invocation once enableActionGetLogDataLength has been called.
     */
    protected long getLogDataLength(IDvInvocation aInvocation)
    {
        // Left as a throw so that an action enabled without an override fails each call with
        // ActionError rather than answering with a made-up value.
        throw new ActionError();
    }

    /**
     * Signal that the action GetLogData is supported; getLogData must then be overridden.
     */
    public void enableActionGetLogData()
    {
        Action action = new Action("GetLogData");
        action.addInputParameter(new ParameterUint("StartPosition"));
        action.addInputParameter(new ParameterUint("RequestedLength"));
        // Every string parameter in this class is handed this same list instance.
        action.addOutputParameter(new ParameterString("LogData", iAllowedValues));
        // Inputs are read by position, so aInputs[0] is StartPosition and aInputs[1] is
        // RequestedLength only while the two addInputParameter calls above keep that order.
        // Swapping the calls without swapping the indexes silently exchanges the arguments.
        enableAction(action, (aInvocation, aInputs) -> getLogData(aInvocation, (Long)aInputs[0], (Long)aInputs[1]));
    }

    /**
     * GetLogData action, called for each invocation once enableActionGetLogData has been called.
     */
    protected String getLogData(IDvInvocation aInvocation, long aStartPosition, long aRequestedLength)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetLogStart is supported; getLogStart must then be overridden.
     */
    public void enableActionGetLogStart()
    {
        Action action = new Action("GetLogStart");
        action.addOutputParameter(new ParameterUint("StartPosition"));
        enableAction(action, (aInvocation, aInputs) -> getLogStart(aInvocation));
    }

    /**
     * GetLogStart action, called for each invocation once enableActionGetLogStart has been called.
     */
    protected long getLogStart(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action SetLogStart is supported; setLogStart must then be overridden.
     */
    public void enableActionSetLogStart()
    {
        Action action = new Action("SetLogStart");
        action.addInputParameter(new ParameterUint("StartPosition"));
        // SetLogStart has no output parameter, so the callback returns null once the void method
        // has run.
        enableAction(action, (aInvocation, aInputs) -> { setLogStart(aInvocation, (Long)aInputs[0]); return null; });
    }

    /**
     * SetLogStart action, called for each invocation once enableActionSetLogStart has been called.
     */
    protected void setLogStart(IDvInvocation aInvocation, long aStartPosition)
    {
        throw new ActionError();
    }

    /**
     * Signal that the action GetLogLevel is supported; getLogLevel must then be overridden.
     */
    public void enableActionGetLogLevel()
    {
        Action action = new Action("GetLogLevel");
        action.addOutputParameter(new ParameterString("Level", iAllowedValues));
        enableAction(action, (aInvocation, aInputs) -> getLogLevel(aInvocation));
    }

    /**
     * GetLogLevel action, called for each invocation once enableActionGetLogLevel has been called.
     */
    protected String getLogLevel(IDvInvocation aInvocation)
    {
        throw new ActionError();
    }
}
