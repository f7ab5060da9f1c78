/*
 * A test component that subscribes itself to the Observer service. For each runtime reported to
 * monitorAdded, it drives the RuntimeProxy through a task submitted with the runtime service's
 * runAsync. It calls setProperty for w and checked with bad and then good, and its own
 * checkProperty refuses bad. It then logs the log start and data, tries to stop a context named
 * nosuch, and stops the runtime.
 */
package org.midaza.it;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Observer;
import org.midaza.lib.ObserverCallback;

/**
 * A test component that observes runtimes: on the runtime it finds (its own, through the Monitor
 * service) it sets its own property, reads the log, stops an unknown context and closes it.
 */
public class Watcher implements Component, PropertyCallback, ObserverCallback {

    private Log log;
    private Context context;

    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
    }

    public void start() {
        Observer observer = context.getService("org.midaza.lib.ObserverService", Observer.class);
        observer.subscribe(this);
        observer.start();
    }

    public void stop() {
    }

    public void monitorAdded(RuntimeProxy proxy) {
        // The proxy calls run in a separate task submitted through runAsync, not inside
        // monitorAdded itself.
        context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class).runAsync(() -> {
            try {
                for (String value : new String[]{"bad", "good"}) {
                    log.info("watcher set " + value + " -> '" + proxy.setProperty("w", "checked", value) + "'");
                }
                log.info("watcher log start=" + proxy.getLogStart() + " data=" + proxy.getLogData(0, 200));
                try {
                    // No context of this name is expected, so the failure is logged by class name
                    // and code, and the run goes on to stopRuntime.
                    proxy.stopContext("nosuch");
                } catch (RuntimeErrorException e) {
                    log.info("watcher " + e.getClass().getSimpleName() + " " + e.getCode());
                }
                proxy.stopRuntime();
            } catch (RuntimeErrorException e) {
                log.errorEx("watcher", e);
            }
        });
    }

    public void monitorRemoved(RuntimeProxy proxy) {
    }

    public String refreshProperty(String name) {
        return null;
    }

    public String checkProperty(String name, String value) {
        return "bad".equals(value) ? "watcher refuses bad" : "";
    }

    public void updateProperty(String name, String value) {
        log.info("watcher updated " + name + "=" + value);
    }
}
