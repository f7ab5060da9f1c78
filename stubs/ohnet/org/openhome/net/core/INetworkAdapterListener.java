// Stand-in for the ohNet library (stubs/ohnet): a change notification about one network adapter.
package org.openhome.net.core;

public interface INetworkAdapterListener
{
    void notifyChange(NetworkAdapter aAdapter);
}
