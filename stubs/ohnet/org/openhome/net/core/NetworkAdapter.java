// Stand-in for the ohNet library (stubs/ohnet): one IPv4 address of the machine and its subnet.
package org.openhome.net.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class NetworkAdapter
{
    private final Inet4Address iAddress;
    private final Inet4Address iSubnet;

    NetworkAdapter(Inet4Address aAddress, int aPrefixLength)
    {
        iAddress = aAddress;
        int mask = aPrefixLength == 0 ? 0 : -1 << (32 - aPrefixLength);
        int subnet = ByteBuffer.wrap(aAddress.getAddress()).getInt() & mask;
        try
        {
            iSubnet = (Inet4Address)InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(subnet).array());
        }
        catch (UnknownHostException e)
        {
            throw new IllegalStateException(e); // four bytes are always a valid address
        }
    }

    public InetAddress getAddress()
    {
        return iAddress;
    }

    public Inet4Address getSubnet()
    {
        return iSubnet;
    }

    /** Adapters are plain Java objects here; there is no reference to release. */
    public void removeRef()
    {
    }
}
