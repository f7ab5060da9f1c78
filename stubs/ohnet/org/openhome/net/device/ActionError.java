// Stand-in for the ohNet library (stubs/ohnet): thrown by a provider action to fail the invocation with a UPnP error.
package org.openhome.net.device;

public class ActionError extends RuntimeException
{
    private final int iCode;

    /** UPnP's generic "Action Failed" (501). */
    public ActionError()
    {
        this("Action Failed", 501);
    }

    public ActionError(String aDescription, int aCode)
    {
        super(aDescription);
        iCode = aCode;
    }

    public int getCode()
    {
        return iCode;
    }
}
