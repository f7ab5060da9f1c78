/*
 * Installs a debug console when started. It looks up the observer and console services, hands a
 * DebugConsole to the current console through setConsole, and only then starts the observer. stop
 * stops the observer and disposes the debug console, and it is synchronized.
 */
package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;

public class Debug implements Component {

    private Log log;
    private Context context;
    private Observer observer;
    private Console debugConsole;

    public void init(Log l, Context c) {
	log = l;
	context = c;
    }

    public void start() {
        log.debug("starting debug console");
        // Fetched before the console check, so the observer is obtained even when no console is
        // available, but it is never started in that case.
        observer = context.getService("org.midaza.lib.ObserverService", Observer.class);

        Console cons = context.getService("org.midaza.lib.ConsoleService", Console.class);
        // The console service yields null when the log has no console reader.
        if (cons != null) {
            debugConsole = new DebugConsole("local", observer, log, context);
            // This takes effect only if the current console's prompt thread has not started yet.
            // Otherwise the request is just logged and the old console stays.
            cons.setConsole(debugConsole);
            observer.start();
        }
        else {
            log.error("Debug: console not available");
        }
    }

    /**
     * Stop the observer and dispose the debug console.
     */
    public synchronized void stop() {
        // Both fields may still be null if start found no console or never ran.
        if (observer != null) {
            observer.stop();
            observer = null;
        }
        if (debugConsole != null) {
            debugConsole.dispose();
            debugConsole = null;
        }
    }
}
