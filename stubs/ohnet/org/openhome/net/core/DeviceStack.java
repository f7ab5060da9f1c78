// Stand-in for the ohNet library (stubs/ohnet): handle of a started device stack.
package org.openhome.net.core;

public class DeviceStack
{
    private final Library iLibrary;

    DeviceStack(Library aLibrary)
    {
        iLibrary = aLibrary;
    }

    public Library getLibrary()
    {
        return iLibrary;
    }
}
