// Stand-in for the ohNet library (stubs/ohnet): an unsigned 32-bit state variable as seen by a control point.
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public class PropertyUint extends Property
{
    public PropertyUint(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener);
    }

    public long getValue()
    {
        return (Long)value();
    }
}
