// Stand-in for the ohNet library (stubs/ohnet): a device with its attributes and the providers of its
// services; once enabled, a standard device is visible to the control point of the same library.
package org.openhome.net.device;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openhome.net.core.Library;

public class DvDevice
{
    private final Library iLibrary;
    private final String iUdn;
    private final boolean iStandard;
    private final Map<String, String> iAttributes = new ConcurrentHashMap<>();
    private final List<DvProvider> iProviders = new CopyOnWriteArrayList<>();
    private volatile boolean iEnabled;

    DvDevice(Library aLibrary, String aUdn, boolean aStandard)
    {
        iLibrary = aLibrary;
        iUdn = aUdn;
        iStandard = aStandard;
    }

    /** "domain:type:version", where the domain's '.' and '-' are the same ("midaza.org" = "midaza-org"). */
    public static String typeName(String aDomain, String aType, String aVersion)
    {
        return String.valueOf(aDomain).replace('.', '-') + ":" + aType + ":" + aVersion;
    }

    public Library getLibrary()
    {
        return iLibrary;
    }

    public String getUdn()
    {
        return iUdn;
    }

    public void setAttribute(String aKey, String aValue)
    {
        iAttributes.put(aKey, aValue);
    }

    public String getAttribute(String aKey)
    {
        return iAttributes.get(aKey);
    }

    /** The device type named by its Upnp.Domain, Upnp.Type and Upnp.Version attributes. */
    public String getType()
    {
        return typeName(getAttribute("Upnp.Domain"), getAttribute("Upnp.Type"), getAttribute("Upnp.Version"));
    }

    void addProvider(DvProvider aProvider)
    {
        iProviders.add(aProvider);
    }

    void removeProvider(DvProvider aProvider)
    {
        iProviders.remove(aProvider);
    }

    /** The provider of that service type while the device is enabled, else null. */
    public DvProvider getProvider(String aType)
    {
        if (iEnabled)
            for (DvProvider provider : iProviders)
                if (provider.iType.equals(aType))
                    return provider;
        return null;
    }

    /** Where the device is reached from the library's current subnet. */
    public String getResourceUriPrefix()
    {
        return "http://" + iLibrary.getCurrentSubnet().getAddress().getHostAddress() + ":" + iLibrary.getDvServerPort() + "/" + iUdn + "/";
    }

    /** A short device description: type, UDN and service types. */
    public String getDescription()
    {
        StringBuilder xml = new StringBuilder("<device><deviceType>" + getType() + "</deviceType><UDN>uuid:" + iUdn + "</UDN>");
        for (DvProvider provider : iProviders)
            xml.append("<serviceType>").append(provider.iType).append("</serviceType>");
        return xml.append("</device>").toString();
    }

    public void setEnabled()
    {
        iEnabled = true;
        if (iStandard)
            iLibrary.publish(this);
    }

    public void destroy()
    {
        iEnabled = false;
        iLibrary.withdraw(this);
    }
}
