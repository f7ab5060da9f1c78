/*
 * Holds the result of one GetLogData call on the log proxy. completeRequest stores the String from
 * endGetLogData, and getLogData returns null until then.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetLogDataMidazaOrgLog1 extends SyncProxyAction
{
    private CpProxyMidazaOrgLog1 iService;
    // Method Output Arguments.
    private String iLogData;

    public SyncGetLogDataMidazaOrgLog1(CpProxyMidazaOrgLog1 aProxy)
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
