// Stand-in for the ohNet library (stubs/ohnet): creates device lists on a control point stack.
package org.openhome.net.controlpoint;

import org.openhome.net.core.ControlPointStack;
import org.openhome.net.core.Library;
import org.openhome.net.device.DvDevice;

public class CpUpnpDeviceListFactory implements ICpUpnpDeviceListFactory
{
    private final Library iLibrary;

    public CpUpnpDeviceListFactory(ControlPointStack aStack)
    {
        iLibrary = aStack.getLibrary();
    }

    /** Every device in the stand-in is a root device, so this matches the same as createListRoot. */
    public ICpDeviceList createListAll(ICpDeviceListListener aListener)
    {
        return new CpDeviceList(iLibrary, aListener, device -> true);
    }

    public ICpDeviceList createListRoot(ICpDeviceListListener aListener)
    {
        return new CpDeviceList(iLibrary, aListener, device -> true);
    }

    public ICpDeviceList createListUuid(String aUdn, ICpDeviceListListener aListener)
    {
        return new CpDeviceList(iLibrary, aListener, device -> device.getUdn().equals(aUdn));
    }

    public ICpDeviceList createListDeviceType(String aDomain, String aType, int aVersion, ICpDeviceListListener aListener)
    {
        String type = DvDevice.typeName(aDomain, aType, String.valueOf(aVersion));
        return new CpDeviceList(iLibrary, aListener, device -> device.getType().equals(type));
    }

    public ICpDeviceList createListServiceType(String aDomain, String aType, int aVersion, ICpDeviceListListener aListener)
    {
        String type = DvDevice.typeName(aDomain, aType, String.valueOf(aVersion));
        // Unlike ohNet, which finds devices by SSDP search, this stub matches only in-process
        // devices that are enabled and hold a provider of that type.
        return new CpDeviceList(iLibrary, aListener, device -> device.getProvider(type) != null);
    }
}
