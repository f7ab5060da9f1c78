// Stand-in for the ohNet library (stubs/ohnet): a list of devices found by the control point.
package org.openhome.net.controlpoint;

public interface ICpDeviceList
{
    void refresh();

    void destroy();
}
