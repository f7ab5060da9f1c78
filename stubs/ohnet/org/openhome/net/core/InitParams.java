// Stand-in for the ohNet library (stubs/ohnet): the settings and listeners Library.initialise takes.
package org.openhome.net.core;

public class InitParams
{
    boolean iLoopbackOnly;
    boolean iIncludeLoopback;
    int iDvServerPort;
    IMessageListener iLogOutput;
    IThreadExitListener iThreadExitHandler;

    public void setUseLoopbackNetworkAdapter()
    {
        iLoopbackOnly = true;
    }

    public void setIncludeLoopbackNetworkAdapter()
    {
        iIncludeLoopback = true;
    }

    public void setLogOutput(IMessageListener aListener)
    {
        iLogOutput = aListener;
    }

    public void setThreadExitHandler(IThreadExitListener aListener)
    {
        iThreadExitHandler = aListener;
    }

    // The stand-in has no fatal errors and does not watch the adapters for changes, so it never
    // calls the next five listeners.

    public void setFatalErrorHandler(IMessageListener aListener)
    {
    }

    public void setSubnetListChangedListener(IChangeListener aListener)
    {
    }

    public void setSubnetAddedListener(INetworkAdapterListener aListener)
    {
    }

    public void setSubnetRemovedListener(INetworkAdapterListener aListener)
    {
    }

    public void setNetworkAdapterChangedListener(INetworkAdapterListener aListener)
    {
    }

    /** Read by Library.startDv; 0 lets it choose a free port. */
    public void setDvServerPort(int aPort)
    {
        iDvServerPort = aPort;
    }

    /** The stand-in finds devices in-process at once; it reports the shortest UPnP search time. */
    public int getMsearchTimeSecs()
    {
        return 1;
    }
}
