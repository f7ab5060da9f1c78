// Stand-in for the ohNet library (stubs/ohnet): creates devices published over UPnP.
package org.openhome.net.device;

public interface IDvDeviceFactory
{
    DvDevice createDeviceStandard(String aUdn);
}
