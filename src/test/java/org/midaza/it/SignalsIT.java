/*
 * Starts the runtime with --nohup, waits for Startup complete in midaza.log, and sends SIGHUP
 * through the kill command. It then waits for the log to record the signal, ends the process with
 * a newline on its input, and expects exit code 0.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * --nohup: a hangup signal is logged and the runtime keeps running until Enter.
 */
class SignalsIT {

    @Test
    void nohupRuntimeSurvivesHangup() throws Exception {
        Launch launch = new Launch();
        Process process = launch.start("--nohup", "--context", "name=one");
        Path log = launch.dir.resolve("midaza.log");
        Launch.await(log, 0, "Startup complete");
        new ProcessBuilder("kill", "-HUP", String.valueOf(process.pid())).start().waitFor();
        Launch.await(log, 0, "received signal SIGHUP");
        launch.end(process, "\n");
        assertEquals(0, launch.exitCode);
    }
}
