/*
 * Adapts the proxy's SetProperty action for blocking use: completeRequest passes the handle to
 * endSetProperty and keeps its returned string for getErrorMsg.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncSetPropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncSetPropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
	{
		iService = aProxy;
	}
	/**
	 * Stays null until completeRequest has run.
	 */
	public String getErrorMsg()
	{
		return iErrorMsg;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iErrorMsg = iService.endSetProperty(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
	private String iErrorMsg;
}
