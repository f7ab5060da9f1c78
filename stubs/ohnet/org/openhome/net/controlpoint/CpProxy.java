// Stand-in for the ohNet library (stubs/ohnet): base of the generated service proxies. It invokes the
// service's actions and, while subscribed, takes the provider's evented values into its properties.
package org.openhome.net.controlpoint;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.openhome.net.core.Property;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.DvProvider;

public class CpProxy implements ICpProxy
{
    private static final AtomicLong sNextHandle = new AtomicLong();

    protected CpService iService;
    /** Non-zero while the proxy is live; the generated dispose() clears it. */
    protected long iHandle;
    private final CopyOnWriteArrayList<Property> iProperties = new CopyOnWriteArrayList<>();
    private final ReadWriteLock iPropertyLock = new ReentrantReadWriteLock();
    private volatile IPropertyChangeListener iInitialEvent;
    private volatile Subscription iSubscription;

    protected CpProxy(String aDomain, String aType, int aVersion, CpDevice aDevice)
    {
        iService = new CpService(aDevice.getDevice(), DvDevice.typeName(aDomain, aType, String.valueOf(aVersion)), aVersion);
        iHandle = sNextHandle.incrementAndGet();
    }

    protected void addProperty(Property aProperty)
    {
        iProperties.add(aProperty);
    }

    protected void reportEvent(IPropertyChangeListener aListener)
    {
        aListener.notifyChange();
    }

    protected void propertyReadLock()
    {
        iPropertyLock.readLock().lock();
    }

    protected void propertyReadUnlock()
    {
        iPropertyLock.readLock().unlock();
    }

    protected void disposeProxy()
    {
        unsubscribe();
    }

    /** Called after the first event of each subscription has been applied. */
    public void setPropertyInitialEvent(IPropertyChangeListener aListener)
    {
        iInitialEvent = aListener;
    }

    /** Starts eventing; does nothing if the service is not available. */
    public synchronized void subscribe()
    {
        unsubscribe();
        DvProvider provider = iService.getProvider();
        if (provider != null)
        {
            iSubscription = new Subscription(provider);
            provider.subscribe(iSubscription);
        }
    }

    public synchronized void unsubscribe()
    {
        if (iSubscription != null)
        {
            iSubscription.iProvider.unsubscribe(iSubscription);
            iSubscription = null;
        }
    }

    /** Receives the provider's events on the library's event thread: all values first, then changes. */
    private class Subscription implements Consumer<Map<String, Object>>
    {
        private final DvProvider iProvider;
        private boolean iInitial = true;

        Subscription(DvProvider aProvider)
        {
            iProvider = aProvider;
        }

        public void accept(Map<String, Object> aValues)
        {
            iPropertyLock.writeLock().lock();
            try
            {
                if (iSubscription != this)
                    return;
                for (Property property : iProperties)
                    if (aValues.containsKey(property.getName()))
                        property.setValue(aValues.get(property.getName()));
            }
            finally
            {
                iPropertyLock.writeLock().unlock();
            }
            IPropertyChangeListener initialEvent = iInitialEvent;
            if (iInitial)
            {
                iInitial = false;
                if (initialEvent != null)
                    reportEvent(initialEvent);
            }
            else
            {
                for (Property property : iProperties)
                    if (aValues.containsKey(property.getName()))
                        reportEvent(property.getListener());
            }
        }
    }
}
