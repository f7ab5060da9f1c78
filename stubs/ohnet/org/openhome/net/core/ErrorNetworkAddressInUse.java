// Stand-in for the ohNet library (stubs/ohnet): thrown by Library.startDv when the server port is taken.
package org.openhome.net.core;

public class ErrorNetworkAddressInUse extends RuntimeException
{
    public ErrorNetworkAddressInUse(Throwable aCause)
    {
        super(aCause);
    }
}
