package org.midaza.lib;

/** This interface is needed for all components that provide a list of devices that can be
 *  subscribed to by instances. */

public interface Observer
{
    /** Start this observer. */
    
    public void start();
    
    /** Stop the service and all observations. */
    
    public void stop();
    
    /** Return true if this Listener is active. */
    
    public boolean isStarted();
    
    /** Add a subscriber. */
    
    public boolean subscribe( ObserverCallback callback );
    
    /** Remove a subscriber. */
    
    public boolean unsubscribe( ObserverCallback callback );
    
    /** Refresh the device list if the observer supports late discovery of clients and servers.
     *  This function is ignored when late discovery of deivces is not supported. */
    
    public void refresh();
    
    /** Watch only this device. If multiple devices have the same name but different UDN,
     *  only this one will be watched. */
    
    public void setWatchUDN( String udn );
}
