// Stand-in for the ohNet library (stubs/ohnet): a control point's copy of an evented state variable.
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public abstract class Property
{
    private final String iName;
    private final IPropertyChangeListener iListener;
    private Object iValue;
    private boolean iHasValue;

    protected Property(String aName, IPropertyChangeListener aListener)
    {
        iName = aName;
        iListener = aListener;
    }

    public String getName()
    {
        return iName;
    }

    public IPropertyChangeListener getListener()
    {
        return iListener;
    }

    /** Called by CpProxy with the value an event brought. */
    public void setValue(Object aValue)
    {
        iValue = aValue;
        iHasValue = true;
    }

    /** The value of the latest event; PropertyError before the first one. */
    protected Object value()
    {
        if (!iHasValue)
            throw new PropertyError(iName);
        return iValue;
    }

    /** Nothing to release in the stand-in. */
    public void destroy()
    {
    }
}
