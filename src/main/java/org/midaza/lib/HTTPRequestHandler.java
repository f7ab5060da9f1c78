package org.midaza.lib;

import java.io.IOException;

/** All request handlers must implement this interface and register themselves
 *  as a listener to one or more contextRoots with the HTTPService. The contextRoot
 *  is the part of the path in the HTTP request that should be handled by this handler.
 *  Only requests that are directed to this handler will be forwarded. The handler
 *  is responsible for creating and sending an HTTP respone. */

public interface HTTPRequestHandler
{
    /** The HTTP server calls this function to execute a request on this handler.
     *  The handler must then interpret the request data and deliver the requested data in
     *  the output stream of the request.
     * @param request This object contains the request data and all the data and settings
     *                to execute a reply on the HTTP client.
     * @throws IOException An error has occurred in precessing the request. An IOException
     *                     instance may only be thrown after no data was yet sent back to
     *                     the HTTP client.
     */
    
    public void processRequest( HTTPRequest request ) throws IOException;
    
    /** Called once this handler will stop processing requests. */
    
    public void closeSocket( HTTPRequest request);
}
