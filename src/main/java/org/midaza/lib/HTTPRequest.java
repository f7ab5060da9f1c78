package org.midaza.lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

/** This class hold all the data that needs to be processed for a single HTTP
 *  request. */

public interface HTTPRequest
{
    /** This is the output stream for returning data. */
    
    public OutputStream getOutStr();
    
    /** This is the input stream for reading data. */
    
    public InputStream getInStr();
    
    /** This is the socket for reading writing data. */
    
    public Socket getSocket();
    
    public void setNoSocket();
    
    /** The HTTP method such as GET, HEAD, etc. */
    
    public String getMethod();
    
    /** The path in the request. */
    
    public String getPath();
    
    /** The query data after the path if there is any. Otherwise, this field is null. */
    
    public String getQuery();
    
    /** Unencoded fields from the query string as name/value pairs in a map. */
    
    public Map< String, String > getQueryFields();
    
    /** Return one of the attributes from the request header with this case insensitive
     *  name. */
    
    public String getHeader( String name );
    
    /** This array lists the raw names of all the fields in this request header. */
    
    public ArrayList< String > getHeaderNames();
    
    /** The content separated from the request. */
    
    public String getContent();
    
    /** This request as it was received. */
    
    public String getRequest();
    
    /** Return true if this socket supports keep-alive. */
    
    public boolean getKeepAlive();
    
    /** Set this field to false because not all data was sent on the socket after a
     *  reply was composed. The reason for this is most often an error in preparing
     *  the reply.*/
    
    public void setNoKeepAlive();
    
    /** Get the HTTP status code. */
    
    public String getStatus();
    
    /** Set the HTTP status code. */
    
    public void setStatus( String status );
    
    /** Get the HTTP message related to the status. */
    
    public String getMessage();
    
    /** Set the HTTP message related to the status. */
    
    public void setMessage( String message );
    
    /** Return the response headers. */
    
    public String getResponseHeaders();
    
    /** Set the response headers to be sent to the client. */
    
    public void setResponseHeaders( String headers );
    
    /** This field holds the resource that is retrieved to be sent to the client. */
    
    public HTTPResource getResource();
    
    /** Sets the resource field. */
    
    public void setResource( HTTPResource resource );
}
