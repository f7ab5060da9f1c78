// Stand-in for the ohNet library (stubs/ohnet): a failed invocation, with its UPnP error code and description.
package org.openhome.net.controlpoint;

public class ProxyError extends RuntimeException
{
    private final int iCode;
    private final String iDescription;

    public ProxyError(int aCode, String aDescription)
    {
        super(aCode + " " + aDescription);
        iCode = aCode;
        iDescription = aDescription;
    }

    public int getErrorCode()
    {
        return iCode;
    }

    public String getErrorDescription()
    {
        return iDescription;
    }
}
