// Stand-in for the ohNet library (stubs/ohnet): an unsigned 32-bit input, or an output slot filled on completion.
package org.openhome.net.controlpoint;

import org.openhome.net.core.ParameterUint;

public class ArgumentUint extends Argument
{
    public ArgumentUint(ParameterUint aParameter, long aValue)
    {
        super(aValue);
    }

    public ArgumentUint(ParameterUint aParameter)
    {
        super(null);
    }
}
