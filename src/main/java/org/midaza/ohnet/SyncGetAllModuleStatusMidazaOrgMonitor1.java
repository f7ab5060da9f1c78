/*
 * Holds the result of one GetAllModuleStatus call. completeRequest hands the finished action's
 * handle to endGetAllModuleStatus and stores the String. getModuleStatusList returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAllModuleStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iModuleStatusList;

    public SyncGetAllModuleStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getModuleStatusList() { return iModuleStatusList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iModuleStatusList = iService.endGetAllModuleStatus(aAsyncHandle);
    }
}
