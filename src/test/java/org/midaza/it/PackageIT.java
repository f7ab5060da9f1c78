/*
 * Drives the Packager component against packages served from an in-process HTTP or HTTPS server on
 * a loopback port that the system picks, then checks the status lines it logs. On the first launch
 * Packager runs the first steps and relaunches, and on the relaunch it runs the then steps and
 * stops. serve maps request paths to fixed byte arrays and answers any other path with 404.
 * moduleJar compiles a one-class component against the runtime jar, so the served module holds
 * real code that a later launch can load.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Package management from a component's side: packages served by a local HTTP server are
 * installed, activated by a relaunch, removed and restored.
 */
class PackageIT {

    @Test
    void installRelaunchRemoveAndUndo() throws Exception {
        Launch launch = new Launch();
        Map<String, byte[]> files = new HashMap<>();
        // A package descriptor is a set of dot-prefixed properties, and .modules names the jar
        // that is fetched from the same base URL.
        files.put("/hello-1.0.jmpkg", ".name=hello\n.version=1.0\n.copyright=test\n.modules=hello-1.0.jar\n".getBytes());
        // This package requires absent-1.0, which no path serves, so its install step is expected
        // to end in an error code and not a status line.
        files.put("/needs-1.0.jmpkg", ".name=needs\n.version=1.0\n.copyright=test\n.modules=needs-1.0.jar\n.requires=absent-1.0\n".getBytes());
        files.put("/hello-1.0.jar", moduleJar(launch.dir));
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() to build the url property.
        HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), files);
        try {
            // The same package is installed twice and missing-1.0 has no served descriptor, so
            // three of the four first steps are expected to fail, each logging only its code.
            launch.run("", "--start", "type=" + Packager.class.getName(), "name=pk",
                    "url=http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    "first=install:hello-1.0,install:hello-1.0,install:missing-1.0,install:needs-1.0",
                    "then=list:hello-1.0,remove:hello-1.0,undo:hello-1.0");
        } finally {
            // stop(0) is in finally, so the server shuts down without waiting even if the launch
            // throws.
            server.stop(0);
        }
        // The expected lines trace hello through the relaunch. It is Installed after the first
        // install and Active after the relaunch. After remove it is Removed+Active with updates
        // disabled, and after undo it is Active again. The runtime's own midaza package is listed
        // beside it throughout.
        launch.shows("packager install:hello-1.0 packages=hello-1.0,hello,Installed,midaza-1.0,midaZa,Active+Original",
                "packager install:hello-1.0 code=835", "packager install:missing-1.0 code=823",
                "packager install:needs-1.0 code=845",
                "packager list:hello-1.0 packages=hello-1.0,hello,Active,midaza-1.0,midaZa,Active+Original modules=hello-1.0.jar,Active,",
                "packager remove:hello-1.0 packages=hello-1.0,hello,Removed+Active,", "disabled=true",
                "packager undo:hello-1.0 packages=hello-1.0,hello,Active,");
        // The disabled flag is written to midaza.config, so it lasts beyond the run.
        assertTrue(Files.readString(launch.dir.resolve("midaza.config")).contains(".updateDisabled=hello-1.0"));

        // the package's component class is found in its module
        launch.run("\n", "--start", "type=hello.Hello");
        // hello.Hello exists only in the served module jar, so this line shows that the undone
        // package's module is still loaded on a fresh launch.
        launch.shows("hello started");
        assertEquals(0, launch.exitCode);
    }

    @Test
    void installsOverHttps() throws Exception {
        Launch launch = new Launch();
        Path keys = launch.dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keys.toString(), "-storepass", "password").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store and the key share the password that keytool was given.
        keyManagers.init(KeyStore.getInstance(keys.toFile(), "password".toCharArray()), "password".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes the context use the defaults,
        // and only the key side matters for a server.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(server, Map.of("/hello-1.0.jmpkg", ".name=hello\n.version=1.0\n.modules=hello-1.0.jar\n".getBytes(),
                "/hello-1.0.jar", moduleJar(launch.dir)));
        // the runtime trusts the server's certificate
        launch.javaOptions = new String[]{"-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=password"};
        try {
            launch.run("", "--start", "type=" + Packager.class.getName(), "name=pk",
                    "url=https://127.0.0.1:" + server.getAddress().getPort() + "/",
                    "first=install:hello-1.0", "then=list:hello-1.0");
        } finally {
            server.stop(0);
        }
        // Reaching the list step with hello Active shows that the install over TLS succeeded and
        // the relaunch activated it.
        launch.shows("packager list:hello-1.0 packages=hello-1.0,hello,Active,");
    }

    /** Serves the files on the server and starts it. */
    private static <T extends HttpServer> T serve(T server, Map<String, byte[]> files) {
        // A single context on / receives every request path, and the path is used as the map key.
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body. A 200 declares the exact byte count before
            // the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange completes the response.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A module jar with one component class, compiled against the runtime jar. */
    private static byte[] moduleJar(Path dir) throws Exception {
        // The source sits under dir/src/hello, and javac without -d writes Hello.class beside it,
        // which is where the jar step reads it.
        Path source = dir.resolve("src/hello/Hello.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package hello;\n"
                + "public class Hello implements org.midaza.Component {\n"
                + "  public void init(org.midaza.Log log, org.midaza.Context c) { log.info(\"hello started\"); }\n"
                + "  public void start() {}\n  public void stop() {}\n}\n");
        // The null streams make the compiler use the standard input, output and error streams. A
        // return value of 0 means compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", Launch.JAR.toString(), source.toString()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            // The entry name follows the package path, so the class loads as hello.Hello.
            jar.putNextEntry(new JarEntry("hello/Hello.class"));
            jar.write(Files.readAllBytes(dir.resolve("src/hello/Hello.class")));
        }
        return bytes.toByteArray();
    }
}
