/*
 * Holds the result of one GetLogDataLength call on the log proxy. completeRequest stores the long
 * returned by endGetLogDataLength, and getDataLength returns 0 until then.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetLogDataLengthMidazaOrgLog1 extends SyncProxyAction
{
    private CpProxyMidazaOrgLog1 iService;
    // Method Output Arguments.
    private long iDataLength;

    public SyncGetLogDataLengthMidazaOrgLog1(CpProxyMidazaOrgLog1 aProxy)
    {
        iService = aProxy;
    }


    public long getDataLength() { return iDataLength; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iDataLength = iService.endGetLogDataLength(aAsyncHandle);
    }
}
