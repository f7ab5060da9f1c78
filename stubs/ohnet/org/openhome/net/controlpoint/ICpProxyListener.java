// Stand-in for the ohNet library (stubs/ohnet): told, on a library thread, that an invocation has completed.
package org.openhome.net.controlpoint;

public interface ICpProxyListener
{
    /** aHandle is valid for Invocation's static methods until this returns. */
    void invocationComplete(long aHandle);
}
