// Stand-in for the ohNet library (stubs/ohnet): a named action argument declaration.
package org.openhome.net.core;

public abstract class Parameter
{
    private final String iName;

    protected Parameter(String aName)
    {
        iName = aName;
    }

    public String getName()
    {
        return iName;
    }
}
