// Stand-in for the ohNet library (stubs/ohnet): handle of a started control point stack.
package org.openhome.net.core;

public class ControlPointStack
{
    private final Library iLibrary;

    ControlPointStack(Library aLibrary)
    {
        iLibrary = aLibrary;
    }

    public Library getLibrary()
    {
        return iLibrary;
    }
}
