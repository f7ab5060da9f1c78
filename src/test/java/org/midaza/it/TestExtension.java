/*
 * Acts as both a launcher extension and a launcher event handler, logging through the Log passed
 * to init. As an extension it adds one help line and consumes --testExt with its argument. As a
 * handler it drops help lines that mention --nohup, removes --hidden options, and logs the end of
 * options. It also returns a dynamic-proxy RuntimeEvents listener that logs startupComplete.
 */
package org.midaza.it;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.Log;
import org.midaza.RuntimeEvents;

/**
 * A launcher extension, named by the launcherext.config that LauncherExtensionIT puts on the path,
 * and a launcher event handler, named by the runtime module's properties in that test.
 */
public class TestExtension implements LauncherExtension, LauncherEventHandler {

    private Log log;

    public void init(Log log) {
        this.log = log;
    }

    public String[] getHelpText() {
        return new String[]{" --testExt <text>              log the text"};
    }

    public int processOption(ArrayList<String> argv, int start) {
        if (!"--testExt".equals(argv.get(start))) {
            // -1 tells the caller that the option at start is not this extension's.
            return -1;
        }
        log.info("test extension took " + argv.get(start + 1));
        // The returned index is past both the option and its value. If --testExt is the last
        // argument, argv.get(start + 1) throws IndexOutOfBoundsException.
        return start + 2;
    }

    public String[] filterHelpText(String[] info) {
        return Arrays.stream(info).filter(line -> !line.contains("--nohup")).toArray(String[]::new);
    }

    public void filterOption(ArrayList<String> argv, int index) {
        if ("--hidden".equals(argv.get(index))) {
            // Removing the option shifts the later arguments down, so the next one now sits at
            // index.
            argv.remove(index);
        }
    }

    public void endOptions(ArrayList<String> argv) {
        log.info("handler end of options");
    }

    public RuntimeEvents getRuntimeEventListener() {
        return (RuntimeEvents) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{RuntimeEvents.class},
                (proxy, method, args) -> {
                    if ("startupComplete".equals(method.getName())) {
                        log.info("handler event startupComplete");
                    }
                    // equals is answered by identity, and every other method returns null.
                    return "equals".equals(method.getName()) ? proxy == args[0] : null;
                });
    }
}
