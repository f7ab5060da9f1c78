/*
 * Adapts the proxy's ReplacePackage action for blocking use: completeRequest passes the finished
 * call's handle to endReplacePackage.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncReplacePackageMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncReplacePackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endReplacePackage(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
