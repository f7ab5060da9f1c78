/*
 * Holds the result of one GetLogData call on the monitor proxy. completeRequest stores the String
 * from that proxy's endGetLogData, and getLogData returns null until then.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetLogDataMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iLogData;

    public SyncGetLogDataMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getLogData() { return iLogData; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iLogData = iService.endGetLogData(aAsyncHandle);
    }
}
