// Stand-in for the ohNet library (stubs/ohnet): a device list; the library offers it each published
// device and it reports those its filter accepts, on the library's event thread.
package org.openhome.net.controlpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.openhome.net.core.Library;
import org.openhome.net.device.DvDevice;

public class CpDeviceList implements ICpDeviceList
{
    private final Library iLibrary;
    private final ICpDeviceListListener iListener;
    private final Predicate<DvDevice> iFilter;
    private final Map<DvDevice, CpDevice> iPresent = new HashMap<>(); // guarded by iLibrary
    private volatile boolean iDestroyed;

    CpDeviceList(Library aLibrary, ICpDeviceListListener aListener, Predicate<DvDevice> aFilter)
    {
        iLibrary = aLibrary;
        iListener = aListener;
        iFilter = aFilter;
        aLibrary.search(this);
    }

    /** Called by the library, which holds its lock. */
    public void found(DvDevice aDevice)
    {
        if (iFilter.test(aDevice))
        {
            CpDevice device = iPresent.computeIfAbsent(aDevice, CpDevice::new);
            iLibrary.post(() -> {
                if (!iDestroyed)
                    iListener.deviceAdded(device);
            });
        }
    }

    /** Called by the library, which holds its lock. */
    public void lost(DvDevice aDevice)
    {
        CpDevice device = iPresent.remove(aDevice);
        if (device != null)
        {
            iLibrary.post(() -> {
                if (!iDestroyed)
                    iListener.deviceRemoved(device);
            });
        }
    }

    public void refresh()
    {
        if (!iDestroyed)
            iLibrary.search(this);
    }

    public void destroy()
    {
        iDestroyed = true;
        iLibrary.removeList(this);
    }
}
