// Stand-in for the ohNet library (stubs/ohnet): base of the generated service providers. It holds the
// service's evented values and enabled actions, runs invocations and sends value changes to subscribers.
package org.openhome.net.device;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.openhome.net.core.Action;
import org.openhome.net.core.DebugLevel;

public class DvProvider
{
    /** Runs one enabled action: takes its inputs in declared order and returns its output, or null. */
    protected interface IActionHandler
    {
        Object invoke(IDvInvocation aInvocation, Object[] aInputs);
    }

    private record Entry(Action action, IActionHandler handler) {}

    private final DvDevice iDevice;
    final String iType;
    private final Map<String, Object> iValues = new HashMap<>();
    private final Map<String, Entry> iActions = new HashMap<>();
    private final List<Consumer<Map<String, Object>>> iSubscribers = new ArrayList<>();

    protected DvProvider(DvDevice aDevice, String aDomain, String aType, int aVersion)
    {
        iDevice = aDevice;
        iType = DvDevice.typeName(aDomain, aType, String.valueOf(aVersion));
        aDevice.addProvider(this);
    }

    protected synchronized void addStateVariable(String aName, Object aInitialValue)
    {
        iValues.put(aName, aInitialValue);
    }

    /** Sets an evented value; a change is sent to each subscriber. Returns whether it changed. */
    protected synchronized boolean setStateVariable(String aName, Object aValue)
    {
        if (Objects.equals(iValues.put(aName, aValue), aValue))
            return false;
        for (Consumer<Map<String, Object>> subscriber : iSubscribers)
            send(subscriber, Collections.singletonMap(aName, aValue));
        return true;
    }

    protected synchronized Object getStateVariable(String aName)
    {
        return iValues.get(aName);
    }

    protected synchronized void enableAction(Action aAction, IActionHandler aHandler)
    {
        iActions.put(aAction.getName(), new Entry(aAction, aHandler));
    }

    /** Adds a subscriber and sends it all current values as its first event. */
    public synchronized void subscribe(Consumer<Map<String, Object>> aSubscriber)
    {
        iSubscribers.add(aSubscriber);
        send(aSubscriber, new HashMap<>(iValues));
    }

    public synchronized void unsubscribe(Consumer<Map<String, Object>> aSubscriber)
    {
        iSubscribers.remove(aSubscriber);
    }

    private void send(Consumer<Map<String, Object>> aSubscriber, Map<String, Object> aValues)
    {
        iDevice.getLibrary().post(() -> aSubscriber.accept(aValues));
    }

    /**
     * Runs the enabled action that aAction names, if aAction declares the same arguments, with the
     * inputs in order; returns its output. Failures are thrown as ActionError.
     */
    public Object invoke(Action aAction, Object[] aInputs, int aVersion)
    {
        Entry entry;
        synchronized (this)
        {
            entry = iActions.get(aAction.getName());
        }
        if (entry == null)
            throw new ActionError("Invalid Action", 401);
        if (!entry.action().matches(aAction))
            throw new ActionError("Invalid Args", 402);
        iDevice.getLibrary().log(DebugLevel.Device, "DvProvider: " + iType + " action " + aAction.getName());
        String uriPrefix = iDevice.getResourceUriPrefix();
        int address = ByteBuffer.wrap(iDevice.getLibrary().getCurrentSubnet().getAddress().getAddress()).getInt();
        return entry.handler().invoke(new IDvInvocation()
        {
            public int getVersion() { return aVersion; }
            public int getAdapter() { return address; }
            public String getResourceUriPrefix() { return uriPrefix; }
            // the caller is in this process, on the same adapter; no connection, so no port
            public int getClientAddress() { return address; }
            public int getClientPort() { return 0; }
        }, aInputs);
    }

    /** Withdraws the service: no more invocations or events. */
    public synchronized void dispose()
    {
        iDevice.removeProvider(this);
        iActions.clear();
        iSubscribers.clear();
    }
}
