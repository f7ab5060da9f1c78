// Stand-in for the ohNet library (stubs/ohnet): serves a device's web resources (the stand-in serves none).
package org.openhome.net.device;

public interface IResourceManager
{
}
