// Stand-in for the ohNet library (stubs/ohnet): a string input, or an output slot filled on completion.
package org.openhome.net.controlpoint;

import org.openhome.net.core.ParameterString;

public class ArgumentString extends Argument
{
    public ArgumentString(ParameterString aParameter, String aValue)
    {
        super(aValue);
    }

    public ArgumentString(ParameterString aParameter)
    {
        super(null);
    }
}
