// Stand-in for the ohNet library (stubs/ohnet): an unsigned 32-bit argument declaration.
package org.openhome.net.core;

public class ParameterUint extends Parameter
{
    public ParameterUint(String aName)
    {
        super(aName);
    }
}
