package org.midaza.lib;

import java.net.InetAddress;

import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.IDvDeviceFactory;

/** This class exposes OhNet functionality to the Host. */

public interface OhNetActions
{
    public IDvDeviceFactory createDeviceFactory();
    
    public void disposeDeviceFactory( IDvDeviceFactory factory );
    
    public void disposeDevice( DvDevice device );
    
    public ICpUpnpDeviceListFactory createDeviceListFactory();
    
    /** Dispose the UPnP list factory. */
    
    public void disposeDeviceListFactory( ICpUpnpDeviceListFactory factory );
    
    /** Destroy the UPnP device list. */
    
    public void destroyDeviceList( ICpDeviceList deviceList );
    
    /** Current setting of the M-SEARCH time in seconds. */
    
    public int getMsearchTimeSecs();
    
    /** Address of the Control Point. */
    
    public InetAddress getControlPointInetAddress();
    
    public void runAction( Runnable action );
    
    public void runAction( Runnable action, long timeMillis );
    
    public boolean isShutdown();
}
