// Stand-in for the ohNet library (stubs/ohnet): a change notification without details.
package org.openhome.net.core;

public interface IChangeListener
{
    void notifyChange();
}
