/*
 * Runs the launcher with TestExtension hooked in two ways. First, a launcherext.config file on a
 * --path directory names it as a launcher extension. Second, a line appended to module.properties
 * inside the copied jar names it as the launcher event handler.
 */
package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

/**
 * A launcher extension found through a launcherext.config on a --path location, and a launcher
 * event handler named by the runtime module.
 */
class LauncherExtensionIT {

    @Test
    void extensionAddsHelpAndTakesItsOption() throws Exception {
        Launch launch = new Launch();
        Path config = Files.createDirectory(launch.dir.resolve("extconfig"));
        Files.writeString(config.resolve("launcherext.config"), ".launcherExt=" + TestExtension.class.getName() + "\n");
        launch.run("", "--path", config.toString(), "--help");
        // The extension's option appears in the help beside the built-in ones.
        launch.shows(" --testExt <text>              log the text", "--start <key>=<value>...");
        launch.run("", "--path", config.toString(), "--testExt", "hello", "--start", Launch.PROBE, "name=p");
        launch.shows("test extension took hello", "probe stopped p");
        assertEquals(0, launch.exitCode);
    }

    @Test
    void eventHandlerFiltersAndListens() throws Exception {
        Launch launch = new Launch();
        try (FileSystem jar = FileSystems.newFileSystem(launch.dir.resolve(Launch.JAR.getFileName()))) {
            // The leading newline keeps the appended key off the last line of the existing file.
            Files.writeString(jar.getPath("module.properties"), "\n.launcherEventHandler="
                    + TestExtension.class.getName() + "\n", StandardOpenOption.APPEND);
        }
        launch.run("", "--help");
        launch.shows("--logLevel <level>");
        // --nohup is absent from the help while --logLevel is still there, which shows that the
        // handler filters options out.
        assertFalse(launch.output.contains("--nohup"));
        launch.run("", "--hidden", "--start", Launch.PROBE, "name=p");
        launch.shows("handler end of options", "handler event startupComplete", "probe stopped p");
        assertEquals(0, launch.exitCode);
    }
}
