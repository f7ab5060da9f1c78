/*
 * Compiles the sources in examples/ once against the runtime jar. Each test then starts the
 * runtime with the HelloHandler example and FailingHandler on a free port and talks to it over
 * HTTP. One test uses the JDK HttpClient, and another writes raw bytes on sockets to check
 * parsing, pipelining, keep-alive, 400 answers, HEAD and a throwing handler. A third checks how a
 * bad port property is reported. startExample must run before connect or get, since it sets the
 * port they use.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.midaza.lib.HTTPService;

/**
 * The HTTP service as its example user in examples/ drives it, in the packaged runtime.
 */
class HTTPServiceIT {

    private static Path classes;
    private int port;

    @BeforeAll
    static void compileExamples() throws Exception {
        classes = Files.createTempDirectory("examples");
        ArrayList<String> args = new ArrayList<>(List.of("-cp", Launch.JAR.toString(), "-d", classes.toString()));
        try (Stream<Path> files = Files.list(Paths.get("examples"))) {
            // Each entry of examples/ is passed to javac as a source file.
            files.forEach(file -> args.add(file.toString()));
        }
        // The compiler returns 0 on success; the null streams make it use the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    @Test
    void exampleAnswersOnItsRootAndUnknownRootsGet404() throws Exception {
        Launch launch = new Launch();
        Process process = startExample(launch);
        try {
            connect().close(); // waits until the example listens
            // The client is pinned to HTTP/1.1 so it does not try to upgrade the plain http
            // connection to HTTP/2.
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            HttpResponse<String> answer = get(client, "/hello/world?x=1");
            assertEquals(200, answer.statusCode());
            // The handler answers with the path after its root /hello/, query included, followed
            // by a newline.
            assertEquals("Hello world?x=1\n", answer.body());
            assertEquals(404, get(client, "/nope/x").statusCode());
        } finally {
            launch.end(process, "\n");
        }
        // This is checked after end, since the output is only read once the runtime has ended.
        launch.shows("HelloHandler: listening on port " + port + ", root /hello/");
    }

    @Test
    void badPortIsReportedAsError() throws Exception {
        Launch launch = new Launch();
        // The newline covers the runtime reaching its shutdown prompt. 0x is not a decimal number,
        // and 70000 is above 65535.
        launch.run("\n", "--start", "type=org.midaza.lib.HTTPService", "name=web", "port=0x");
        launch.shows("HTTPService: incorrect number format for property 'port'");
        launch.run("\n", "--start", "type=org.midaza.lib.HTTPService", "name=web", "port=70000");
        launch.shows("HTTPService: incorrect value for property 'port'");
        // a value set while running goes through checkProperty instead
        assertEquals("Must be between 1 and 65535", new HTTPService().checkProperty("port", "0x"));
        // An empty string means the value is accepted.
        assertEquals("", new HTTPService().checkProperty("port", "9792"));
    }

    @Test
    void connectionParsesRequestsKeepsAliveAndSendsNoBodyForHead() throws Exception {
        Launch launch = new Launch();
        Process process = startExample(launch);
        try (Socket http11 = connect(); Socket http10 = connect()) {
            // HTTP/1.1 keeps the connection until the client sends close; a bare LF also ends a line
            assertTrue(exchange(http11, "GET /hello/a/b?x=1&y=2 HTTP/1.1\r\nHost: x\r\n\r\n")
                    .endsWith("\r\n\r\nHello a/b?x=1&y=2\n"));
            // a request sent in the same write as the one before it is answered after it
            assertTrue(exchange(http11, "GET /hello/p HTTP/1.1\r\n\r\nGET /hello/q HTTP/1.1\r\n\r\n")
                    .endsWith("Hello p\n"));
            // Nothing is sent here; this reads the second response, already written for the
            // request that came in the same write.
            assertTrue(exchange(http11, "").endsWith("Hello q\n"));
            assertTrue(exchange(http11, "GET /hello/c HTTP/1.1\nConnection: close\n\n").endsWith("\r\n\r\nHello c\n"));
            // A read of -1 shows the server closed the connection after Connection: close.
            assertEquals(-1, http11.getInputStream().read());
            // HTTP/1.0 keeps it only when asked to
            assertTrue(exchange(http10, "GET /hello/d HTTP/1.0\r\nConnection: keep-alive\r\n\r\n")
                    .endsWith("Hello d\n"));
            assertTrue(exchange(http10, "GET /hello/e HTTP/1.0\r\n\r\n").endsWith("Hello e\n"));
            assertEquals(-1, http10.getInputStream().read());
            // a bad request gets 400 and ends the connection; a HEAD gets no message, only its length
            for (String bad : new String[]{"GARBAGE\r\n\r\n", "\r\nGET /hello/f HTTP/1.1\r\n\r\n",
                    "HEAD /hello/g HTTP/1.1\r\nNo colon\r\n\r\n"}) {
                try (Socket socket = connect()) {
                    String answer = exchange(socket, bad);
                    assertTrue(answer.startsWith("HTTP/1.1 400 Bad Request\r\n"), bad + answer);
                    assertEquals(-1, socket.getInputStream().read(), bad);
                    if (bad.startsWith("HEAD")) {
                        // Content-Length is 18 but no body follows, so readNBytes in exchange
                        // stops at the end of the stream and the answer ends with the headers.
                        assertTrue(answer.endsWith("Content-Length: 18\r\nContent-Type: text/plain\r\n\r\n"), answer);
                    }
                }
            }
            // a handler that throws ends its connection
            try (Socket socket = connect()) {
                // The stream ends before any byte arrives, so exchange finds neither headers nor a
                // Content-Length and returns an empty string.
                assertEquals("", exchange(socket, "GET /fail/x HTTP/1.1\r\n\r\n"));
            }
        } finally {
            launch.end(process, "\n");
        }
    }

    /** Starts the runtime with the example on a free port. */
    private Process startExample(Launch launch) throws Exception {
        // The port is only known to be free when it is picked; the runtime binds it later, after
        // the probe socket has been closed.
        port = Launch.freePort();
        return launch.start("--path", classes.toString(), "--set", "http.port=" + port,
                "--start", "type=org.midaza.examples.HelloHandler", "name=hello",
                "--start", "type=" + FailingHandler.class.getName(), "name=fail");
    }

    private HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Connects to the example's port, waiting until it listens. */
    private Socket connect() throws Exception {
        // Tries up to 101 times, 100 ms apart, for about 10 seconds in all, then rethrows the last
        // ConnectException.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // A 10 second read timeout makes a missing response fail the test instead of
                // hanging it.
                socket.setSoTimeout(10000);
                return socket;
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends a request and reads one response: headers, then as much body as Content-Length gives. */
    private static String exchange(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        StringBuilder response = new StringBuilder();
        // Reads one byte at a time, cast straight to char, until the blank line that ends the
        // headers, so no body byte is consumed here.
        for (int c; response.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1; ) {
            response.append((char) c);
        }
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(response);
        if (length.find()) {
            // readNBytes returns fewer bytes if the stream ends first, as it does after a HEAD.
            response.append(new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8));
        }
        return response.toString();
    }
}
