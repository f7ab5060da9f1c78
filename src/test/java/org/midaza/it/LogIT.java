/*
 * Runs the launcher with logging options and checks where the output ends up. A named log file is
 * used in place of midaza.log in the working directory, and a dash means no log file at all. The
 * Probe component's thread and heap dumps are written to the working directory.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The log file and prefix options, and the dumps that go to the working directory.
 */
class LogIT {

    @Test
    void logFileTakesPrefixedLinesAndDumpsGoToWorkingDirectory() throws Exception {
        Launch launch = new Launch();
        Path logs = Files.createDirectory(launch.dir.resolve("logs"));
        launch.run("", "--logFile", "logs/run.log", "--logPrefix", "thread", "--start", Launch.PROBE, "name=p",
                "dump=yes");
        assertFalse(Files.exists(launch.dir.resolve("midaza.log")));
        // With the thread prefix, each line starts with the name of the thread that logged it,
        // here main for the startup banner.
        assertTrue(Files.readString(logs.resolve("run.log")).contains("main: midaZa 1.0, Copyright"));
        // The probe logs the two dump names after the marker, separated by whitespace, so index 0
        // is the thread dump and index 1 is the heap dump.
        String[] dumps = launch.output.split("probe dumps ")[1].split("\\s+");
        assertTrue(Files.readString(launch.dir.resolve(dumps[0])).contains("midaZa thread dump"));
        assertTrue(Files.size(launch.dir.resolve(dumps[1])) > 0);
        Files.delete(launch.dir.resolve(dumps[1]));
    }

    @Test
    void dashMeansNoLogFile() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--logFile", "-", "--start", Launch.PROBE, "name=p");
        launch.shows("probe stopped p");
        assertFalse(Files.exists(launch.dir.resolve("midaza.log")));
    }
}
