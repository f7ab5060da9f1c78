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
 * Control Point proxy for the midaza-org:Log:1 UPnP service
 */
public class CpProxyMidazaOrgLog1 extends CpProxy
{
    /**
     * Action descriptors are built once in the constructor and destroyed only in dispose().
     */
    private Action iActionGetLogDataLength;
    private Action iActionGetLogData;
    private Action iActionGetLogStart;
    private Action iActionSetLogStart;
    private Action iActionGetLogLevel;
    /**
     * These state variables are registered with the proxy in the constructor. Their values change
     * only through subscription events.
     */
    private PropertyUint iLogDataLength;
    private PropertyUint iLogStart;
    private PropertyString iLogLevel;
    /**
     * These are the caller-replaceable change callbacks. They are read and written only under
     * iPropertyLock.
     */
    private IPropertyChangeListener iLogDataLengthChanged;
    private IPropertyChangeListener iLogStartChanged;
    private IPropertyChangeListener iLogLevelChanged;

    /**
     * This lock guards only the three change-listener fields. Reads of property values use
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
    public CpProxyMidazaOrgLog1(CpDevice aDevice)
    {
        // Domain "midaza-org", type "Log" and version 1 name the service midaza-org:Log:1.
        super("midaza-org", "Log", 1, aDevice);
        // shared empty list of allowed values for all string parameters
        LinkedList<String> allowedValues = new LinkedList<String>();

        iActionGetLogDataLength = new Action("GetLogDataLength");
        // Output index 0; endGetLogDataLength reads the same index.
        iActionGetLogDataLength.addOutputParameter(new ParameterUint("DataLength"));

        iActionGetLogData = new Action("GetLogData");
        // StartPosition is added before RequestedLength; beginGetLogData fills inputs by index.
        iActionGetLogData.addInputParameter(new ParameterUint("StartPosition"));
        iActionGetLogData.addInputParameter(new ParameterUint("RequestedLength"));
        // The single output, read at index 0 by endGetLogData.
        iActionGetLogData.addOutputParameter(new ParameterString("LogData", allowedValues));

        iActionGetLogStart = new Action("GetLogStart");
        iActionGetLogStart.addOutputParameter(new ParameterUint("StartPosition"));

        iActionSetLogStart = new Action("SetLogStart");
        // The only input of SetLogStart, filled at index 0 by beginSetLogStart.
        iActionSetLogStart.addInputParameter(new ParameterUint("StartPosition"));

        iActionGetLogLevel = new Action("GetLogLevel");
        iActionGetLogLevel.addOutputParameter(new ParameterString("Level", allowedValues));

        // A default listener, so that each callback field holds one before a caller sets its own.
        iLogDataLengthChanged = new PropertyChangeListener();
        // The property's own listener forwards to whatever callback is in iLogDataLengthChanged at
        // event time, so callers can replace it later.
        iLogDataLength = new PropertyUint("LogDataLength", new PropertyChangeListener() {
            public void notifyChange() { logDataLengthPropertyChanged(); }
        });
        // Only registered properties are updated by subscription events.
        addProperty(iLogDataLength);
        iLogStartChanged = new PropertyChangeListener();
        iLogStart = new PropertyUint("LogStart", new PropertyChangeListener() {
            public void notifyChange() { logStartPropertyChanged(); }
        });
        addProperty(iLogStart);
        iLogLevelChanged = new PropertyChangeListener();
        iLogLevel = new PropertyString("LogLevel", new PropertyChangeListener() {
            public void notifyChange() { logLevelPropertyChanged(); }
        });
        addProperty(iLogLevel);

        iPropertyLock = new Object();
    }

    /**
     * Perform a synchronous invocation of GetLogDataLength.
     *
     * @return Output dataLength
     */
    public long syncGetLogDataLength()
    {
        SyncGetLogDataLengthMidazaOrgLog1 sync = new SyncGetLogDataLengthMidazaOrgLog1(this);
        // The sync object's listener ends waitToComplete; reportError throws on failure, so the
        // value is read only after success.
        beginGetLogDataLength(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getDataLength();
    }

    /**
     * Invoke the GetLogDataLength action.
     *
     * When the action's invocation has completed, calling endGetLogDataLength() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    public void beginGetLogDataLength(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetLogDataLength, listener);
        int outIndex = 0;
        // Outputs are added in the order they were declared in the constructor; the index must
        // match that order.
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetLogDataLength.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetLogDataLength.
     *
     * Must be called for each invocation of beginGetLogDataLength().
     *
     * @param aHandle Return object from the beginGetLogDataLength call with which this is associated
     * @return Output dataLength
     */
    public long endGetLogDataLength(long aHandle)
    {
        // Errors are checked before any output is read, and a failure is thrown as the ProxyError.
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        // The unsigned 32-bit value comes back as a long, so it keeps its full range.
        long dataLength = Invocation.getOutputUint(aHandle, outIndex++);
        return dataLength;
    }

    /**
     * Perform a synchronous invocation of GetLogData.
     *
     * @param aStartPosition
     * @param aRequestedLength
     * @return Output logData
     */
    public String syncGetLogData(long aStartPosition, long aRequestedLength)
    {
        SyncGetLogDataMidazaOrgLog1 sync = new SyncGetLogDataMidazaOrgLog1(this);
        // Both values are sent as unsigned 32-bit integers, so each must be between 0 and
        // 4294967295.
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
    public void beginGetLogData(long aStartPosition, long aRequestedLength, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetLogData, listener);
        int inIndex = 0;
        // Both inputs are ParameterUint, the UPnP ui4 type: keep them within 0 to 4294967295.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIndex++), aStartPosition));
        // Index 1, so RequestedLength goes second, after StartPosition.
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
    public String endGetLogData(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String logData = Invocation.getOutputString(aHandle, outIndex++);
        return logData;
    }

    /**
     * Perform a synchronous invocation of GetLogStart.
     *
     * @return Output startPosition
     */
    public long syncGetLogStart()
    {
        SyncGetLogStartMidazaOrgLog1 sync = new SyncGetLogStartMidazaOrgLog1(this);
        beginGetLogStart(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getStartPosition();
    }

    /**
     * Invoke the GetLogStart action.
     *
     * When the action's invocation has completed, calling endGetLogStart() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    public void beginGetLogStart(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetLogStart, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetLogStart.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetLogStart.
     *
     * Must be called for each invocation of beginGetLogStart().
     *
     * @param aHandle Return object from the beginGetLogStart call with which this is associated
     * @return Output startPosition
     */
    public long endGetLogStart(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        long startPosition = Invocation.getOutputUint(aHandle, outIndex++);
        return startPosition;
    }

    /**
     * Perform a synchronous invocation of SetLogStart.
     *
     * @param aStartPosition
     */
    public void syncSetLogStart(long aStartPosition)
    {
        SyncSetLogStartMidazaOrgLog1 sync = new SyncSetLogStartMidazaOrgLog1(this);
        beginSetLogStart(aStartPosition, sync.getListener());
        sync.waitToComplete();
        sync.reportError();
    }

    /**
     * Invoke the SetLogStart action.
     *
     * When the action's invocation has completed, calling endSetLogStart() will report any errors.
     *
     * @param aStartPosition
     * @param aObserver Callback to run when the invocation completes
     */
    public void beginSetLogStart(long aStartPosition, ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionSetLogStart, listener);
        int inIndex = 0;
        // The value must fit the unsigned 32-bit range, 0 to 4294967295.
        invocation.addInput(new ArgumentUint((ParameterUint)iActionSetLogStart.getInputParameter(inIndex++), aStartPosition));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of SetLogStart.
     *
     * Must be called for each invocation of beginSetLogStart().
     *
     * @param aHandle Return object from the beginSetLogStart call with which this is associated
     */
    public void endSetLogStart(long aHandle)
    {
        // SetLogStart has no outputs, so only the error is checked.
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
    }

    /**
     * Perform a synchronous invocation of GetLogLevel.
     *
     * @return Output level
     */
    public String syncGetLogLevel()
    {
        SyncGetLogLevelMidazaOrgLog1 sync = new SyncGetLogLevelMidazaOrgLog1(this);
        beginGetLogLevel(sync.getListener());
        sync.waitToComplete();
        sync.reportError();
        return sync.getLevel();
    }

    /**
     * Invoke the GetLogLevel action.
     *
     * When the action's invocation has completed, calling endGetLogLevel() will report any errors
     * and allow return values to be read.
     *
     * @param aObserver Callback to run when the invocation completes
     */
    public void beginGetLogLevel(ICpProxyListener aObserver)
    {
        ICpProxyListener listener = aObserver;
        Invocation invocation = iService.getInvocation(iActionGetLogLevel, listener);
        int outIndex = 0;
        invocation.addOutput(new ArgumentString((ParameterString)iActionGetLogLevel.getOutputParameter(outIndex++)));

        iService.invokeAction(invocation);
    }

    /**
     * Finish the asynchronous invocation of GetLogLevel.
     *
     * Must be called for each invocation of beginGetLogLevel().
     *
     * @param aHandle Return object from the beginGetLogLevel call with which this is associated
     * @return Output level
     */
    public String endGetLogLevel(long aHandle)
    {
        ProxyError error = Invocation.error(aHandle);
        if (error != null)
            throw error;
        int outIndex = 0;
        String level = Invocation.getOutputString(aHandle, outIndex++);
        return level;
    }

    /**
     * Set a callback to be run when the LogDataLength state variable changes.
     *
     * @param aLogDataLengthChanged
     */
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged)
    {
        // The new callback takes effect for the next event; an event being reported holds the
        // lock, so this waits until that report ends.
        synchronized(iPropertyLock)
        {
            iLogDataLengthChanged = aLogDataLengthChanged;
        }
    }

    private void logDataLengthPropertyChanged()
    {
        synchronized(iPropertyLock)
        {
            // Held while reporting, so the callback cannot be swapped while it runs; a callback
            // that blocks also blocks the setter.
            reportEvent(iLogDataLengthChanged);
        }
    }

    /**
     * Set a callback to be run when the LogStart state variable changes.
     *
     * @param aLogStartChanged
     */
    public void setPropertyLogStartChanged(IPropertyChangeListener aLogStartChanged)
    {
        synchronized(iPropertyLock)
        {
            iLogStartChanged = aLogStartChanged;
        }
    }

    private void logStartPropertyChanged()
    {
        // Same rule as for LogDataLength: the report and the setter exclude each other.
        synchronized(iPropertyLock)
        {
            reportEvent(iLogStartChanged);
        }
    }

    /**
     * Set a callback to be run when the LogLevel state variable changes.
     *
     * @param aLogLevelChanged
     */
    public void setPropertyLogLevelChanged(IPropertyChangeListener aLogLevelChanged)
    {
        synchronized(iPropertyLock)
        {
            iLogLevelChanged = aLogLevelChanged;
        }
    }

    private void logLevelPropertyChanged()
    {
        // Same rule as for LogDataLength: the report and the setter exclude each other.
        synchronized(iPropertyLock)
        {
            reportEvent(iLogLevelChanged);
        }
    }

    /**
     * Query the value of the LogDataLength property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the LogDataLength property.
     */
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
     * Query the value of the LogLevel property.
     *
     * This function is threadsafe and can only be called if Subscribe() has been called and a first eventing callback received
     * more recently than any call to Unsubscribe().
     *
     * @return value of the LogLevel property.
     */
    public String getPropertyLogLevel()
    {
        String val;
        propertyReadLock();
        // Read under the same lock as the other property values.
        val = iLogLevel.getValue();
        propertyReadUnlock();
        return val;
    }

    /**
     * Releases the proxy and destroys its actions and properties.
     */
    public void dispose()
    {
        // Synchronized, so that two concurrent calls release and destroy only once.
        synchronized (this)
        {
            // A zero handle marks a proxy that is already disposed.
            if (iHandle == 0)
                return;
            // The proxy is released before its actions and properties are destroyed.
            disposeProxy();
            iHandle = 0;
            iActionGetLogDataLength.destroy();
            iActionGetLogData.destroy();
            iActionGetLogStart.destroy();
            iActionSetLogStart.destroy();
            iActionGetLogLevel.destroy();
            iLogDataLength.destroy();
            iLogStart.destroy();
            iLogLevel.destroy();
        }
    }
}
