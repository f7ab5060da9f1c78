// Stand-in for the ohNet library (stubs/ohnet): receives library log text.
package org.openhome.net.core;

public interface IMessageListener
{
    void message(String aMessage);
}
