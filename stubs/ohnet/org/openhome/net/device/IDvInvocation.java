// Stand-in for the ohNet library (stubs/ohnet): facts about one incoming action invocation.
package org.openhome.net.device;

public interface IDvInvocation
{
    /** The service version the caller asked for. */
    int getVersion();

    /** The IPv4 address of the adapter the call came in on, first octet in the top byte. */
    int getAdapter();

    /** "http://host:port/udn/" of the device on that adapter. */
    String getResourceUriPrefix();

    int getClientAddress();

    int getClientPort();
}
