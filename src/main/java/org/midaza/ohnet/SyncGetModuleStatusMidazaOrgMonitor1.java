/*
 * Holds the result of one GetModuleStatus call. completeRequest passes the finished action's
 * handle to endGetModuleStatus and stores the String. getModuleStatus returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetModuleStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iModuleStatus;

    public SyncGetModuleStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getModuleStatus() { return iModuleStatus; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iModuleStatus = iService.endGetModuleStatus(aAsyncHandle);
    }
}
