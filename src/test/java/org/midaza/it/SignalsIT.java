package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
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
        awaitText(log, "Startup complete");
        new ProcessBuilder("kill", "-HUP", String.valueOf(process.pid())).start().waitFor();
        awaitText(log, "received signal SIGHUP");
        launch.end(process, "\n");
        assertEquals(0, launch.exitCode);
    }

    private static void awaitText(Path file, String text) throws Exception {
        for (int i = 0; i < 600 && !(Files.exists(file) && Files.readString(file).contains(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(file).contains(text), "missing '" + text + "' in " + file);
    }
}
