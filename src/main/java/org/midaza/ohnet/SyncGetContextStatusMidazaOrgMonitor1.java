/*
 * Holds the result of one GetContextStatus call. completeRequest hands the finished action's
 * handle to endGetContextStatus and stores the returned String. getContextStatus returns null
 * before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetContextStatusMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iContextStatus;

    public SyncGetContextStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getContextStatus() { return iContextStatus; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iContextStatus = iService.endGetContextStatus(aAsyncHandle);
    }
}
