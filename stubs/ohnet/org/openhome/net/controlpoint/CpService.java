// Stand-in for the ohNet library (stubs/ohnet): a proxy's service on one device; each invocation runs the
// provider's action on a thread of its own and then completes to its listener.
package org.openhome.net.controlpoint;

import org.openhome.net.core.Action;
import org.openhome.net.device.ActionError;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.DvProvider;

public class CpService
{
    private final DvDevice iDevice;
    private final String iType;
    private final int iVersion;

    CpService(DvDevice aDevice, String aType, int aVersion)
    {
        iDevice = aDevice;
        iType = aType;
        iVersion = aVersion;
    }

    /** The provider of this service while its device is published, else null. */
    DvProvider getProvider()
    {
        return iDevice.getProvider(iType);
    }

    public Invocation getInvocation(Action aAction, ICpProxyListener aListener)
    {
        return new Invocation(aAction, aListener);
    }

    public void invokeAction(Invocation aInvocation)
    {
        iDevice.getLibrary().newThread(() -> {
            Object[] inputs = new Object[aInvocation.iInputs.size()];
            for (int i = 0; i < inputs.length; i++)
                inputs[i] = aInvocation.iInputs.get(i).iValue;
            DvProvider provider = getProvider();
            Object output = null;
            ProxyError error = null;
            try
            {
                if (provider == null)
                    throw new ActionError("Service not available", 404);
                output = provider.invoke(aInvocation.iAction, inputs, iVersion);
            }
            catch (ActionError e)
            {
                error = new ProxyError(e.getCode(), e.getMessage());
            }
            catch (RuntimeException e)
            {
                error = new ProxyError(501, "Action failed: " + e);
            }
            aInvocation.complete(output, error);
        }).start();
    }
}
