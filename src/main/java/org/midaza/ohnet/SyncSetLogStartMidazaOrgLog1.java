package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Adapts the log proxy's SetLogStart action for blocking use: completeRequest passes the finished
 * call's handle to endSetLogStart.
 */
class SyncSetLogStartMidazaOrgLog1 extends SyncProxyAction
{
	public SyncSetLogStartMidazaOrgLog1(CpProxyMidazaOrgLog1 aProxy)
	{
		iService = aProxy;
	}

	protected void completeRequest(long aAsyncHandle)
	{
		iService.endSetLogStart(aAsyncHandle);
	}

	private CpProxyMidazaOrgLog1 iService;
}
