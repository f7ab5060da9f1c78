/*
 * Holds the result of one GetContextComponentStatusList call. completeRequest hands the finished
 * handle to endGetContextComponentStatusList and keeps the returned String. getComponentStatusList
 * returns null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetContextComponentStatusListMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iComponentStatusList;

    public SyncGetContextComponentStatusListMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getComponentStatusList() { return iComponentStatusList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iComponentStatusList = iService.endGetContextComponentStatusList(aAsyncHandle);
    }
}
