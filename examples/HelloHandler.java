package org.midaza.examples;

import java.io.IOException;
import java.io.OutputStream;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.midaza.lib.HTTPService;

/** An example user of the HTTP service: it answers requests under the context root "hello"
 *  with a short text built from the rest of the path and the query. */

public class HelloHandler implements Component, HTTPRequestHandler
{
    /**
     * Requests reach processRequest only under this first path segment, which start() registers
     * and stop() removes.
     */
    private static final String ROOT = "hello";
    
    private Log log;
    private Context context;
    private HTTPContext http;
    
    public void init( Log log, Context context )
    {
        this.log = log;
        this.context = context;
    }
    
    /** Get the HTTP service and register this handler on the context root. */
    
    public void start()
    {
        // stop() and processRequest use this field, so they depend on start() having run first.
        http = context.getService( "org.midaza.lib.HTTPService", HTTPContext.class );
        http.setPath( ROOT, this );
        log.info( "HelloHandler: listening on port " + http.getPort() + ", root /" + ROOT + "/" );
    }
    
    /** Remove the root. */
    
    public void stop()
    {
        http.removePath( ROOT );
    }
    
    //***** HTTPRequestHandler implementation
    
    /** The path here is the part after the context root. */
    
    public void processRequest( HTTPRequest request ) throws IOException
    {
        String text = "Hello " + request.getPath();
        // A null query adds nothing; for example, path "world" with query "a=1" gives "Hello
        // world?a=1\n".
        if ( request.getQuery() != null ) text += "?" + request.getQuery();
        byte[] body = ( text + "\n" ).getBytes( HTTPService.UTF8_CHARSET );
        
        // Content-Length lets the client keep the connection for its next request.
        http.okResponse( request, HTTPContext.OK, HTTPContext.dateHeader() +
            "Content-Type: text/plain\r\nContent-Length: " + body.length + "\r\n" );
        // A HEAD answer carries the same headers, including the body's Content-Length, but no
        // body.
        if ( !"HEAD".equals( request.getMethod() ) )
        {
            OutputStream outStr = request.getOutStr();
            outStr.write( body );
            outStr.flush();
        }
    }
    
    /**
     * This handler keeps nothing per connection, so there is nothing to release.
     */
    public void closeSocket( HTTPRequest request )
    { }
}
