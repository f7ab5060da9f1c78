/*
 * Holds the result of one GetPackageProperty call. completeRequest passes the finished action's
 * handle to endGetPackageProperty and stores the String. getPropertyValue returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetPackagePropertyMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPropertyValue;

    public SyncGetPackagePropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPropertyValue() { return iPropertyValue; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPropertyValue = iService.endGetPackageProperty(aAsyncHandle);
    }
}
