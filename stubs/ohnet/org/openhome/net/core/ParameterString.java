// Stand-in for the ohNet library (stubs/ohnet): a string argument declaration (allowed values are not checked).
package org.openhome.net.core;

import java.util.List;

public class ParameterString extends Parameter
{
    public ParameterString(String aName, List<String> aAllowedValues)
    {
        super(aName);
    }
}
