// Stand-in for the ohNet library (stubs/ohnet): base of the generated blocking calls; its listener ends the
// request on the library thread and wakes the caller.
package org.openhome.net.controlpoint;

import java.util.concurrent.CountDownLatch;

public abstract class SyncProxyAction
{
    private final CountDownLatch iDone = new CountDownLatch(1);
    private ProxyError iError;

    public ICpProxyListener getListener()
    {
        return aHandle -> {
            try
            {
                completeRequest(aHandle);
            }
            catch (ProxyError e)
            {
                iError = e;
            }
            finally
            {
                iDone.countDown();
            }
        };
    }

    /** Blocks until the request has completed; an interrupt is kept for the caller to see afterwards. */
    public void waitToComplete()
    {
        boolean interrupted = false;
        while (iDone.getCount() > 0)
        {
            try
            {
                iDone.await();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /** Rethrows the error the completed request ended with, if any. */
    public void reportError()
    {
        if (iError != null)
            throw iError;
    }

    protected abstract void completeRequest(long aAsyncHandle);
}
