/*
 * Provides the "console" service. It lazily builds one DefaultConsole when the log has a console
 * reader and publishes that console's interactivity as the "interactive" property. The
 * DefaultConsole fetches the runtime service and listens for its events. On startupComplete it
 * starts a thread that waits for one input line and then stops the runtime. localConsole,
 * localRuntime and consoleThread belong to the outer instance and are changed under its monitor. A
 * console can be swapped through replace only before that thread has been started.
 */
package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;

public class ConsoleService implements Component, Service {

    private Log log;
    private Context context;
    /**
     * The single console handed out by getService. It is null until the first call that finds a
     * console reader.
     */
    private Console localConsole;
    private RuntimeActions localRuntime;
    /**
     * Set by startupComplete and cleared by dispose. While it is non-null, setConsole refuses a
     * replacement.
     */
    private Thread consoleThread;

    /**
     * Sets "interactive" to "false" up front, so the property exists even if no console is ever
     * created.
     */
    public void init(Log l, Context c) {
	log = l;
	context = c;
        // arrange for interactive property
        context.setProperty("interactive", "false", this);
    }
    public void start() {
    }

    /**
     * Disposing removes the runtime listener and interrupts any prompt thread. localConsole itself
     * stays referenced.
     */
    public synchronized void stop() {
        log.debug("stopping ConsoleService");
        if (localConsole != null) {
           localConsole.dispose();
        }
    }
    
    /**
     * Returns null when the log has no console reader, so callers must check for null. Otherwise
     * the same instance is returned on every call, and the property is republished from it once it
     * is created.
     */
    public synchronized Object getService() {
        // return local console (if available)
        if (log.getConsoleReader() == null) {
            return null;
        }
        if (localConsole == null) {
            localConsole = this.new DefaultConsole("local");
            localConsole.init(this);
            context.setProperty("interactive", localConsole.isInteractive()? "true" : "false", this);
        }        
	return localConsole;
    }

    public String getComponentName() {
        return "console";
    }
    public String getContextName() {
        return "consoleContext";
    }

    /**
     * Only the console currently installed can be replaced. The old one is disposed before the new
     * one's init receives this service, and then "interactive" is republished. On a mismatch,
     * nothing changes except the error log.
     */
    public synchronized void replace(Console oldone, Console newone) {
        if (oldone == localConsole) {
            localConsole.dispose();
            localConsole = newone;
            localConsole.init(this);
            context.setProperty("interactive", localConsole.isInteractive()? "true" : "false", this);
        }
        else {
            log.error("ConsoleService: replaced console isn't the current console");
        }
    }

    /**
     * Prompt thread that ends the runtime on the first line of input.
     */
    private class ConsoleThread extends Thread {
        
        /**
         * Captured when the thread is constructed, not when it runs.
         */
        private BufferedReader in;

        public ConsoleThread() {
            this.in = log.getConsoleReader();
        }
        public void run() {
            try {
                // The prompt text is dropped only when the property equals exactly "true". Any
                // other value, or none, keeps it.
                boolean noPrompt = "true".equals(context.getSystemProperty(".noPrompt"));
                log.println(noPrompt ? "Startup complete" : "Startup complete - press enter to shutdown:","Startup complete");
                // Blocks until a line arrives. readLine returns null at end of stream.
                String s = in.readLine();
                // At end of input the runtime keeps running. Any line, even an empty one from just
                // pressing enter, leads to stopRuntime.
                if (s == null) {
                    log.debug("command input not available");
                }
                else {
                    log.debug("commandLine: >>" + s + "<<");
                    // shutdown
                    localRuntime.stopRuntime();
                }
            }
            catch (IOException iox) {
               // A read failure is only logged and does not stop the runtime.
               log.debug("exception from in.readLine: " + iox);
            }
        }
    }

    /**
     * The inner class shares the outer service's fields and monitor.
     */
    public
    class DefaultConsole
    implements Console, RuntimeEvents {

        private String deviceName;

        public DefaultConsole(String name) {
            deviceName = name;
        }

        public void init(ConsoleService consoleService) {
            // Stored in the outer field so ConsoleThread can call stopRuntime. Registering as a
            // listener is what later delivers startupComplete.
            localRuntime = ConsoleService.this.context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
            localRuntime.addEventListener(this);
        }

        /**
         * Replacement works only before startupComplete has started the thread. replace then
         * disposes this console in favour of con.
         */
        public void setConsole(Console con) {
            if (consoleThread == null) {
                ConsoleService.this.replace(this, con);
            }
            else {
                log.debug("can't replace a running console");
            }
        }

        public boolean isInteractive() {
            // Always false, so "interactive" stays "false" while this console is installed.
            return false;
        }

        /**
         * The listener is removed first, so no further startupComplete can start a new thread. The
         * block below then interrupts the existing thread and forgets it.
         */
        public void dispose() {
            log.debug("DefaultConsole: dispose");
            localRuntime.removeEventListener(this);
            // Locks the outer instance, the same monitor that startupComplete and runtimeExit use
            // for consoleThread.
            synchronized(ConsoleService.this) {
                if (consoleThread != null) {
                    log.debug("DefaultConsole: interrupting console thread");
                    consoleThread.interrupt();
                    consoleThread = null;
                }
            }
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void listenerAdded(RuntimeActions a) {
            log.debug("ConsoleService: listenerAdded called with RuntimeActions");
        }

        public void listenerAdded(RuntimeProxy proxy) {
            log.debug("ConsoleService: listenerAdded called with RuntimeProxy");
        }

        public void listenerRemoved() {
            log.debug("ConsoleService: listenerRemoved event");
        }

        /**
         * Each call creates and starts a new ConsoleThread and overwrites the reference.
         */
        public void startupComplete() {
            log.debug("ConsoleService: startupComplete event");
            synchronized(ConsoleService.this) {
                log.debug("ConsoleService: starting console thread");
                consoleThread = new ConsoleThread();
                consoleThread.start();
            }
       }

        /**
         * Interrupts the thread but leaves consoleThread set, so setConsole keeps refusing until
         * dispose clears it.
         */
        public void runtimeExit() {
            log.debug("ConsoleService: runtimeExit event");
            synchronized(ConsoleService.this) {
                if (consoleThread != null) {
                    log.debug("ConsoleService: interrupting console thread");
                    consoleThread.interrupt();
                }
            }
        }

        /**
         * The remaining events are accepted and ignored.
         */
        public void propertyUpdated(String owner, String name) {
        }

        public void logUpdate(int length) {
        }

        public void logUpdateStart(int start) {
        }

        public void logUpdateLevel(String level) {
        }

        public void contextStarting(String contextName) {
            log.debug("ConsoleService: contextStarting event for " + contextName);
        }
        public void contextRunning(String contextName) {
            log.debug("ConsoleService: contextRunning event for " + contextName);
        }
        public void contextStopping(String contextName) {
            log.debug("ConsoleService: contextStopping event for " + contextName);
        }
        public void contextStopped(String contextName) {
            log.debug("ConsoleService: contextStopped event for " + contextName);
        }
        public void contextFailed(String contextName) {
            log.debug("ConsoleService: contextFailed event for " + contextName);
        }

        public void componentStarting(String componentName, String typeName, String contextName) {
        }
        public void componentStarted(String componentName, String typeName, String contextName) {
        }
        public void componentRunning(String componentName, String typeName, String contextName) {
        }
        public void componentStopping(String componentName, String typeName, String contextName) {
        }
        public void componentStopped(String componentName, String typeName, String contextName) {
        }
        public void componentFailed(String componentName, String typeName, String contextName) {
        }
        public void componentError(String componentName, String typeName, String contextName) {
        }
        public void componentRemoved(String componentName, String typeName, String contextName) {
        }
    }
}
