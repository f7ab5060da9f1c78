/*
 * Adapts the proxy's StopContext action for blocking use: completeRequest passes the finished
 * call's handle to endStopContext.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncStopContextMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncStopContextMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endStopContext(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
