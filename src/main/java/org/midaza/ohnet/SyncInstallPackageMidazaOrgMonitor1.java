/*
 * Completes an InstallPackage call that has no output. completeRequest just passes the finished
 * action's handle to endInstallPackage on the proxy.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncInstallPackageMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;

    public SyncInstallPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        iService.endInstallPackage(aAsyncHandle);
    }
}
