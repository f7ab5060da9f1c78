/*
 * Serves one accepted socket with two threads: a reader that parses HTTP requests into Request
 * objects, and a writer that passes each one to a handler chosen by the first path segment or
 * writes an error reply. The reader appends to the requests list and the writer blocks in
 * getRequest until one arrives; both lock on the connection object. A parse error marks its
 * Request as finalRequest, so the writer sends it with Connection: close and then stops the
 * connection, while the reader discards any further input. stop can be reached from either thread
 * or from outside and does its work once: it asks the active handler to close its request, closes
 * the socket, interrupts the writer and calls service.removeConnection.
 */
package org.midaza.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.midaza.Log;

/**
 * The connection between a client and the server.
 */
public class HTTPConnection {

    private Socket socket;
    private HTTPService service;
    protected Log log;
    private InputStream inStr;
    private OutputStream outStr;
    private Thread readerThread;
    private Thread writerThread;

    /**
     * Queue of parsed requests passed from the reader thread to the writer thread, guarded by this
     * object's monitor. addRequest appends and getRequest takes from the front, so replies go out
     * in arrival order.
     */
    private ArrayList<Request> requests = new ArrayList<Request>();
    /**
     * The request the writer is handing to requestHandler, or null between requests; stop reads
     * both fields so it can ask that handler to close the request's socket.
     */
    private Request handlerRequest;
    private HTTPRequestHandler requestHandler;
    /**
     * Set by the reader to the request that carries a parse error; the writer compares by identity
     * and ends the connection once that error has been sent.
     */
    private Request finalRequest;
    /**
     * Set once by stop under the monitor; after that, start does nothing and later stop calls
     * return at once.
     */
    private boolean stopped;

    public HTTPConnection(Socket socket, HTTPService service, Log log) {
        this.socket = socket;
        this.service = service;
        this.log = log;
    }

    /**
     * Opens both socket streams, then starts the writer and after it the reader. If either stream
     * fails to open, the connection is stopped and no thread starts. The lock keeps this from
     * interleaving with the stopped check in stop.
     */
    public synchronized void start() {
        if (stopped) {
            return;
        }

        try {
            inStr = socket.getInputStream();
        } catch (IOException e) {
            log.warning("HTTPConnection: error opening input stream for request: " + e.getMessage());
            stop();
            return;
        }

        try {
            outStr = socket.getOutputStream();
        } catch (IOException e) {
            log.warning("HTTPConnection: error opening output stream for response: " + e.getMessage());
            stop();
            return;
        }

        writerThread = new WriterThread();
        writerThread.start();

        readerThread = new ReaderThread();
        readerThread.start();
    }

    public void stop() {
        Request handlerRequest;
        HTTPRequestHandler requestHandler;

        // Make sure that stop() is only called once.
        synchronized (this) {
            if (stopped) {
                return;
            }

            stopped = true;
        }

        // Get the handler's request that we may need to close.
        synchronized (this) {
            // The pair is copied under the lock so that the handler call below runs without
            // holding the connection's monitor.
            handlerRequest = this.handlerRequest;
            requestHandler = this.requestHandler;
        }

        // Tell the handler to close the socket for the request in progress.
        if (handlerRequest != null) {
            requestHandler.closeSocket(handlerRequest);
        }

        // Closing the socket makes a reader blocked in read fail with a SocketException, which
        // ends its loop.
        if ( ! socket.isClosed()) {
            log.debug("HTTPConnection: closing " + socket);
            try {
                socket.close();
            } catch (IOException e) {
                log.debug("HTTPConnection: error closing " + socket + ": " + e);
            }
        }

        // writerThread is null if start failed before creating it. A writer waiting in getRequest
        // gets InterruptedException and returns null; one inside a handler sees the flag at its
        // next Thread.interrupted check.
        if (writerThread != null) {
            writerThread.interrupt();
        }

        service.removeConnection(this);
    }

    /**
     * Only the writer thread waits on this monitor, so a single notify is enough to wake it.
     */
    private synchronized void addRequest(Request request) {
        requests.add(request);

        // Wake up the writer thread.
        notify();
    }

    /**
     * Blocks until the queue holds a request and removes the oldest one; the while loop rechecks
     * the size after every wake-up. Returns null when the wait is interrupted, which the writer
     * treats as a stop signal.
     */
    private synchronized Request getRequest() {
        while (requests.size() == 0) {
            log.debug("HTTPConnection: writer thread waiting for request");

            try {
                // Wait for the reader thread to add a request.
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }

        return requests.remove(0);
    }

    /**
     * Set just before each handler call and cleared in a finally block after it, so stop only ever
     * targets a request still in progress.
     */
    private synchronized void setHandlerRequest(Request handlerRequest, HTTPRequestHandler requestHandler) {
        this.handlerRequest = handlerRequest;
        this.requestHandler = requestHandler;
    }

    private class ReaderThread extends Thread {
        /**
         * Set by sendErrorResponse; from then on readRequest only drains input until end of stream
         * or a read error, so no more requests are queued.
         */
        private boolean readError;
        /** Bytes read past the end of the last request, kept at the start of the buffer. */
        private int kept;

        @Override
        public void run() {
            try {
                runReaderThread();

                // readRequest returned false at end of input or after a read error, so the whole
                // connection is shut down, writer included.
                HTTPConnection.this.stop();
            } catch (Throwable e) {
                log.reportErrorEx("HTTPConnection: exception while processing HTTP request: " + e, e);
                HTTPConnection.this.stop();
            }
        }

        private void runReaderThread() {
            // One fixed 4000-byte buffer holds the header section, the body and any bytes of the
            // next request; anything larger is rejected. buf and lines are reused on every call.
            byte[] buf = new byte[4000];
            ArrayList<String> lines = new ArrayList<String>();

            // Repeat until end of file or exception while reading the input data.
            for (boolean more = true; more;) {
                more = readRequest(buf, lines);
            }
        }

        /**
         * Parses one request, starting with the kept bytes already at the front of buf, and queues
         * it for the writer. Returns true to read another and false at end of input or on a read
         * error. A malformed request is queued with an error status and still returns true, so the
         * next call goes into the draining branch.
         */
        private boolean readRequest(byte[] buf, ArrayList<String> lines) {
            // Read one request; returns false at end of input or on a read error.

            String line;
            int lineStart;
            int pos;
            int lastChar;
            Request request;
            int contentLength = 0;
            String content = null;
            String headerName;
            String headerValue;
            int read;
            int len = kept;
            int start;
            int colon;
            int slash;
            int questionMark;
            int ampersand;
            int fieldEnd;
            int equals;

            if (readError) {
                log.debug("HTTPConnection: skipping input following read error");

                // Skip all the input following an error while reading.
                try {
                    while (true) {
                        // skip can return 0 before end of stream, so a single read decides: -1
                        // ends the reader, and any other byte keeps the drain going.
                        if (inStr.skip(500) == 0) {
                            read = inStr.read();
                            log.debug("HTTPConnection: socket input stream read returned " + read);

                            if (read == -1) {
                                // End of input data.
                                return false;
                            }
                        }
                    }
                } catch (IOException e) {
                    log.debug("HTTPConnection: socket input stream read exception: " + e);
                    return false;
                }
            }

            // len starts at kept, so bytes left over from the previous request are scanned before
            // any new read.
            lineStart = 0;
            pos = 0;
            lines.clear();

            log.debug("HTTPConnection: reading HTTP request");

            // scan for a LF to get a line, copy and process line, and start over.
            try {
                while (true) {
                    // Skip characters up to end-of-line.
                    while ((pos < len) && (buf[pos] != '\n')) {
                        pos += 1;
                    }

                    if (pos < len) {
                        // Found the LF at the end of the line in the buffer.

                        // Trim trailing CR from line if present.
                        lastChar = pos - 1;

                        // The loop stops at lineStart, so a line made only of CRs ends up empty
                        // and counts as the blank line; for "Host: x\r\n" the CR is dropped before
                        // the string is built.
                        while ((lastChar >= lineStart) && (buf[lastChar] == '\r')) {
                            lastChar -= 1;
                        }

                        // Blank line ends header section.
                        if (lastChar < lineStart) break;

                        lines.add(new String(buf, lineStart, (lastChar + 1) - lineStart, HTTPService.UTF8_CHARSET));

                        pos += 1;
                        lineStart = pos;
                    } else {
                        // No LF was found and the buffer is full: 4000 bytes arrived without the
                        // blank line that ends the headers. The error request has no request line,
                        // method or path set.
                        if (len >= buf.length) {
                            // The header section does not fit in the buffer.
                            request = new Request(outStr, inStr, socket);
                            sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Request header too large");
                            return true;
                        }

                        // Need to read more input data before we find the LF.
                        read = inStr.read(buf, len, buf.length - len);

                        // A -1 with len at zero is a clean close between requests; with bytes
                        // pending, the client closed in the middle of a request.
                        if (read == -1) {
                            if (len > 0) {
                                log.warning("HTTPConnection: end of data while reading request");
                            } else {
                                log.debug("HTTPConnection: end of input stream data");
                            }

                            return false; // End of file or error.
                        }

                        len += read;
                    }
                }
            } catch (SocketException e) {
                // A socket error with nothing buffered is taken to be a client close between
                // requests and is only logged at debug level.
                if (len > 0) {
                    log.warning("HTTPConnection: error reading request: " + e.getMessage());
                } else {
                    log.debug("HTTPConnection: connection closed by client");
                }

                return false; // End of file or error.
            } catch (IOException e) {
                log.warning("HTTPConnection: error reading request: " + e.getMessage());
                return false; // End of file or error.
            }

            // pos pointed at the LF of the blank line; after this it is the index of the first
            // content byte.
            pos += 1; // Position to start next line.

            request = new Request(outStr, inStr, socket);

            // Get the request line and parse HTTP method, path, query and version.
            // First line looks like GET /folder/file?A=B&C=D HTTP/1.1

            line = lines.isEmpty() ? "" : lines.remove(0);

            log.debug(line);

            request.setRequest(line);

            // Next, get the HTTP method - GET, etc.
            start = line.indexOf(' ');
            String methodName = (start == -1) ? line : line.substring(0, start);

            // The comparisons are case-sensitive, so "get" or "DELETE" gets a 400 reply.
            if ( ! "HEAD".equals(methodName) &&
                 ! "GET".equals(methodName) &&
                 ! "POST".equals(methodName) &&
                 ! "PUT".equals(methodName)) {

                sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Unsupported method " + methodName);
                return true;
            }

            request.setMethod(methodName);

            // Now, collect the request path.
            slash = line.indexOf('/');
            // The path starts at the first '/' anywhere in the request line, found by searching
            // from the beginning of the line.
            if (slash == -1) {
                // We expect the path to start with '/' and it doesn't.
                sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect path format");
                return true;
            }

            questionMark = line.indexOf('?', slash + 1);
            int end = line.indexOf(' ', slash + 1);

            if (end == -1) {
                // We expect the request path to end at a space.
                sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect request format");
                return true;
            }

            // For "GET /folder/file?A=B&C=D HTTP/1.1": slash is 4, questionMark is 16 and end is
            // 24, so the path is "/folder/file" and the query is "A=B&C=D".
            request.setPath(line.substring(slash, (questionMark == -1) ? end : questionMark));

            if (questionMark != -1) {
                // Extract query string.
                request.setQuery(line.substring(questionMark + 1, end));

                start = questionMark + 1;

                // Pick off all the query fields and their values to be added to the request.
                while (start < end) {
                    // Continuing the example: start 17 finds '&' at 20 and '=' at 18, giving A=B;
                    // start 21 finds no '&', so fieldEnd is 24 and '=' at 22 gives C=D; start 25
                    // ends the loop.
                    ampersand = line.indexOf('&', start);

                    fieldEnd = (ampersand == -1) ? end : ampersand;

                    equals = line.indexOf('=', start);

                    // Fields without '=' or with an empty name, such as "=x", are skipped; an '='
                    // found in a later field fails the fieldEnd test. Names and values are stored
                    // as written, with no percent-decoding.
                    if ((equals > start) && (equals < fieldEnd)) {
                        // We have a field name followed by a value.
                        String name = line.substring(start, equals);
                        String value = line.substring(equals + 1, fieldEnd);

                        request.putQueryField(name, value);
                    }

                    start = fieldEnd + 1;
                }
            }

            // The version is everything after the space that ends the path, such as "HTTP/1.1"; it
            // is empty if the line ends at that space.
            start = end + 1;

            // Next, collect HTTP protocol version for the client.
            String version = line.substring(start);

            // Process the remaining header lines.

            // There is one line in the input buffer per header.
            if (log.isDebug()) {
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < lines.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }

                    sb.append(lines.get(i));
                }

                log.debug(sb.toString());
            }

            // Each remaining line must be "name: value"; the first bad line rejects the whole
            // request with 400.
            for (int i = 0; i < lines.size(); i++) {
                // Look for header name and value.
                line = lines.get(i);
                colon = line.indexOf(':');

                if (colon == -1) {
                    // Every header must have a ':'.
                    sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "No colon in header");
                    return true;
                }

                // Splitting at the first colon keeps later colons in the value, so "Host: a:80"
                // gives the value "a:80".
                headerName = line.substring(0, colon).trim();

                if ("".equals(headerName)) {
                    sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Header name missing");
                    return true;
                }

                headerValue = line.substring(colon + 1).trim();

                request.putHeader(headerName, headerValue);
            }

            // Determine if the client wants a keep-alive connection.
            boolean keepAlive;

            // Headers are stored under lowercase keys, so lookups in this method use lowercase
            // names.
            String connection = request.getHeader("connection");

            // Only the exact string "HTTP/1.0" defaults to closing, unless it sends "keep-alive";
            // any other version keeps the connection open unless it sends "close".
            if ("HTTP/1.0".equals(version)) {
                if ("keep-alive".equalsIgnoreCase(connection)) {
                    keepAlive = true;
                } else {
                    keepAlive = false;
                }
            } else {
                if ("close".equalsIgnoreCase(connection)) {
                    keepAlive = false;
                } else {
                    keepAlive = true;
                }
            }

            request.setKeepAlive(keepAlive);

            // Get the content length if any.

            content = null;

            String contentLengthStr = request.getHeader("content-length");

            if (contentLengthStr != null) {
                try {
                    // Convert the content length header value to a number.
                    contentLength = new Integer(contentLengthStr);

                    if (contentLength < 0) {
                        sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect content length value");
                        return true;
                    }
                } catch (NumberFormatException e) {
                    sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "Incorrect content length format");
                    return true;
                }

                // The body must fit after the headers in this same buffer: if the headers end at
                // pos 300, at most 3700 content bytes are accepted.
                if (contentLength > buf.length - pos) {
                    // The content does not fit in the buffer.
                    sendErrorResponse(request, "HTTP/1.1 413 Request Entity Too Large\r\n", "Content too large");
                    return true;
                }

                if (contentLength > 0) {
                    // Read all the request content data.
                    while (len < (pos + contentLength)) {
                        try {
                            read = inStr.read(buf, len, buf.length - len);

                            if (read == -1) {
                                // Not all the data arrived before end of data.
                                sendErrorResponse(request, "HTTP/1.1 400 Bad Request\r\n", "End of data while reading content");
                                return true;
                            }

                            len += read;
                        } catch (IOException e) {
                            sendErrorResponse(request, "HTTP/1.1 500 Internal Server Error\r\n", "Error while reading content");
                            return true;
                        }
                    }

                    // Convert the request content bytes into a string for the request body.
                    content = new String(buf, pos, contentLength, HTTPService.UTF8_CHARSET);

                    if (log.isDebug()) {
                        log.debug("Request content: " + content);
                    }
                }
            }

            request.setContent(content);

            // A keep-alive client may send its next request in the same read; those bytes move to
            // the start of the buffer for the next call.
            kept = len - (pos + contentLength);
            // With len 500, pos 300 and contentLength 150, kept is 50 and bytes 450 to 499 move to
            // buf[0..49]. Without a Content-Length, contentLength stays 0 and everything after the
            // blank line is kept.
            System.arraycopy(buf, pos + contentLength, buf, 0, kept);

            addRequest(request);

            return true;
        }

        /**
         * Queues a request that carries a status line and message in place of a handler result,
         * and ends normal parsing for this connection.
         */
        private void sendErrorResponse(Request request, String status, String message) {
            log.debug("HTTPConnection: sending error response: " + message);

            request.setStatus(status);
            request.setMessage(message);

            // Both must be set before addRequest: the writer may take the request at once and
            // compare it with finalRequest.
            readError = true;

            finalRequest = request;

            addRequest(request);
        }
    }

    private class WriterThread extends Thread {
        @Override
        public void run() {
            try {
                runWriterThread();

                HTTPConnection.this.stop();
            } catch (Throwable e) {
                log.reportErrorEx("HTTPConnection: exception while processing HTTP request: " + e, e);
                HTTPConnection.this.stop();
            }
        }

        private void runWriterThread() {
            String path;
            int slash;
            String name;
            HTTPRequestHandler handler;
            boolean keepAlive = true;
            Request request;

            // keepAlive changes only after a handler call, so a 404 reply leaves the loop running
            // for the next request.
            while (keepAlive) {
                // Get the next request from the reader thread.
                request = getRequest();

                // Thread.interrupted clears the flag as it reads it; a null request also means
                // getRequest's wait was interrupted.
                if ((request == null) || Thread.interrupted()) {
                    // Writer thread has been interrupted.
                    log.debug("HTTPConnection: writer thread interrupted");
                    return;
                }

                log.debug("HTTPConnection: writer thread processing request");

                // A status from the reader means a parse error, and sendErrorResponse also made
                // that request finalRequest, so the connection stops once the reply is sent.
                if (request.getStatus() != null) {
                    writeErrorResponse(request);

                    if (finalRequest == request) {
                        // This request has to end processing on the connection.
                        log.debug("HTTPConnection: ending writer thread processing");
                        HTTPConnection.this.stop();
                        return;
                    }
                }

                // Pick off the context root name from the requested path if present.
                path = request.getPath();
                // The requested path looks like "/session/login.html"  or  "/Log"

                slash = path.indexOf('/', 1);

                // For "/session/login.html" the name is "session" and the path becomes
                // "login.html"; for "/Log" there is no second slash, so the name is "" and the
                // path becomes "Log".
                name = (slash == -1) ? "" : path.substring(1, slash);
                request.setPath((slash == -1) ? path.substring(1) : path.substring(slash + 1));

                // A name with no registered handler gets a 404 reply.
                handler = service.getHandler(name);

                if (handler == null) {
                    errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "Unknown resource " + path);
                    continue;
                }

                if (Thread.interrupted()) {
                    log.debug("HTTPConnection: writer thread interrupted");
                    return;
                }

                // Publishes the request so that a concurrent stop can ask this handler to close
                // its socket.
                setHandlerRequest(request, handler);

                try {
                    handler.processRequest(request);

                    // The handler can call setNoKeepAlive on the request; false ends the loop and
                    // run then stops the connection.
                    keepAlive = request.getKeepAlive();
                    log.debug("HTTPConnection: completed request; socket=" + socket + ", keepAlive=" + keepAlive);
                } catch (SocketException e) {
                    log.debug("HTTPConnection: SocketException writing HTTP response to " + socket);
                    keepAlive = false;
                } catch (IOException e) {
                    log.warning("HTTPConnection: error writing response: " + e.getMessage());
                    keepAlive = false;
                } finally {
                    setHandlerRequest(null, null);
                }

                if (Thread.interrupted()) {
                    log.debug("HTTPConnection: writer thread interrupted");
                    return;
                }
            }
        }

        /**
         * Writes a complete error reply on the request's output stream. Header lines are sent and
         * flushed first, then the body, if any.
         */
        private void writeErrorResponse(Request request) {
            byte[] bytes;

            // Status strings are full status lines ending in CRLF, such as "HTTP/1.1 400 Bad
            // Request\r\n"; the debug log below drops the last two characters.
            String status = request.getStatus();

            String message = request.getMessage();

            log.debug("HTTPConnection: unable to process request " + request.getRequest());

            // Respond with an error.
            log.debug("HTTPConnection: sending response " + status.substring(0, status.length() - 2) + ": " + message);

            StringBuilder response = new StringBuilder();

            response.append(status);

            response.append(HTTPContext.dateHeader());
            response.append("Connection: close\r\n");  // Close the connection after each response.

            byte[] error = null;

            // A body is sent only for a non-empty message, and its Content-Length counts the UTF-8
            // bytes, not the characters.
            if ((message != null) && ! "".equals(message)) {
                error = message.getBytes(HTTPService.UTF8_CHARSET);

                response.append("Content-Length: " + error.length + "\r\n");
                response.append("Content-Type: text/plain\r\n");
            }

            // Send a blank line to complete the headers.
            response.append("\r\n");

            if (log.isTrace()) {
                // Dropping the last four characters removes the final CRLF CRLF, so the trace
                // shows the header lines joined by commas.
                String headers = response.substring(0, response.length() - 4);
                log.trace(headers.replace("\r\n", ", "));
            }

            bytes = response.toString().getBytes(); // Using default encoding

            try {
                OutputStream outStr = request.getOutStr();

                // Write the response headers.
                outStr.write(bytes, 0, bytes.length);
                outStr.flush();

                // A HEAD request still gets the Content-Length header but no body.
                if ((error != null) && ! "HEAD".equals(request.getMethod())) {
                    // We have content to return.
                    outStr.write(error, 0, error.length);
                    outStr.flush();
                }
            } catch (SocketException e) {
                // This is normal.
            } catch (IOException e) {
                log.warning("HTTPConnection: error writing response: " + e.getMessage());
            }
        }

        /**
         * Used for errors found by the writer itself, such as 404; it does not set finalRequest,
         * so the writer goes on to the next request.
         */
        private void errorResponse(Request request, String status, String message) {
            request.setStatus(status);
            request.setMessage(message);

            writeErrorResponse(request);
        }
    }

    /**
     * A single parsed request plus its connection streams and socket; the reader fills it through
     * the private setters, and handlers read it and set response fields through HTTPRequest.
     */
    private static class Request implements HTTPRequest {
        private OutputStream outStr;
        private InputStream inStr;
        private Socket socket;
        private String method;
        private String contextRoot;
        private String path;
        private String query;
        /**
         * A repeated query field name keeps only its last value.
         */
        private Map<String, String> queryFields = new HashMap<String, String>();
        /**
         * Keyed by lowercase name, so a repeated header keeps its last value. headerNames keeps
         * every name as sent, repeats included, in arrival order.
         */
        private Map<String, String> headers = new LinkedHashMap<String, String>();
        private ArrayList<String> headerNames = new ArrayList<String>();
        private String content;
        private String request;
        private boolean keepAlive;
        private String status;
        private String message;
        private String responseHeaders;
        private HTTPResource resource;

        private Request(OutputStream outStr, InputStream inStr, Socket socket) {
            this.outStr = outStr;
            this.inStr = inStr;
            this.socket = socket;
        }

        @Override
        public OutputStream getOutStr() {
            return outStr;
        }

        @Override
        public InputStream getInStr() {
            return inStr;
        }

        @Override
        public Socket getSocket() {
            return socket;
        }

        @Override
        public void setNoSocket() {
            // After this, getSocket returns null for this request.
            socket = null;
        }

        @Override
        public String getMethod() {
            return method;
        }

        private void setMethod(String method) {
            this.method = method;
        }

        @Override
        public String getPath() {
            return path;
        }

        private void setPath(String path) {
            this.path = path;
        }

        @Override
        public String getQuery() {
            return query;
        }

        private void setQuery(String query) {
            this.query = query;
        }

        @Override
        public Map<String, String> getQueryFields() {
            return queryFields;
        }

        private void putQueryField(String key, String value) {
            queryFields.put(key, value);
        }

        @Override
        public String getHeader(String name) {
            // The lookup uses the name as given against lowercase keys, so
            // getHeader("Content-Type") returns null while getHeader("content-type") finds the
            // value.
            return headers.get(name);
        }

        private void putHeader(String name, String value) {
            headerNames.add(name);
            headers.put(name.toLowerCase(), value);
        }

        @Override
        public ArrayList<String> getHeaderNames() {
            return headerNames;
        }

        @Override
        public String getContent() {
            return content;
        }

        private void setContent(String content) {
            this.content = content;
        }

        @Override
        public String getRequest() {
            return request;
        }

        private void setRequest(String request) {
            this.request = request;
        }

        @Override
        public boolean getKeepAlive() {
            return keepAlive;
        }

        @Override
        public void setNoKeepAlive() {
            // The writer reads this flag after processRequest returns, so the connection ends
            // after the current response.
            keepAlive = false;
        }

        private void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public void setStatus(String status) {
            this.status = status;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String getResponseHeaders() {
            return responseHeaders;
        }

        @Override
        public void setResponseHeaders(String responseHeaders) {
            this.responseHeaders = responseHeaders;
        }

        @Override
        public HTTPResource getResource() {
            return resource;
        }

        @Override
        public void setResource(HTTPResource resource) {
            this.resource = resource;
        }
    }
}
