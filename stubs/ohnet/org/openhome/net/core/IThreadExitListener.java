// Stand-in for the ohNet library (stubs/ohnet): told on each library thread as it exits.
package org.openhome.net.core;

public interface IThreadExitListener
{
    void threadExit();
}
