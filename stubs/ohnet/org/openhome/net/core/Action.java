// Stand-in for the ohNet library (stubs/ohnet): an action's name and its input and output declarations.
package org.openhome.net.core;

import java.util.ArrayList;
import java.util.List;

public class Action
{
    private final String iName;
    private final List<Parameter> iInputs = new ArrayList<>();
    private final List<Parameter> iOutputs = new ArrayList<>();

    public Action(String aName)
    {
        iName = aName;
    }

    public String getName()
    {
        return iName;
    }

    public void addInputParameter(Parameter aParameter)
    {
        iInputs.add(aParameter);
    }

    public void addOutputParameter(Parameter aParameter)
    {
        iOutputs.add(aParameter);
    }

    public Parameter getInputParameter(int aIndex)
    {
        return iInputs.get(aIndex);
    }

    public Parameter getOutputParameter(int aIndex)
    {
        return iOutputs.get(aIndex);
    }

    /**
     * Whether aOther has this name and declares the same arguments (names and kinds, in order);
     * the device side checks an invocation's action with this.
     */
    public boolean matches(Action aOther)
    {
        return iName.equals(aOther.iName) && same(iInputs, aOther.iInputs) && same(iOutputs, aOther.iOutputs);
    }

    private static boolean same(List<Parameter> aList, List<Parameter> aOther)
    {
        if (aList.size() != aOther.size())
            return false;
        for (int i = 0; i < aList.size(); i++)
            if (aList.get(i).getClass() != aOther.get(i).getClass() || !aList.get(i).getName().equals(aOther.get(i).getName()))
                return false;
        return true;
    }

    /** Nothing to release in the stand-in. */
    public void destroy()
    {
    }
}
