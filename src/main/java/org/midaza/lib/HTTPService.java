package org.midaza.lib;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.Service;

/**
 * handlers holds active roots. oldHandlers keeps roots after removal or stop, so getHandler still
 * resolves them and start recreates the server when any exist. The server socket and socket thread
 * exist only while a root is registered.
 */
public class HTTPService implements Component, PropertyCallback, Service
{
    private static final String[] DEFAULT_PROPERTY_NAMES = new String[] { "port" };
    public static final Charset UTF8_CHARSET = Charset.forName( "UTF-8" );
    
    /**
     * Written back as a local property by start when "port" is unset or empty.
     */
    private static final String HTTP_DEFAULT_PORT = "9790";
    
    private Log log;
    private Context context;
    private int port;
    private Map< String, HTTPRequestHandler > handlers = new HashMap<>();
    private Map< String, HTTPRequestHandler > oldHandlers = new HashMap<>();
    private Set< HTTPConnection > connections = new HashSet<>();
    private Map< Socket, String > streamSockets = new HashMap<>();
    private ServerSocket serverSocket;
    private SocketThread socketThread;
    
    
    //***** Component implementation
    
    /** Store the log and context and register the default property names. */
    
    public void init( Log log, Context context )
    {
        this.log = log;
        this.context = context;
        
        context.setDefaultPropertyNames( DEFAULT_PROPERTY_NAMES, this );
    }
    
    /** Create a new server socket and server thread and the SocketThread as needed. */
    
    public void start()
    {
        log.debug( "starting HTTPService" );
        
        // oldHandlers is deliberately not cleared here, so roots registered before a restart still
        // cause the server to be created below.
        handlers.clear();
        streamSockets.clear();
        serverSocket = null;
        socketThread = null;
        
        // get the port number from the properties field
        
        String value = context.getProperty( "port", this );
        if ( value == null || "".equals( value ) )
        {
            value = HTTP_DEFAULT_PORT;
            context.setLocalProperty( "port", value, this );
        }
        
        try
        {
            int number = new Integer( value );
            if ( number <= 0 || number > 0xFFFF )
                log.error( "HTTPService: incorrect value for property 'port'" );
            port = number;
        }
        catch ( NumberFormatException nfe )
        { log.error( "HTTPService: incorrect number format for property 'port'" ); }
        
        log.debug( "HTTPService: using port " + port );
        
        // create the server thread if there are already subscribers
        
        if ( oldHandlers.size() > 0 ) createServerThread();
    }
    
    /** Stop the server thread and the SocketThread. */
    
    public synchronized void stop()
    {
        log.debug( "stopping HTTPService" );
        if ( socketThread != null )
        {
            // close the thread and all its queued sockets
            socketThread.close();
            socketThread = null;
        }
        if ( serverSocket != null )
        {
            try
            {
                log.debug( "HTTPService: closing server socket" );
                serverSocket.close();
            }
            catch ( IOException ioe )
            { log.debugEx( "HTTPService: error closing socket " + serverSocket, ioe ); }
            serverSocket = null;
        }
        
        // stop all connections
        
        Iterator< HTTPConnection > iter = ( new HashSet< HTTPConnection >( connections ) ).iterator();
        // This loop walks a copy, because a stopping connection calls removeConnection, which
        // changes connections.
        while ( iter.hasNext() )
        {
            ( iter.next() ).stop();
        }
        
        // keep the current handlers as old handlers so that they can still be looked up
        
        for ( Map.Entry< String, HTTPRequestHandler > entry : handlers.entrySet() )
            oldHandlers.put( entry.getKey(), entry.getValue() );
        
        // The handlers were first copied into oldHandlers above, so lookups through getHandler
        // still work after stop.
        handlers.clear();
        
        log.debug( "stopped HTTPService" );
    }
    
    public String refreshProperty( String name )
    {
        return null;
    }
    
    public String checkProperty( String name, String newValue )
    {
        // An empty value is accepted, and start then falls back to the default port. Text that is
        // not a number stays -1 and fails the range check.
        if ( !"".equals( newValue ) && "port".equals( name ) )
        {
            int newPortNumber = -1;
            try { newPortNumber = new Integer( newValue );
            } catch ( NumberFormatException e ) { }
            if ( newPortNumber <= 0 || newPortNumber > 0xFFFF )
                return "Must be between 1 and 65535";
        }
            
        return ""; // no error
    }
    
    public void updateProperty( String name, String value )
    { }
    

    //***** Service implementation
    
    public Object getService()
    { return new HTTPContext( this, log ); }
    
    public String getComponentName()
    { return "http"; }
    
    public String getContextName()
    { return "httpContext"; }
    
    
    //***** Methods that depend directly on this single service class
    
    /** Return the handler for the specified context root. */
    
    public synchronized HTTPRequestHandler getHandler( String contextRoot )
    {
        // Active handlers take precedence; old ones answer only when the root is not currently
        // registered.
        HTTPRequestHandler ch = handlers.get( contextRoot );
        if ( ch == null )
        { ch = oldHandlers.get( contextRoot ); }
        return ch;
    }
    
    
    //***** Methods that are called by the HTTPContext wrapper class

    /** Return the port used by this service. If the server socket has been created
     *  then make sure we return the actual port being used. */
    
    synchronized int singletonGetPort()
    {
        // When port 0 is requested through singletonSetPort, the system picks a port, and
        // getLocalPort reports the real one.
        if ( serverSocket != null )
            return serverSocket.getLocalPort();
        else return port;
    }
    
    synchronized void singletonSetPort( int port )
    {
        // The port is fixed while listening. A change is possible only after the last path removal
        // closes the socket.
        if ( serverSocket == null )
            this.port = port;
        else
            log.error( "HTTPService: already listening on port " + this.port );
    }
    
    /** Add a the path. */
    
    synchronized boolean singletonAddPath( String contextRoot, HTTPRequestHandler handler )
    {
        log.debug( "HTTPService: adding path " + contextRoot + " for " + handler );
        
        // false means another owner already holds the root; HTTPContext turns that into
        // IllegalStateException.
        boolean added = !handlers.containsKey( contextRoot );
        if ( added )
        {
            // add this new content handler
            handlers.put( contextRoot, handler );
            
            // start the server thread if it is not already running
            if ( serverSocket == null )
            {
                try
                {
                    createServerThread();
                }
                catch ( LogErrorException lee )
                {
                    // The root is rolled back so that no handler claims a root with no server
                    // behind it, and the error still reaches the caller.
                    handlers.remove( contextRoot );
                    throw lee;
                }
            }
            
            oldHandlers.remove( contextRoot );
        }
        
        return added;
    }
    
    synchronized boolean singletonReplacePath( String contextRoot, HTTPRequestHandler handler )
    {
        log.debug( "HTTPService: replacing path " + contextRoot + " with " + handler );
        
        // Only active roots are replaced. A root that now exists only in oldHandlers returns
        // false.
        boolean replaced = handlers.containsKey( contextRoot );
        if ( replaced )
            handlers.put( contextRoot, handler );
        
        return replaced;
    }
    
    /** Remove a path. If no paths are added anymore, stop socket thread from listening to
     *  remove the restriction that we can't change settings regarding the port. */
    
    synchronized boolean singletonRemovePath( String contextRoot )
    {
        log.debug( "HTTPService: removing path " + contextRoot );
        
        boolean removed = handlers.containsKey( contextRoot );
        if ( removed )
        {
            log.debug( "HTTPService: found handler for " + contextRoot );
            HTTPRequestHandler handler = handlers.remove( contextRoot );
            oldHandlers.put( contextRoot, handler );
        }
        
        // This also runs when the root was not found, so any call with no roots left shuts the
        // server down.
        if ( handlers.size() == 0 )
        {
            if ( socketThread != null )
            {
                // The socket thread is closed first, so sockets accepted during shutdown are
                // closed by addSocket instead of being queued.
                socketThread.close();
                socketThread = null;
            }
            if ( serverSocket != null )
            {
                try
                {
                    log.debug( "HTTPService: closing server socket" );
                    // Closing makes the pending accept throw SocketException, which ends the
                    // server thread.
                    serverSocket.close();
                }
                catch ( IOException ioe )
                { log.debugEx( "HTTPService: error closing socket " +
                    serverSocket, ioe ); }
                serverSocket = null;
            }
        }
        
        return removed;
    }
    
    /** Getter for the content handler to use it from outside the classes of this component. */
    
    synchronized HTTPRequestHandler singletonGetHandler( String contextRoot )
    { return handlers.get( contextRoot ); }
    
    /** Create the server thread and the server socket.
     * @throws org.midaza.LogErrorException Server socket error */
    
    private synchronized void createServerThread() 
    {
        log.debug( "HTTPService: createServerThread" );
        
        // Each of the socket thread and the server socket is created only if missing, so this is
        // safe to call when one already exists.
        if ( socketThread == null )
        {
            // create the new thread that creates a new connection thread to handle the socket
            socketThread = new SocketThread();
            log.debug( "HTTPService: starting socket thread " + socketThread );
            socketThread.start();
        }
        
        if ( serverSocket == null )
        {
            // create the new socket. this operation can fail when a port is already
            // in use by another program.
            
            log.debug( "HTTPService: creating server socket" );
            // serverSocket is still null here, so singletonGetPort returns the configured port.
            try
            { serverSocket = new ServerSocket( singletonGetPort() ); }
            catch ( IOException ioe )
            { log.error( "HTTPService: error creating server socket: " + ioe.getMessage() ); }
        }
            
        // create the new thread that accepts incoming client connections
        
        // The thread keeps the server socket and socket thread of its start, which a later path
        // removal may clear from the fields.
        final ServerSocket listenSocket = serverSocket;
        final SocketThread connectionThread = socketThread;
        Thread serverThread = new Thread()
        {
            public void run()
            {
                try
                {
                    // Each server socket has its own accept thread.
                    runServerThread( listenSocket, connectionThread );
                    log.debug( "HTTPService: exiting server thread " + this );
                }
                catch ( Throwable t )
                { log.reportErrorEx( "HTTPService: server thread caught exception: " + t, t ); }
            }
        };
        
        log.debug( "HTTPService: starting server thread " + serverThread );
        serverThread.start();
    }
    
    /** This is the function that runs in the server thread. It listens to incoming connections
     *  and forwards the socket to the socket thread.
     * @param serverSocket The local socket that is listening for client connections.
     * @param socketThread The socket thread that takes the accepted sockets. */
    
    private void runServerThread( ServerSocket serverSocket, SocketThread socketThread )
    {
        // The loop only ends when accept throws, which happens once the socket is closed.
        while ( true )
        {
            try
            {
                // this fails when the server socket is closed or has an error
                
                log.debug( "HTTPService: waiting for incoming connection" );
                Socket connSocket = serverSocket.accept();
                log.debug( "HTTPService: accepted incoming connection" );
                
                // hand the socket to the socket thread that creates a connection for it
                socketThread.addSocket( connSocket );
            }
            catch ( SocketException se )
            { log.debug( "HTTPService: server socket accept exception: " + se.getMessage() );
                break; }
            catch ( IOException ioe )
            { log.warning( "HTTPService: server socket error: " + ioe.getMessage() );
                break; }
        }
    }
    
    /** Add a connection after it is created to the list of active connections. */
    
    private synchronized void addConnection( HTTPConnection conn )
    {
        log.debug( "HTTPService: adding connection " + conn );
        connections.add( conn );
    }
    
    /** A connection calls this function when it stops because of a time-out or a
     *  connection problem. */
    
    public synchronized void removeConnection( HTTPConnection conn )
    {
        log.debug( "HTTPService: removing connection " + conn );
        connections.remove( conn );
    }
    
    //***** SocketThread class
    
    private class SocketThread extends Thread
    {
        /**
         * A FIFO queue guarded by this thread's monitor.
         */
        private ArrayList< Socket > sockets = new ArrayList<>();
        /**
         * volatile so that the run loop sees close without holding the lock.
         */
        private volatile boolean closed;
        
        public void run()
        {
            try
            {
                Socket socket;
                while ( !closed )
                {
                    // get the next socket on the queue
                    synchronized ( this )
                    {
                        // wait runs in a loop to survive spurious wakeups. The interrupt from
                        // close ends the thread.
                        while ( sockets.size() == 0 )
                        {
                            try { wait(); }
                            catch ( InterruptedException ie ) { return; }
                        }
                        socket = sockets.remove( 0 );
                    }
                    
                    // forward the connection to the handler
                    log.debug( "HTTPService: received request, " + socket );
                    // Each socket gets its own connection thread. It is registered before starting
                    // so that stop can reach it.
                    HTTPConnection connection = new HTTPConnection( socket,
                                                                    HTTPService.this, log );
                    addConnection( connection );
                    connection.start();
                }
            }
            catch ( Throwable t )
            { log.reportErrorEx( "HTTPService: socket thread caught exception: " + t, t ); }
        }
        
        public synchronized void addSocket( Socket socket )
        {
            // After close, new sockets are closed at once instead of being queued.
            if ( !closed )
            {
                sockets.add( socket );
                notify();
            } else try { socket.close(); } catch ( IOException ioe ) { }
        }
        
        public synchronized void close()
        {
            closed = true;
            // Queued sockets that were never handed to a connection are closed here. The interrupt
            // then wakes a waiting run loop.
            for ( int i = 0; i < sockets.size(); i++ )
                try { sockets.get( i ).close(); } catch ( IOException ioe ) { }
            interrupt();
        }
    }
}
