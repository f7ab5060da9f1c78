/*
 * Adapts the proxy's StopRuntime action for blocking use: completeRequest passes the finished
 * call's handle to endStopRuntime.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncStopRuntimeMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncStopRuntimeMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endStopRuntime(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
