// Stand-in for the ohNet library (stubs/ohnet): the value for one parameter of an invocation; the
// parameter itself is the one at the same index in the invocation's action.
package org.openhome.net.controlpoint;

public abstract class Argument
{
    Object iValue;

    Argument(Object aValue)
    {
        iValue = aValue;
    }
}
