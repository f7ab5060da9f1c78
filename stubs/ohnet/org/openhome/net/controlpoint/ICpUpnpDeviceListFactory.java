// Stand-in for the ohNet library (stubs/ohnet): creates device lists that match a device or service type.
package org.openhome.net.controlpoint;

public interface ICpUpnpDeviceListFactory
{
    ICpDeviceList createListDeviceType(String aDomain, String aType, int aVersion, ICpDeviceListListener aListener);

    ICpDeviceList createListServiceType(String aDomain, String aType, int aVersion, ICpDeviceListListener aListener);
}
