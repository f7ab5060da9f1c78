/*
 * Holds the result of one GetComponentStatus call. completeRequest hands the finished action's
 * handle to endGetComponentStatus and stores the returned String. getComponentStatus returns null
 * before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetComponentStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iComponentStatus;

    public SyncGetComponentStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getComponentStatus() { return iComponentStatus; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iComponentStatus = iService.endGetComponentStatus(aAsyncHandle);
    }
}
