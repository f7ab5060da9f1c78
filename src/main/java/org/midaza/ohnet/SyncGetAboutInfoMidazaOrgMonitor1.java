/*
 * Holds the result of one GetAboutInfo call. completeRequest passes the finished handle to
 * endGetAboutInfo and stores the String, and getAboutInfo returns null until that has run.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAboutInfoMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iAboutInfo;

    public SyncGetAboutInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getAboutInfo() { return iAboutInfo; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iAboutInfo = iService.endGetAboutInfo(aAsyncHandle);
    }
}
