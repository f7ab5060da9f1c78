/*
 * Holds the result of one GetRuntimeVersion call. completeRequest passes the finished action's
 * handle to endGetRuntimeVersion and stores the String. getRuntimeVersion returns null before
 * completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetRuntimeVersionMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iRuntimeVersion;

    public SyncGetRuntimeVersionMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getRuntimeVersion() { return iRuntimeVersion; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iRuntimeVersion = iService.endGetRuntimeVersion(aAsyncHandle);
    }
}
