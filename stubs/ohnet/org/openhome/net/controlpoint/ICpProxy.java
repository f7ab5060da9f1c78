// Stand-in for the ohNet library (stubs/ohnet): marker interface of the generated service proxies.
package org.openhome.net.controlpoint;

public interface ICpProxy
{
}
