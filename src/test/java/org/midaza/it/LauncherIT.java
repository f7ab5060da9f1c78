/*
 * Each test copies the packaged jar into a fresh directory through Launch and runs it with options
 * and a standard input. It then checks the combined output, the exit code and the files the
 * runtime writes in that directory. Many tests start the Probe test component, whose start
 * properties such as fail, stop, set, save and relaunch select what it does, and match its output
 * lines as text.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * The launcher, its options and the contexts it starts, run from the packaged jar.
 */
class LauncherIT {

    @Test
    void helpPrintsOptionsAndEnds() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--help");
        launch.shows("midaZa 1.0", "--start <key>=<value>...", "--path <location>...");
        assertEquals(0, launch.exitCode);
    }

    @Test
    void startsAndShutsDownOnEnter() throws Exception {
        int port = Launch.freePort();
        Launch launch = new Launch();
        // The newline presses enter at the shutdown prompt.
        launch.run("\n", "--start", "type=org.midaza.lib.HTTPService", "name=web", "port=" + port);
        launch.shows("midaZa 1.0, Copyright", "Startup complete - press enter to shutdown:");
        assertEquals(0, launch.exitCode);
        // The working directory is launch.dir, so the config and log files are written there.
        assertTrue(Files.isRegularFile(launch.dir.resolve("midaza.config")));
        assertTrue(Files.readString(launch.dir.resolve("midaza.log")).contains("Startup complete"));
        // The same port is free again because the first run has ended; --noprompt drops the prompt
        // text.
        launch.run("\n", "--noprompt", "--start", "type=org.midaza.lib.HTTPService", "name=web", "port=" + port);
        launch.shows("Startup complete");
        assertFalse(launch.output.contains("press enter"));
    }

    @Test
    void badOptionsAreReported() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--bogus");
        launch.shows("Unknown option: --bogus");
        // An unknown option ends the runtime with exit code 101.
        assertEquals(101, launch.exitCode);
        // The first --start is followed directly by another option, so it has no properties.
        launch.run("", "--start", "--start", Launch.PROBE);
        launch.shows("No properties specified for --start");
        // A bad log level is only a warning: startup still completes, and the newline then shuts
        // the runtime down.
        launch.run("\n", "--logLevel", "loud", "--start", Launch.PROBE);
        launch.shows("Warning: Incorrect log level: loud", "Startup complete");
    }

    @Test
    void setPropsAndDefaultsReachComponent() throws Exception {
        Launch launch = new Launch();
        Files.createDirectory(launch.dir.resolve("conf"));
        Files.writeString(launch.dir.resolve("conf/test.properties"), "p.fromProps=2\n");
        Files.writeString(launch.dir.resolve("defaults.properties"), "p.fromDefaults=3\n");
        // --props test finds conf/test.properties through the --path directory, and every key
        // carries the prefix p., the name given to the probe.
        launch.run("", "--path", launch.dir.resolve("conf").toString(), "--props", "test",
                "--defaults", launch.dir.resolve("defaults.properties").toString(),
                "--set", "p.fromSet=1", "--start", Launch.PROBE, "name=p");
        launch.shows("probe fromSet=1", "probe fromProps=2", "probe fromDefaults=3");
    }

    @Test
    void componentCopyOfARuntimeClassIsLoadedFromItsPath() throws Exception {
        // with --nohup the runtime's own loader has loaded org.midaza.signal.Signals
        Launch launch = new Launch();
        Path shadow = launch.dir.resolve("shadow");
        Path source = shadow.resolve("org/midaza/signal/Signals.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package org.midaza.signal;\n"
                + "public class Signals implements org.midaza.Component {\n"
                + "  public void init(org.midaza.Log log, org.midaza.Context c) { log.info(\"copy started\"); }\n"
                + "  public void start() {}\n  public void stop() {}\n}\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", Launch.JAR.toString(), source.toString()));
        // Only the compiled copy logs copy started, so the text shows that the component came from
        // the shadow path.
        launch.run("\n", "--nohup", "--path", shadow.toString(), "--start", "type=org.midaza.signal.Signals");
        launch.shows("copy started");
    }

    @Test
    void contextsReportStatusAndAStartErrorStopsOnlyItsContext() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--context", "name=one", "--start", Launch.PROBE, "name=p1",
                "--context", "name=two", "--start", Launch.PROBE, "name=p2", "fail=yes",
                "--context", "name=three", "--start", Launch.PROBE, "name=p3", "stop=reason");
        // Context one keeps running. Context two stops because p2 failed to start and is in Error.
        // Context three stops with the reason its probe gave.
        launch.shows("one,Running,two,Stopped,three,Stopped",
                "p1,org.midaza.it.Probe,one,Running", "p2,org.midaza.it.Probe,two,Error",
                "probe stopped p1");
        assertEquals(0, launch.exitCode);
        assertTrue(Files.readString(launch.dir.resolve("midaza.log")).contains("Context: stopping three: reason"));
    }

    @Test
    void propertyCallbackRefusesAndTakes() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--start", Launch.PROBE, "name=p", "set=bad,good");
        launch.shows("probe set bad -> 'probe refuses bad'", "probe updated checked=good",
                "probe set good -> ''", "probe checked=good");
        // The refused value is never applied.
        assertFalse(launch.output.contains("probe updated checked=bad"));
    }

    @Test
    void savedPropertyIsReadAtNextLaunch() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--start", Launch.PROBE, "name=p", "save=kept");
        // saved=null on the first launch and kept on the second, run from the same directory,
        // shows that the value was stored between runs.
        launch.shows("probe saved=null");
        launch.run("", "--start", Launch.PROBE, "name=p");
        launch.shows("probe saved=kept");
    }

    @Test
    void serviceIsCreatedOnceAndRestarted() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--start", Launch.PROBE, "name=p", "service=org.midaza.lib.ConsoleService");
        launch.shows("probe same service=true", "probe contexts after restart=");
        String after = launch.output.substring(launch.output.indexOf("probe contexts after restart="));
        // The first consoleContext after the marker is also the last, so after the restart there
        // is exactly one, and it is Running.
        assertEquals(after.indexOf("consoleContext,Running"), after.lastIndexOf("consoleContext"));
    }

    @Test
    void relaunchAppliesExtensionDirectory() throws Exception {
        Launch launch = new Launch();
        launch.run("", "--start", Launch.PROBE, "name=p", "relaunch=yes");
        launch.shows("probe relaunch=true note=true");
        assertEquals(0, launch.exitCode);
    }
}
