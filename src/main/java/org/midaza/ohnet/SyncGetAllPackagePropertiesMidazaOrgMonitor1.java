/*
 * Holds the result of one GetAllPackageProperties call. completeRequest hands the finished
 * action's handle to endGetAllPackageProperties and keeps the returned String.
 * getPackagePropertyList returns null before completion.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncGetAllPackagePropertiesMidazaOrgMonitor1 extends SyncProxyAction
{
    private CpProxyMidazaOrgMonitor1 iService;
    // Method Output Arguments.
    private String iPackagePropertyList;

    public SyncGetAllPackagePropertiesMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
    {
        iService = aProxy;
    }


    public String getPackagePropertyList() { return iPackagePropertyList; }

    @Override
    protected void completeRequest(long aAsyncHandle)
    {
        this.iPackagePropertyList = iService.endGetAllPackageProperties(aAsyncHandle);
    }
}
