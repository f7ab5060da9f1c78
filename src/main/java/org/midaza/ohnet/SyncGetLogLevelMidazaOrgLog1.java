/*
 * Holds the result of one GetLogLevel call on the log proxy. completeRequest stores the String
 * from endGetLogLevel, and getLevel returns null until then.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetLogLevelMidazaOrgLog1 extends SyncProxyAction
{
    private CpProxyMidazaOrgLog1 iService;
    // Method Output Arguments.
    private String iLevel;

    public SyncGetLogLevelMidazaOrgLog1(CpProxyMidazaOrgLog1 aProxy)
    {
        iService = aProxy;
    }


    public String getLevel() { return iLevel; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iLevel = iService.endGetLogLevel(aAsyncHandle);
    }
}
