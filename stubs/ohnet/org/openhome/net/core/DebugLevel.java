// Stand-in for the ohNet library (stubs/ohnet): debug levels, each a bit of the mask given to Library.setDebugLevel.
package org.openhome.net.core;

public enum DebugLevel
{
    Timer(1), SsdpMulticast(1 << 1), Network(1 << 2), Http(1 << 3), Device(1 << 4), All(0xFFFFFFFF);

    private final int iValue;

    DebugLevel(int aValue)
    {
        iValue = aValue;
    }

    public int intValue()
    {
        return iValue;
    }
}
