// Stand-in for the ohNet library (stubs/ohnet): a snapshot of the running library's network adapters.
package org.openhome.net.core;

import java.util.List;

public class SubnetList
{
    private final List<NetworkAdapter> iAdapters = Library.current().adapters();

    public int size()
    {
        return iAdapters.size();
    }

    public NetworkAdapter getSubnet(int aIndex)
    {
        return iAdapters.get(aIndex);
    }

    /** The adapters stay valid after this; nothing to release. */
    public void destroy()
    {
    }
}
