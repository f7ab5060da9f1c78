package org.midaza.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.midaza.Log;

/** This is the context object handed out by the HTTPService. Outside projects cannot call
 *  on the HTTPService directly to set the handlers but must use HTTPContext to set the
 *  handlers in the HTTPService component's context. */

public class HTTPContext
{
    // HTTP status responses.
    
    public static final String OK = "HTTP/1.1 200 OK\r\n";
    /**
     * Every status line here is "HTTP/1.1 " (nine characters) plus the reason plus CRLF.
     * errorResponse relies on this to log, for example, "404 Not Found" through substring( 9,
     * length - 2 ).
     */
    public static final String PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content\r\n";
    public static final String FOUND = "HTTP/1.1 302 Found\r\n";
    public static final String BAD_REQUEST = "HTTP/1.1 400 Bad Request\r\n";
    public static final String FORBIDDEN = "HTTP/1.1 403 Forbidden\r\n";
    public static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\n";
    public static final String RANGE_ERROR = "HTTP/1.1 416 Requested Range Not Satisfiable\r\n";
    public static final String SERVER_ERROR = "HTTP/1.1 500 Internal Server Error\r\n";
    
    /**
     * With Locale.US and the GMT zone, this gives the fixed English form HTTP dates need, such as
     * "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone( "GMT" );
    private static final Charset ASCII_CHARSET = Charset.forName( "US-ASCII" );
    
    /**
     * Set to null by dispose. setPath, removePath and dispose check for null to reject use after
     * disposal.
     */
    private HTTPService singleton;
    private Log log;
    /**
     * Roots that this context added. Only these can be removed through it, and dispose gives back
     * exactly these.
     */
    private HashSet< String > contextRoots = new HashSet<>();
    
    
    /** The constructor assigns the singleton and the logger.
     * @param singleton The HTTPService singleton */
    
    public HTTPContext( HTTPService singleton, Log log )
    {
        this.singleton = singleton;
        this.log = log;
    }
    
    public int getPort()
    {
        return singleton.singletonGetPort();
    }
    
    /**
     * This only takes effect while the service has no server socket. Otherwise the service logs an
     * error and keeps the old port.
     */
    public void setPort( int port )
    {
        singleton.singletonSetPort( port );
    }
    
    /** Add a handler for the specified path. If a handler has already been added to
     *  this path by this context owner, the handler will be replaced by the new one.
     *  Use getHandler(path) to retrieve the current handler for this context path.
     * @param contextRoot The context root path of the handler
     * @param handler The HTTP handler managing this context root */
    
    public synchronized void setPath( String contextRoot, HTTPRequestHandler handler )
    {
        if ( singleton == null )
            throw new IllegalStateException( "HTTPContext: not allowed after dispose call" );
        // A root this context does not own must go through singletonAddPath, which refuses roots
        // held elsewhere. An owned root is replaced in place.
        if ( !contextRoots.contains( contextRoot ) )
        {
            // This may also start the server socket. If that throws, the root is never recorded
            // here.
            if ( !singleton.singletonAddPath( contextRoot, handler ) )
                throw new IllegalStateException( "HTTPContext: contextRoot " +
                    contextRoot + " is already in use" );
            // The root is recorded only after the service accepted it, so removePath and dispose
            // never give back a root held by another context.
            contextRoots.add( contextRoot );
        }
        else singleton.singletonReplacePath( contextRoot, handler );
    }
    
    /** Remove the path from the service. An exception is thrown if this context path was
     *  not added by this context owner or was not added at all.
     * @param contextRoot The context root path to be removed. */
    
    public synchronized void removePath( String contextRoot )
    {
        if ( singleton == null )
            throw new IllegalStateException( "HTTPContext: not allowed after dispose call" );
        if ( contextRoots.contains( contextRoot ) )
        {
            // This returns false when the service no longer holds the root, for example after
            // HTTPService.stop cleared its handlers. The local record is then kept.
            if ( singleton.singletonRemovePath( contextRoot ) )
                contextRoots.remove( contextRoot );
            else throw new IllegalStateException( "HTTPContext: contextRoot " +
                contextRoot + " is no longer in use" );
        }
        else throw new IllegalArgumentException( "HTTPContext: contextRoot " +
            contextRoot + " is not in use" );
    }
    
    /** Return the handler assigned to the path. */
    
    public HTTPRequestHandler getHandler( String path )
    {
        // Only active handlers are seen here. Handlers kept by the service after stop or removal
        // are not returned.
        return singleton.singletonGetHandler( path );
    }
    
    /** Dispose this HTTP context by first removing any paths still in use. The singleton
     *  link is set to null so that the context cannot be used again. */
    
    public synchronized void dispose()
    {
        if ( singleton == null )
            throw new IllegalStateException( "HTTPContext: not allowed after dispose call" );
        log.debug( "disposing HTTPContext" );
        // Each removal moves the handler to the service's old handlers. Removing the last one
        // closes the server socket.
        for ( String contextRoot : contextRoots )
        {
            log.debug( "removing contextRoot " + contextRoot );
            singleton.singletonRemovePath( contextRoot );
        }
        singleton = null;
    }
    
    /** Send an 'ok' header.
     * @param request The request structure of the request.
     * @param statusLine The status code line of the response.
     * @param headers A string contaning headers to be sent.
     * @throws IOException Could not write the response to the HTTP client. */
    
    public void okResponse( HTTPRequest request,
                            String statusLine,
                            String headers ) throws IOException
    {
        // statusLine must end in CRLF, and so must each header in headers. A Date header is added
        // only when headers is null.
        String response = statusLine;
        if ( headers != null ) response += headers;
        else response += dateHeader();
        
        response += "\r\n";
        // The blank line above ends the header block. getBytes() uses the platform charset, so
        // headers should be ASCII. The debug line drops the final four characters, the closing
        // "\r\n\r\n".
        byte[] bytes = response.getBytes();
        // replace CR's so that the console output is compressed
        if ( log.isDebug() ) log.debug( response.substring( 0,
            response.length() - 4 ).replace( "\r\n", ", " ) );
        
        OutputStream outStr = request.getOutStr();
        // Only the status and headers are written here; the caller writes any body afterwards.
        outStr.write( bytes, 0, bytes.length );
        outStr.flush();
    }
    
    /** Send an error response page. This may only be called when the requested resource
     *  was not yet sent. This means either the request was not found by the handler or
     *  a problem occurred before any data was sent. If this function is called after
     *  partial data was sent, the next request on this socket may fail because the client
     *  needs to know how much data was sent to process the next request. Therefore,
     *  keepAlive is forced off by this function.
     * @param request The request structure of the request.
     * @param status The HTTP status error code.
     * @param message An optional error message describing what went wrong.
     * @throws IOException Could not write the response to the HTTP client. */
    
    public void errorResponse( HTTPRequest request,
                               String status,
                               String message ) throws IOException
    {
        errorResponse( request, status, message, null );
    }
    
    /** Send an error response page. This may only be called when the requested resource
     *  was not yet sent. This means either the request was not found by the handler or
     *  a problem occurred before any data was sent. If this function is called after
     *  partial data was sent, the next request on this socket may fail because the client
     *  needs to know how much data was sent to process the next request. Therefore,
     *  keepAlive is forced off by this function.
     * @param request The request structure of the request.
     * @param status The HTTP status error code.
     * @param message An optional error message describing what went wrong.
     * @param extraHeaders Extra headers to include in the message
     * @throws IOException Could not write the response to the HTTP client. */
    
    public void errorResponse( HTTPRequest request,
                               String status,
                               String message,
                               String extraHeaders ) throws IOException
    {
        // set keep-alive off because we no longer know how much data is unread in case
        // an error occurs after part of the data has been sent
        
        request.setNoKeepAlive();
        
        // The request line loses its last nine characters, the length of a trailing " HTTP/1.1",
        // so "GET /x HTTP/1.1" logs as "GET /x". Shorter lines are logged whole.
        if ( log.isVerbose() )
        {
            String messageSuffix = message == null || "".equals( message ) ? "" : ": " + message;
            String requestLine = request.getRequest();
            if ( requestLine.length() >= 9 )
                requestLine = requestLine.substring( 0, requestLine.length() - 9 );
            // status must have the form of the constants above, or these indexes cut the wrong
            // text or throw.
            log.verbose( "sending HTTP response '" + status.substring( 9, status.length() - 2 ) +
                         messageSuffix + "' to request '" + requestLine + "'" );
        }
        
        String response = status;
        if ( extraHeaders != null ) response += extraHeaders;
        // "Connection: close" matches the setNoKeepAlive call above.
        response += dateHeader() + "Connection: close\r\n";
        byte[] msgBytes = null;
        // A null or empty message gives a header-only response with no Content-Length or
        // Content-Type.
        if ( message != null && !"".equals( message ) )
        {
            // Content-Length counts UTF-8 bytes, not characters; "é" counts as 2.
            msgBytes = message.getBytes( HTTPService.UTF8_CHARSET );
            response += "Content-Length: " + msgBytes.length + "\r\n" +
                        "Content-Type: text/plain\r\n";
        }
        response += "\r\n";
        
        // length - 4 drops the closing "\r\n\r\n" before logging.
        if ( log.isTrace() )
            log.trace( response.substring( 0, response.length() - 4 ).replace( "\r\n", ", " ) );
        
        byte[] responseBytes = response.getBytes();
        
        OutputStream outStr = request.getOutStr();
        outStr.write( responseBytes, 0, responseBytes.length );
        // The headers are flushed before the body. A HEAD request still receives the
        // Content-Length of the body it does not get.
        outStr.flush();
        
        // a HEAD request only gets the headers, not the message body
        
        if ( msgBytes != null && !"HEAD".equals( request.getMethod() ) )
        {
            outStr.write( msgBytes, 0, msgBytes.length );
            outStr.flush();
        }
    }
    
    /** Return the date header. */
    
    public static String dateHeader()
    {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and each
        // connection runs on its own thread.
        SimpleDateFormat dateFormat = new SimpleDateFormat( HTTP_DATE_FORMAT, Locale.US );
        dateFormat.setTimeZone( GMT_ZONE );
        return "Date: " + dateFormat.format( new Date() ) + "\r\n";
    }
    
    /** Return the modified date header.
     * @param lastModified The time the resource was last modified. */
    
    public static String lastModifiedHeader( long lastModified )
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat( HTTP_DATE_FORMAT, Locale.US );
        dateFormat.setTimeZone( GMT_ZONE );
        // lastModified is in milliseconds since the epoch.
        return "Last-Modified: " + dateFormat.format( new Date( lastModified ) ) + "\r\n";
    }
    
    /** Encode the input string as a URL where everything needs to be escaped except for
     *  the path and for ( ) ! . , $ etc.
     * @param str The string to encode.
     * @param escapeChar The escape character to precede escaped characters.
     * @return The encoded string. */
    
    public static String urlEncodePath( String str, char escapeChar )
    {
        // The string is escaped per UTF-8 byte, so "é" becomes "%c3%a9". The output needs at most
        // three bytes per input byte.
        byte[] inBytes = str.getBytes( HTTPService.UTF8_CHARSET );
        byte[] outBytes = new byte[ inBytes.length * 3 ];
        boolean changed = false;
        int outIndex = 0;
        
        // The quote and '*' stay literal only when the escape is '%'; with any other escape they
        // are escaped. With '%', a literal '%' becomes "%25".
        for ( int i = 0; i < inBytes.length; i++ )
        {
            // if not an alpha-numeric or one of ! $ ( ) * + , - . _ / ' 
            
            if ( !(  inBytes[ i ] >= '0' && inBytes[ i ] <= '9' ||
                     inBytes[ i ] >= 'A' && inBytes[ i ] <= 'Z' ||
                     inBytes[ i ] >= 'a' && inBytes[ i ] <= 'z' ||
                     inBytes[ i ] == '!' || inBytes[ i ] == '$' || inBytes[ i ] == '(' ||
                     inBytes[ i ] == ')' || inBytes[ i ] == '+' || inBytes[ i ] == ',' ||
                     inBytes[ i ] == '-' || inBytes[ i ] == '.' || inBytes[ i ] == '/' ||
                     inBytes[ i ] == '_' || ( escapeChar == '%' && 
                     ( inBytes[ i ] == '\'' || inBytes[ i ] == '*' ) )))
            {
                changed = true;
                outBytes[ outIndex++ ] = (byte)escapeChar;
                // The mask is needed because a byte is signed: (byte)0xC3 >> 4 is -4, which
                // toHexDigit rejects, while ( 0xC3 & 0xF0 ) >> 4 is 12, giving 'c'.
                outBytes[ outIndex++ ] = toHexDigit( ( inBytes[ i ] & 0xF0 ) >> 4 );
                outBytes[ outIndex++ ] = toHexDigit( inBytes[ i ] & 0x0F );
            }
            
            // otherwise print the character
            
            else outBytes[ outIndex++ ] = inBytes[ i ];
        }
        
        // When nothing was escaped, the same String instance is returned.
        if ( changed ) return new String( outBytes, 0, outIndex );
        else return str;
    }
    
    /** Encode the input string as a URL where everything needs to be escaped except for
     *  aplhanumerics and for ( ) ! . that may appear in the query string.
     * @param str The string to encode.
     * @param escape The escape character to precede escaped characters.
     * @return The encoded string. */
    
    public static String urlEncodeQueryData( String str, char escape )
    {
        // Unlike urlEncodePath, this also escapes '$', '+', ',' and '/'. A space becomes "%20",
        // never '+'.
        byte[] str_chars = str.getBytes( HTTPService.UTF8_CHARSET );
        byte[] ret = new byte[ str_chars.length * 3 ];
        
        int j = 0;
        boolean changed = false;
        for ( int i = 0; i < str_chars.length; i++ )
        {
            // if not an alpha-numeric or one of ! ( ) - . _ ' or *
            
            if ( !(  str_chars[ i ] >= '0' && str_chars[ i ] <= '9' ||
                     str_chars[ i ] >= 'A' && str_chars[ i ] <= 'Z' ||
                     str_chars[ i ] >= 'a' && str_chars[ i ] <= 'z' ||
                     str_chars[ i ] == '!' || str_chars[ i ] == '(' || str_chars[ i ] == ')' ||
                     str_chars[ i ] == '-' || str_chars[ i ] == '.' || str_chars[ i ] == '_' ||
                     ( escape == '%' && 
                     ( str_chars[ i ] == '\'' || str_chars[ i ] == '*' ) )))
            {
                changed = true;
                ret[ j++ ] = (byte)escape;
                ret[ j++ ] = toHexDigit( ( str_chars[ i ] & 0xF0 ) >> 4 );
                ret[ j++ ] = toHexDigit( str_chars[ i ] & 0x0F );
            }
            
            // otherwise print the character
            
            else ret[ j++ ] = str_chars[ i ];
        }
        
        if ( changed ) return new String( ret, 0, j );
        else return str;
    }
    
    /** Decode an input string from a URL. All characters except for alphanumberics are
     *  encoded using the %xx convention. Escape can also be a + sign that is not
     *  decoded to a space.
     * @param str The string to decode.
     * @param escape The character that precedes the two hex digits.
     * @return The decoded string. */
    
    public static String urlDecode( String str, char escape )
    {
        // Decoding only shrinks the input, so a buffer of the input length is enough. Non-ASCII
        // input characters are replaced by '?' here.
        byte[] strChars = str.getBytes( ASCII_CHARSET );
        byte[] ret = new byte[ strChars.length ];
        int lenOut = 0;
        
        for ( int i = 0; i < strChars.length; )
        {
            // an escape without two following characters is kept as it is
            if ( strChars[ i ] != escape || i + 2 >= strChars.length )
                ret[ lenOut++ ] = strChars[ i++ ];
            else
            {
                try
                {
                    // Decoded bytes are rebuilt as UTF-8 at the end, so "%c3%a9" yields "é".
                    // Invalid sequences become the replacement character.
                    byte decoded = (byte)( ( fromHexDigit( strChars[ i + 1 ] ) << 4 ) |
                                             fromHexDigit( strChars[ i + 2 ] ) );
                    ret[ lenOut++ ] = decoded;
                    i += 3;
                }
                catch ( NumberFormatException nfe )
                {
                    // A bad hex digit keeps the escape literally and resumes at the next
                    // character, so "%zz" stays "%zz". '+' is never turned into a space.
                    ret[ lenOut++ ] = (byte)escape;
                    i++;
                    continue;
                }
            }
        }
        return new String( ret, 0, lenOut, HTTPService.UTF8_CHARSET );
    }
    
    /** Convert a value between 0 and 15 to a byte containing a char representing a hex
     *  digit from 0 to F. */
    
    private static byte toHexDigit( int val )
    {
        // The digits are lowercase. Callers mask to 0..15, so the exception is not reached from
        // the encoders.
        if ( val >= 0 && val <= 9 )
            return (byte)( '0' + val );
        
        else if ( val >= 10 && val <= 15 )
            return (byte)( 'a' + val - 10 );
        else throw new NumberFormatException();
    }
    
    /** Convert a byte containing a hex digit into an integer value. */
    
    private static int fromHexDigit( byte hexDigit ) throws NumberFormatException
    {
        // Both uppercase and lowercase hex digits are accepted. Any other byte throws, which
        // urlDecode catches.
        if ( hexDigit >= '0' && hexDigit <= '9' )
            return hexDigit - '0' ;
        
        else if ( hexDigit >= 'A' && hexDigit <= 'F' )
            return hexDigit - 'A' + 10;
        
        else if ( hexDigit >= 'a' && hexDigit <= 'f' )
            return hexDigit - 'a' + 10;
        
        else throw new NumberFormatException();
    }
}
