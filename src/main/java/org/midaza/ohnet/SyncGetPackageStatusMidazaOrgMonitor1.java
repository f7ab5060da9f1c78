/*
 * Holds the result of one GetPackageStatus call. completeRequest passes the finished action's
 * handle to endGetPackageStatus and stores the String. getPackageStatus returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetPackageStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPackageStatus;

    public SyncGetPackageStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPackageStatus() { return iPackageStatus; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPackageStatus = iService.endGetPackageStatus(aAsyncHandle);
    }
}
