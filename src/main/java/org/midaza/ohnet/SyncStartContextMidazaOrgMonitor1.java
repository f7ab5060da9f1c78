/*
 * Adapts the proxy's StartContext action for blocking use: completeRequest passes the finished
 * call's handle to endStartContext.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncStartContextMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncStartContextMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endStartContext(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
}
