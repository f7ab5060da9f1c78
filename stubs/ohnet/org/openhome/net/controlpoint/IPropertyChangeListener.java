// Stand-in for the ohNet library (stubs/ohnet): told that a property changed or an initial event arrived.
package org.openhome.net.controlpoint;

public interface IPropertyChangeListener
{
    void notifyChange();
}
