package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged runtime jar as a user does, from a launcher directory of its own that is
 * also the working directory (config file, log file).
 */
class Launch {

    /**
     * Class initialisation fails unless the build sets the runtimeJar system property.
     */
    static final Path JAR = Paths.get(System.getProperty("runtimeJar"));
    static final String PROBE = "type=" + Probe.class.getName();

    final Path dir;
    String output;
    int exitCode;
    Path out;
    /** Options of the runtime's Java VM. */
    String[] javaOptions = {};

    Launch() throws IOException {
        dir = Files.createTempDirectory("midaza");
        Files.copy(JAR, dir.resolve(JAR.getFileName()));
        // The package file beside the jar is copied too, for example x.jar goes with x.jmpkg.
        String pkg = JAR.getFileName().toString().replace(".jar", ".jmpkg");
        Files.copy(JAR.resolveSibling(pkg), dir.resolve(pkg));
    }

    /** A port that is free on this machine. */
    static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket is closed on return, so the port is only
        // probably still free when it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs with the test components on the path, writes input to standard input. */
    String run(String input, String... args) throws Exception {
        return end(start(args), input);
    }

    /** Starts the runtime as run does and returns it; end then writes input and waits for it. */
    Process start(String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>(Arrays.asList("java", "-jar",
                dir.resolve(JAR.getFileName()).toString(), "--path",
                Paths.get(Probe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        // Inserted at index 1, so VM options come after "java" and before "-jar".
        command.addAll(1, Arrays.asList(javaOptions));
        command.addAll(Arrays.asList(args));
        // Each start writes to a new file, so await and end see this process only.
        out = Files.createTempFile("midaza", ".out");
        // Standard error goes into the same file, so error messages are found by shows and await
        // too.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
    }

    String end(Process process, String input) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write(input.getBytes(StandardCharsets.UTF_8));
        in.flush();
        // After up to 60 s the process is killed in any case, so a hung runtime never outlives the
        // test; the assertion comes after reading the output so that its message can include it.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly().waitFor();
        output = Files.readString(out);
        assertTrue(ended, "runtime did not end:\n" + output);
        exitCode = process.exitValue();
        return output;
    }

    /** Waits until the file holds the text after its first from characters; returns that part. */
    static String await(Path file, int from, String text) throws Exception {
        // Up to 600 polls 100 ms apart, about 60 s; from counts characters, not bytes.
        for (int i = 0; i < 600 && !(Files.exists(file) && Files.readString(file).indexOf(text, from) >= 0); i++) {
            Thread.sleep(100);
        }
        String part = Files.readString(file).substring(from);
        assertTrue(part.contains(text), "missing '" + text + "' in " + file + ":\n" + part);
        return part;
    }

    /** Asserts that the output holds each text. */
    void shows(String... texts) {
        for (String text : texts) {
            assertTrue(output.contains(text), "missing '" + text + "' in:\n" + output);
        }
    }
}
