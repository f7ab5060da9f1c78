/*
 * Completes a CheckPackage call that has no output. completeRequest just passes the finished
 * action's handle to endCheckPackage on the proxy.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncCheckPackageMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;

    public SyncCheckPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endCheckPackage(aAsyncHandle);
    }
}
