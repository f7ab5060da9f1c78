package org.midaza.it;

import java.util.ArrayList;

import org.midaza.LauncherExtension;
import org.midaza.Log;

/**
 * A launcher extension, named by the launcherext.config that LauncherExtensionIT puts on the path.
 */
public class TestExtension implements LauncherExtension {

    private Log log;

    public void init(Log log) {
        this.log = log;
    }

    public String[] getHelpText() {
        return new String[]{" --testExt <text>              log the text"};
    }

    public int processOption(ArrayList<String> argv, int start) {
        if (!"--testExt".equals(argv.get(start))) {
            return -1;
        }
        log.info("test extension took " + argv.get(start + 1));
        return start + 2;
    }
}
