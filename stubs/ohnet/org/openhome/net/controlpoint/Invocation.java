// Stand-in for the ohNet library (stubs/ohnet): one call of an action; its results are read through the
// handle given to the listener, while the listener runs.
package org.openhome.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openhome.net.core.Action;

public class Invocation
{
    private static final AtomicLong sNextHandle = new AtomicLong();
    private static final Map<Long, Invocation> sCompleting = new ConcurrentHashMap<>();

    final Action iAction;
    private final ICpProxyListener iListener;
    final List<Argument> iInputs = new ArrayList<>();
    final List<Argument> iOutputs = new ArrayList<>();
    private ProxyError iError;

    Invocation(Action aAction, ICpProxyListener aListener)
    {
        iAction = aAction;
        iListener = aListener;
    }

    public void addInput(Argument aArgument)
    {
        iInputs.add(aArgument);
    }

    public void addOutput(Argument aArgument)
    {
        iOutputs.add(aArgument);
    }

    /** Records the outcome and calls the listener with a handle to it. */
    void complete(Object aOutput, ProxyError aError)
    {
        if (aError == null && !iOutputs.isEmpty())
            iOutputs.get(0).iValue = aOutput;
        iError = aError;
        long handle = sNextHandle.incrementAndGet();
        sCompleting.put(handle, this);
        try
        {
            iListener.invocationComplete(handle);
        }
        finally
        {
            sCompleting.remove(handle);
        }
    }

    /** The failure of the invocation, or null if it succeeded. */
    public static ProxyError error(long aHandle)
    {
        return sCompleting.get(aHandle).iError;
    }

    public static String getOutputString(long aHandle, int aIndex)
    {
        return (String)sCompleting.get(aHandle).iOutputs.get(aIndex).iValue;
    }

    public static long getOutputUint(long aHandle, int aIndex)
    {
        return (Long)sCompleting.get(aHandle).iOutputs.get(aIndex).iValue;
    }
}
