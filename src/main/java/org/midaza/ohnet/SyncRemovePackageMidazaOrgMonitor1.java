/*
 * Adapts the proxy's RemovePackage action for blocking use: completeRequest passes the finished
 * call's handle to endRemovePackage.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncRemovePackageMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncRemovePackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endRemovePackage(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
