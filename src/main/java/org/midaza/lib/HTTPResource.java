package org.midaza.lib;

/** A resource that a request handler attaches to an HTTP request; the
 *  connection only holds it and hands it on. */

public interface HTTPResource
{
}
