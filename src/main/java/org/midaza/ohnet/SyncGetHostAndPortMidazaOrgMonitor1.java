/*
 * Holds the result of one GetHostAndPort call. completeRequest passes the finished handle to
 * endGetHostAndPort and stores the String. getHostAndPort returns null until that has run.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetHostAndPortMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iHostAndPort;

    public SyncGetHostAndPortMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getHostAndPort() { return iHostAndPort; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iHostAndPort = iService.endGetHostAndPort(aAsyncHandle);
    }
}
