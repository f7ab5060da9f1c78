/*
 * Adapts the proxy's UndoPackage action for blocking use: completeRequest passes the finished
 * call's handle to endUndoPackage.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncUndoPackageMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncUndoPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endUndoPackage(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
