/*
 * Holds the result of one GetErrorInfo call. completeRequest passes the finished handle to
 * endGetErrorInfo and stores the String, and getErrorInfo returns null until that has run.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetErrorInfoMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iErrorInfo;

    public SyncGetErrorInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getErrorInfo() { return iErrorInfo; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iErrorInfo = iService.endGetErrorInfo(aAsyncHandle);
    }
}
