/*
 * Holds the result of one GetLogStart call on the log proxy. completeRequest stores the long
 * returned by endGetLogStart, and getStartPosition returns 0 until then.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetLogStartMidazaOrgLog1 extends SyncProxyAction
{
    private CpProxyMidazaOrgLog1 iService;
    // Method Output Arguments.
    private long iStartPosition;

    public SyncGetLogStartMidazaOrgLog1(CpProxyMidazaOrgLog1 aProxy)
    {
        iService = aProxy;
    }


    public long getStartPosition() { return iStartPosition; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iStartPosition = iService.endGetLogStart(aAsyncHandle);
    }
}
