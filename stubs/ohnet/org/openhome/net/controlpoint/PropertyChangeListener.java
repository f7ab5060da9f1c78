// Stand-in for the ohNet library (stubs/ohnet): a property change listener that does nothing unless overridden.
package org.openhome.net.controlpoint;

public class PropertyChangeListener implements IPropertyChangeListener
{
    public void notifyChange()
    {
    }
}
