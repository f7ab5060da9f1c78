package org.midaza.lib;

import org.midaza.RuntimeProxy;

/** The callback is notified when a monitor is added or removed. */

public interface ObserverCallback
{
    public void monitorAdded( RuntimeProxy monitor );
    
    public void monitorRemoved( RuntimeProxy monitor );
}
