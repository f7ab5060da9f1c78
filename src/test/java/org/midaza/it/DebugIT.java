/*
 * Drives the Debug component's console by typing commands into the runtime's standard input and
 * waiting for their answers in the redirected output file. startDebug must run first, because it
 * fills the launch and process fields that command uses. It also waits until remote device remote0
 * is discovered, so the device commands can reach it. Each command reads only output written after
 * it was typed, so an earlier answer cannot satisfy a later wait.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The debug console on the local runtime and on the runtime the Observer finds through the
 * Monitor service, and the Observer's runtime proxy used by a component.
 */
class DebugIT {

    private Launch launch;
    private Process process;

    private void startDebug() throws Exception {
        int port = Launch.freePort();
        launch = new Launch();
        // Debug runs in the first context, and the context named extra holds the HTTPService named
        // web; the status, stop and start commands below refer to these names.
        process = launch.start("--start", "type=org.midaza.lib.Debug", "name=debug",
                "--context", "name=extra", "--start", "type=org.midaza.lib.HTTPService", "name=web", "port=" + port);
        Launch.await(launch.out, 0, "Discovered remote device remote0");
    }

    /** Types a command and returns what follows it once the answer is there. */
    private String command(String line, String answer) throws Exception {
        // This is the length of the output so far, and await searches only after it, so text from
        // an earlier answer is not taken for this one.
        int from = Files.readString(launch.out).length();
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        return Launch.await(launch.out, from, answer);
    }

    /** The answer that starts with the text, up to the next prompt. */
    private static String answer(String output, String start) {
        // If start is absent, indexOf gives -1 and substring throws, which fails the test.
        String answer = output.substring(output.indexOf(start));
        return answer.substring(0, answer.indexOf('>'));
    }

    @Test
    void localCommands() throws Exception {
        startDebug();
        command("help", "refreshes the status of all remote devices");
        command("status", "Context extra: Running\n  Component web=org.midaza.lib.HTTPService: Running");
        command("about", "midaZa 1.0, Copyright");
        command("devices", "Device: local");
        String stop = command("stop extra", "Context extra stopped");
        assertTrue(stop.contains("Component web stopped"), stop);
        command("start extra", "Component web running\nContext extra running");
        command("status nosuch", "Unknown context or component nosuch");
        command("device nosuch", "Unknown device nosuch");
        // An empty answer is found at once, because indexOf of an empty string at from is from
        // itself; the exit is checked through the process instead.
        command("exit", "");
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void remoteCommandsAnswerAsLocalOnes() throws Exception {
        startDebug();
        String local = command("status", "Component web=org.midaza.lib.HTTPService: Running");
        String localAbout = command("about", "Running on");
        command("device remote0", "Device remote0 selected");
        String remote = command("status", "Component web=org.midaza.lib.HTTPService: Running");
        assertEquals(answer(local, "Context "), answer(remote, "Context "));
        String about = command("about", "Running on host and port");
        // Only the first line of each about answer is compared; the lines after it, which hold the
        // Running on text, are not.
        assertEquals(answer(localAbout, "midaZa").split("\n")[0], answer(about, "midaZa").split("\n")[0]);
        command("stop extra", "Context extra stopped");
        command("start extra", "Context extra running");
        command("close", "");
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void observerProxyReachesComponentLogAndErrors() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--start", "type=" + Watcher.class.getName(), "name=w");
        launch.shows("watcher set bad -> 'watcher refuses bad'", "watcher updated checked=good",
                "watcher set good -> ''", "watcher log start=0 data=midaZa 1.0, Copyright",
                "watcher RuntimeActionException 848");
        assertEquals(0, launch.exitCode);
    }
}
