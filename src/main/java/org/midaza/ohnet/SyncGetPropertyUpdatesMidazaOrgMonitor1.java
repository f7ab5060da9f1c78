/*
 * Holds the result of one GetPropertyUpdates call. completeRequest passes the finished action's
 * handle to endGetPropertyUpdates and stores the String. getPropertyUpdatesList returns null
 * before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetPropertyUpdatesMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPropertyUpdatesList;

    public SyncGetPropertyUpdatesMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPropertyUpdatesList() { return iPropertyUpdatesList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPropertyUpdatesList = iService.endGetPropertyUpdates(aAsyncHandle);
    }
}
