// Stand-in for the ohNet library (stubs/ohnet): creates devices on a device stack.
package org.openhome.net.device;

import org.openhome.net.core.DeviceStack;

public class DvDeviceFactory implements IDvDeviceFactory
{
    private final DeviceStack iStack;

    public DvDeviceFactory(DeviceStack aStack)
    {
        iStack = aStack;
    }

    /** A device that is not published over UPnP, even when enabled. */
    public DvDevice createDevice(String aUdn)
    {
        return new DvDevice(iStack.getLibrary(), aUdn, false);
    }

    public DvDevice createDeviceStandard(String aUdn)
    {
        return new DvDevice(iStack.getLibrary(), aUdn, true);
    }

    /** The stand-in serves no resources, so the manager is not used. */
    public DvDevice createDeviceStandard(String aUdn, IResourceManager aResourceManager)
    {
        return createDeviceStandard(aUdn);
    }
}
