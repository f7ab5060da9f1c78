/*
 * Holds the result of one GetPackageAboutInfo call. completeRequest passes the finished handle to
 * endGetPackageAboutInfo and stores the String. getPackageAboutInfo returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetPackageAboutInfoMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPackageAboutInfo;

    public SyncGetPackageAboutInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPackageAboutInfo() { return iPackageAboutInfo; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPackageAboutInfo = iService.endGetPackageAboutInfo(aAsyncHandle);
    }
}
