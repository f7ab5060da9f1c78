// Stand-in for the ohNet library (stubs/ohnet): thrown when a control point property has no value yet.
package org.openhome.net.core;

public class PropertyError extends RuntimeException
{
    public PropertyError(String aName)
    {
        super("No value for property " + aName);
    }
}
