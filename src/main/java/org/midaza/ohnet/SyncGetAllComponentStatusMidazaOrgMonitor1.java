/*
 * Holds the result of one GetAllComponentStatus call. completeRequest hands the finished action's
 * handle to endGetAllComponentStatus and keeps the returned String. getComponentStatusList returns
 * null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAllComponentStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iComponentStatusList;

    public SyncGetAllComponentStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getComponentStatusList() { return iComponentStatusList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iComponentStatusList = iService.endGetAllComponentStatus(aAsyncHandle);
    }
}
