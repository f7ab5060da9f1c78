package org.midaza.it;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;

/**
 * A test component that drives package management: at its start it runs the steps of its
 * property "first" (or "then" after a relaunch), printing the package and module status or
 * the error code of each, then relaunches (or stops) the runtime.
 */
public class Packager implements Component {

    private Log log;
    private Context context;

    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
    }

    public void start() {
        RuntimeActions runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        // A non-null .relaunch marks the relaunched run, which takes the steps of "then" instead
        // of "first".
        boolean relaunched = context.getSystemProperty(".relaunch") != null;
        String url = context.getProperty("url", this);
        for (String step : context.getProperty(relaunched ? "then" : "first", this).split(",")) {
            // The text after the first colon is the package name. A step without a colon uses the
            // whole step.
            String name = step.substring(step.indexOf(':') + 1);
            try {
                if (step.startsWith("install:")) {
                    runtime.installPackage(name, url, url);
                } else if (step.startsWith("remove:")) {
                    runtime.removePackage(name);
                } else if (step.startsWith("undo:")) {
                    runtime.undoPackage(name);
                }
                log.info("packager " + step + " packages=" + runtime.getAllPackageStatus()
                        + " modules=" + runtime.getAllModuleStatus()
                        + " disabled=" + runtime.isUpdateDisabled(name));
            } catch (RuntimeActionException e) {
                log.info("packager " + step + " code=" + e.getCode());
            }
        }
        // The first run always relaunches, so installed packages become active. The second run
        // stops the runtime.
        if (relaunched) {
            runtime.stopRuntime();
        } else {
            runtime.relaunchRuntime();
        }
    }

    public void stop() {
    }
}
