/*
 * Adapts the proxy's RelaunchRuntime action for blocking use: completeRequest passes the finished
 * call's handle to endRelaunchRuntime.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncRelaunchRuntimeMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncRelaunchRuntimeMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endRelaunchRuntime(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
