/*
 * Adapts the proxy's SaveProperty action for blocking use: completeRequest passes the handle to
 * endSaveProperty and keeps its returned string for getErrorMsg.
 */
package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

class SyncSavePropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	public SyncSavePropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 aProxy)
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
		iErrorMsg = iService.endSaveProperty(aAsyncHandle);
	}

	private CpProxyMidazaOrgMonitor1 iService;
	private String iErrorMsg;
}
