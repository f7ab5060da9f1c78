/*
 * Holds the result of one GetAllPackageStatus call. completeRequest hands the finished action's
 * handle to endGetAllPackageStatus and keeps the returned String. getPackageStatusList returns
 * null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAllPackageStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPackageStatusList;

    public SyncGetAllPackageStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPackageStatusList() { return iPackageStatusList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPackageStatusList = iService.endGetAllPackageStatus(aAsyncHandle);
    }
}
