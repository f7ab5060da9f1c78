/*
 * Holds the result of one GetProperty call. completeRequest passes the finished action's handle to
 * endGetProperty and stores the String. getPropertyValue returns null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetPropertyMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPropertyValue;

    public SyncGetPropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPropertyValue() { return iPropertyValue; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPropertyValue = iService.endGetProperty(aAsyncHandle);
    }
}
