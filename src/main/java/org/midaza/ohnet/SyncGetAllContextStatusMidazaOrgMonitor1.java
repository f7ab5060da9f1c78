/*
 * Holds the result of one GetAllContextStatus call. completeRequest hands the finished action's
 * handle to endGetAllContextStatus and keeps the returned String. getContextStatusList returns
 * null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAllContextStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iContextStatusList;

    public SyncGetAllContextStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getContextStatusList() { return iContextStatusList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iContextStatusList = iService.endGetAllContextStatus(aAsyncHandle);
    }
}
