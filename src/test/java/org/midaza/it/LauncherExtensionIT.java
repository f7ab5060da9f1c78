package org.midaza.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A launcher extension found through a launcherext.config on a --path location.
 */
class LauncherExtensionIT {

    @Test
    void extensionAddsHelpAndTakesItsOption() throws Exception {
        Launch launch = new Launch();
        Path config = Files.createDirectory(launch.dir.resolve("extconfig"));
        Files.writeString(config.resolve("launcherext.config"), ".launcherExt=" + TestExtension.class.getName() + "\n");
        launch.run("", "--path", config.toString(), "--help");
        launch.shows(" --testExt <text>              log the text", "--start <key>=<value>...");
        launch.run("", "--path", config.toString(), "--testExt", "hello", "--start", Launch.PROBE, "name=p");
        launch.shows("test extension took hello", "probe stopped p");
        assertEquals(0, launch.exitCode);
    }
}
