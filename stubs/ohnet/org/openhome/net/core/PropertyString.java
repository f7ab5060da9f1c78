// Stand-in for the ohNet library (stubs/ohnet): a string state variable as seen by a control point.
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public class PropertyString extends Property
{
    public PropertyString(String aName, IPropertyChangeListener aListener)
    {
        super(aName, aListener);
    }

    public String getValue()
    {
        return (String)value();
    }
}
