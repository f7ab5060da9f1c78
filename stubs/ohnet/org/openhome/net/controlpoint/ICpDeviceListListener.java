// Stand-in for the ohNet library (stubs/ohnet): told, on the library's event thread, of devices found and lost.
package org.openhome.net.controlpoint;

public interface ICpDeviceListListener
{
    void deviceAdded(CpDevice aDevice);

    void deviceRemoved(CpDevice aDevice);
}
