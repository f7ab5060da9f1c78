// Stand-in for the ohNet library (stubs/ohnet): the control point's view of a device published in this process.
package org.openhome.net.controlpoint;

import org.openhome.net.device.DvDevice;

public class CpDevice
{
    private final DvDevice iDevice;

    CpDevice(DvDevice aDevice)
    {
        iDevice = aDevice;
    }

    DvDevice getDevice()
    {
        return iDevice;
    }

    public String getUdn()
    {
        return iDevice.getUdn();
    }

    /** Upnp.Location and Upnp.DeviceXml are derived; other keys give the device's attribute, or null. */
    public Attribute getAttribute(String aKey)
    {
        switch (aKey)
        {
            case "Upnp.Location":
                return new Attribute(iDevice.getResourceUriPrefix() + "device.xml");
            case "Upnp.DeviceXml":
                return new Attribute(iDevice.getDescription());
            default:
                return new Attribute(iDevice.getAttribute(aKey));
        }
    }

    /** The device's lifetime is left to the garbage collector; no count is kept. */
    public void addRef()
    {
    }

    public void removeRef()
    {
    }

    public static class Attribute
    {
        private final String iValue;

        Attribute(String aValue)
        {
            iValue = aValue;
        }

        public String getValue()
        {
            return iValue;
        }
    }
}
