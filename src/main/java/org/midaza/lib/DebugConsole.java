package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;

/**
 * A debug console implementation, which provides access to all contexts on the
 * local MidaZa runtime, and on any remote MidaZa runtimes found by an Observer
 * that is passed into the constructor.
 */
public class DebugConsole implements Console, RuntimeEvents
{
    /**
     * An array of strings containing help information
     */
    private static final String[] HELP_INFO = new String[] {
        "Commands:",
        " status               shows status of all contexts and components",
        " status <name>        shows status of context or component <name>",
        " about                shows version and location information",
        " stop <contextName>   stops context <contextName>",
        " start <contextName>  starts context <contextName>",
        " exit                 (or null line) exits this application",
        " devices              shows active devices",
        " device <deviceName>  selects device <deviceName>",
        " refresh              refreshes the status of all remote devices",
        " close                closes the currently selected device",
        " about                shows version and copyright information",
        " help                 (or ?) displays this information",
    };

    /**
     * The name of this device (remote0, remote1, etc. for remote MidaZa
     * runtimes)
     */
    private String deviceName;

    /**
     * The Observer used by this implementation
     */
    private Observer observer;

    /**
     * The Log instance provided by the MidaZa core
     */
    protected Log log;

    /**
     * The MidaZa Context for the application
     */
    private Context context;

    /**
     * The map of RuntimeProxy to DebugConsole instances.
     */
    private Map<RuntimeProxy,DebugConsole> devices = new HashMap<RuntimeProxy, DebugConsole>();

    /**
     * The next device number to assign to a remote runtime
     */
    private int count;

    /**
     * The MidaZa ConsoleService used to register the console for use
     */
    private ConsoleService service;

    /**
     * The ObserverCallback used to register with the Observer
     */
    private DebugConsoleCallback callback;

    /**
     * The local DebugConsole; this is the console by which DebugConsole
     * instances are added to and removed from the device map
     */
    private DebugConsole localConsole;

    /**
     * The local RuntimeActions; received through listenerAdded when this
     * console registers with the local runtime
     */
    private RuntimeActions localRuntime;

    /**
     * The local RuntimeProxy; populated when the local runtime is started
     */
    private RuntimeProxy localRuntimeProxy;

    /**
     * The console thread
     */
    private DebugConsoleThread consoleThread;

    /**
     * The context name being started or stopped, if it's time to show the
     * status information for that context; otherwise null
     */
    private String showContext;

    /**
     * True while the console thread is waiting for input at the command
     * prompt, so asynchronous messages know to redraw the prompt
     */
    private volatile boolean commandPrompt;

    /**
     * Creates a new instance
     * @param deviceName the name of this device
     * @param observer the Observer instance which will monitor for remote
     * runtimes
     * @param log the log to receive MidaZa messages
     * @param context the MidaZa context for this device
     */
    public DebugConsole(String deviceName, Observer observer, Log log, Context context) {
        this.deviceName = deviceName;
        this.observer = observer;
        this.log = log;
        this.context = context;
        localConsole = this;
    }

    /**
     * Creates a new instance for use with a remote Console
     */
    protected DebugConsole(String deviceName, DebugConsole localConsole) {
        // Remote consoles share the local log but have no observer or context; only the local
        // console's init subscribes to the Observer.
        this.deviceName = deviceName;
        this.localConsole = localConsole;
        this.log = localConsole.log;
    }

    /**
     * {@inheritDoc} (from Console)
     * <p>
     * This implementation registers with the provided RuntimeService so we
     * receive listenerAdded events for the local runtime. It also registers
     * its ObserverCallback with the Observer we were constructed with.
     */
    public synchronized void init(ConsoleService service) {
        log.debug("DebugConsole: init call");

        this.service = service;

        context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class)
            .addEventListener(this);

        // This relies on listenerAdded having stored the proxy while addEventListener ran; if it
        // was not called yet, the key is null.
        devices.put(localRuntimeProxy, this);

        callback = new DebugConsoleCallback();
        // Subscribing last means remote devices found from now on are stored in a map that already
        // holds the local entry.
        observer.subscribe(callback);
    }

    /**
     * Replaces this console with the given one, unless the console thread
     * is already running
     */
    public synchronized void setConsole(Console console) {
        log.debug("DebugConsole: setConsole call");

        if (consoleThread == null) {
            // Replacement is allowed only before startupComplete creates the thread, since a
            // running thread keeps reading input for this console.
            service.replace(this, console);
        } else {
            log.debug("can't replace a running console");
        }
    }

    /**
     * Returns true because this implementation is interactive
     */
    public boolean isInteractive() {
        return true;
    }

    /**
     * {@inheritDoc} (from Console)
     * <p>
     * This implementation unsubscribes from the Observer, removes all
     * runtime listeners and interrupts the console thread
     */
    public synchronized void dispose() {
        log.debug("DebugConsole: dispose call");

        if (observer != null) {
            if (callback != null) {
                observer.unsubscribe(callback);
                callback = null;
            }

            observer = null;
        }

        // Every device, the local one included, is detached from its proxy, so no further events
        // reach a disposed console.
        for (Map.Entry<RuntimeProxy, DebugConsole> entry : devices.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }

        devices.clear();

        if (consoleThread != null) {
            consoleThread.interrupt();
            consoleThread = null;
        }
    }

    /**
     * Returns the name of this DebugConsole's device
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Sets the context name currently being started or stopped when the
     * next status or error event happens for that context
     */
    public void setShowContext(String showContext) {
        this.showContext = showContext;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This saves the local RuntimeActions, because this is the first time it's
     * available to the class.
     */
    public void listenerAdded(RuntimeActions actions) {
        log.debug("DebugConsole: listenerAdded called with RuntimeActions");

        localRuntime = actions;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This saves the local RuntimeProxy, because this is the first time it's
     * available to the class. The actual console thread will start up in
     * the startupComplete method.
     */
    public void listenerAdded(RuntimeProxy proxy) {
        log.debug("DebugConsole: listenerAdded called with RuntimeProxy");

        localRuntimeProxy = proxy;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation only logs the event.
     */
    public void listenerRemoved() {
        log.debug("DebugConsole: listenerRemoved event");
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation starts the thread that prompts for and processes
     * debug commands.
     */
    public synchronized void startupComplete() {
        log.debug("DebugConsole: starting console thread");

        consoleThread = new DebugConsoleThread();
        consoleThread.start();
    }

    /**
     * {@inheritDoc}
     * <p>
     * This interrupts the debug console thread.
     */
    public synchronized void runtimeExit() {
        log.debug("DebugConsole: runtimeExit event");

        if (consoleThread != null) {
            log.debug("DebugConsole: interrupting console thread");

            consoleThread.interrupt();
        }
    }

    /**
     * Logs property update events if debug logging is on
     */
    public void propertyUpdated(String owner, String name) {
        String fullName = (owner != null ? owner : "") + "." + name;

        log.debug("DebugConsole: propertyUpdated event for " + fullName);
    }

    /**
     * Logs log update events if debug logging is on
     */
    public void logUpdate(int currentSize) {
        log.debugNoBuffer("DebugConsole: logUpdate event, length is " + currentSize);
    }

    /**
     * Logs log update start events if debug logging is on
     */
    public void logUpdateStart(int start) {
        log.debug("DebugConsole: logUpdateStart event, length is " + start);
    }

    /**
     * Logs log update level events if debug logging is on
     */
    public void logUpdateLevel(String newLevel) {
        log.debug("DebugConsole: logUpdateLevel event, level is " + newLevel);
    }

    /**
     * Logs context starting events if debug logging is on
     */
    public void contextStarting(String contextName) {
        log.debug("DebugConsole: contextStarting event for " + contextName);
    }

    /**
     * Logs context running events if debug logging is on; if its context name
     * matches the one in showContext, writes a message and resets it
     */
    public void contextRunning(String contextName) {
        log.debug("DebugConsole: contextRunning event for " + contextName);

        // showContext may be null; equals on the event name handles that and never matches it.
        if (contextName.equals(showContext)) {
            log.info("Context " + contextName + " running");

            showContext = null;
        }
    }

    /**
     * Logs context stopping events if debug logging is on
     */
    public void contextStopping(String contextName) {
        log.debug("DebugConsole: contextStopping event for " + contextName);
    }

    /**
     * Logs context stopped events if debug logging is on; if its context name
     * matches the one in showContext, writes a message and resets it
     */
    public void contextStopped(String contextName) {
        log.debug("DebugConsole: contextStopped event for " + contextName);

        if (contextName.equals(showContext)) {
            log.info("Context " + contextName + " stopped");

            showContext = null;
        }
    }

    /**
     * Logs context failed events if debug logging is on; if its context name
     * matches the one in showContext, writes a message and resets it
     */
    public void contextFailed(String contextName) {
        log.debug("DebugConsole: contextFailed event for " + contextName);

        if (contextName.equals(showContext)) {
            log.info("Context " + contextName + " failure while stopping");

            showContext = null;
        }
    }

    /**
     * Reports component errors for the context in showContext, and resets it
     */
    public void componentError(String componentName, String typeName, String contextName) {
        if (contextName.equals(showContext)) {
            log.info("Component " + componentName + " error while starting");
            log.info("Context " + contextName + " unable to start");

            showContext = null;
        }
    }

    /**
     * Ignores component starting events
     */
    public void componentStarting(String componentName, String typeName, String contextName) {
    }

    /**
     * Ignores component started events
     */
    public void componentStarted(String componentName, String typeName, String contextName) {
    }

    /**
     * Reports component running events for the context in showContext
     */
    public void componentRunning(String componentName, String typeName, String contextName) {
        if (contextName.equals(showContext)) {
            log.info("Component " + componentName + " running");
        }
    }

    /**
     * Ignores component stopping events
     */
    public void componentStopping(String componentName, String typeName, String contextName) {
    }

    /**
     * Reports component stopped events for the context in showContext
     */
    public void componentStopped(String componentName, String typeName, String contextName) {
        if (contextName.equals(showContext)) {
            log.info("Component " + componentName + " stopped");
        }
    }

    /**
     * Reports component failed events for the context in showContext
     */
    public void componentFailed(String componentName, String typeName, String contextName) {
        if (contextName.equals(showContext)) {
            log.info("Component " + componentName + " failure while stopping");
        }
    }

    /**
     * Ignores component removed events
     */
    public void componentRemoved(String componentName, String typeName, String contextName) {
    }

    /**
     * An extension of DebugConsole used for remote runtime monitoring. Runtime
     * lifecycle events are only logged, because we don't have access to the
     * RuntimeActions that go with RuntimeProxy instances.
     */
    private static class DebugConsoleRemote extends DebugConsole
    {
        public DebugConsoleRemote(String deviceName, DebugConsole console) {
            super(deviceName, console);
        }

        public void listenerAdded(RuntimeActions runtime) {
            log.debug("DebugConsolRemote: listenerAdded called with RuntimeActions");
        }

        public void listenerRemoved() {
            log.debug("DebugConsolRemote: listenerAdded called with RuntimeProxy");
        }

        public void startupComplete() {
            log.debug("DebugConsoleRemote: startupComplete event");
        }

        public void runtimeExit() {
            log.debug("DebugConsoleRemote: runtimeExit event");
        }
    }

    /**
     * The class to which the Observer passes information about remote runtimes
     */
    private class DebugConsoleCallback implements ObserverCallback
    {
        /**
         * Creates a DebugConsoleRemote for the new RuntimeProxy, adds it to the
         * device map, and registers it to receive that runtime's events.
         */
        public void monitorAdded(RuntimeProxy proxy) {
            // Numbers are never reused, so a device found again gets a new name.
            String remoteName = "remote" + count++;

            // When the prompt is showing, a newline is written before the message and the ">" is
            // redrawn after it, so the message is not glued onto the user's input line.
            if (commandPrompt) {
                log.println("", null);
            }

            log.println("Discovered remote device " + remoteName, null);

            if (commandPrompt) {
                log.print(">", null);
            }

            DebugConsoleRemote remote = new DebugConsoleRemote(remoteName, localConsole);

            // The map belongs to the local console, so its monitor guards it even when called from
            // the Observer's thread.
            synchronized(localConsole) {
                devices.put(proxy, remote);
            }

            // The listener is attached after the remote is in the map, so dispose can find it and
            // detach it.
            proxy.addEventListener(remote);
        }

        /**
         * Removes the Proxy, removes the console, and notifies the console
         * thread so it can clean up.
         */
        public void monitorRemoved(RuntimeProxy proxy) {
            DebugConsole console = null;

            synchronized(localConsole) {
                // The remove is done under the lock, but printing happens outside it so output
                // does not block the console thread.
                console = devices.remove(proxy);
            }

            if (commandPrompt) {
                log.println("", null);
            }

            if (console != null) {
                log.println("Removed remote device " + console.getDeviceName(), null);
            }

            if (commandPrompt) {
                log.print(">", null);
            }

            // consoleThread may be null before startup or after dispose.
            synchronized(localConsole) {
                if (consoleThread != null) {
                    consoleThread.monitorRemoved(proxy);
                }
            }
        }
    }

    /**
     * The thread that issues command prompts and processes commands
     */
    private class DebugConsoleThread extends Thread
    {
        /**
         * The RuntimeProxy instance to which commands are directed. Initially
         * it's for the local runtime. When a remote device is selected, it
         * changes.
         */
        private volatile RuntimeProxy runtime;

        /**
         * The DebugConsole instance associated with the present runtime
         */
        private volatile DebugConsole listener;

        /**
         * Wrapper around the system console input stream
         */
        private BufferedReader in;

        /**
         * Create a new console thread. Initializes the runtime to the local
         * runtime and the listener to the local DebugConsole.
         */
        public DebugConsoleThread() {
            runtime = localRuntimeProxy;
            listener = localConsole;
            in = log.getConsoleReader();
        }

        /**
         * Called when a remote monitor is removed. If the removed monitor has
         * been selected, reset the local device.
         */
        public void monitorRemoved(RuntimeProxy removed) {
            // Comparison is by identity, matching the proxy objects used as map keys.
            if (runtime == removed) {
                log.println("", null);
                log.println("Resetting device selection to local runtime", null);
                log.print(">", null);

                runtime = localRuntimeProxy;
                listener = localConsole;
            }
        }

        /**
         * Thread main method that prompts for and processes commands
         */
        public void run() {
            try {

            log.println("Enter command (? for help), or null to shutdown:", "Startup complete");

            while (true) {
                // Set before the prompt so async messages printed during the read redraw it.
                commandPrompt = true;

                log.print(">", null);
                String received = in.readLine();

                // If we got a null input line (from the input stream no
                // longer being connected), just stop this thread
                // immediately. Logging to the console may or may not work.

                if (received == null) {
                    log.debug("command input not available");

                    return;
                }

                // Suppress the command prompt while processing commands so
                // async events happening while we're waiting between prompts
                // are logged correctly. Without this, the prompt gets
                // displayed again after logging.

                commandPrompt = false;

                // Extract the command word from the trimmed input line; the
                // remainder is left for the command to handle.

                String full = received.trim();

                // With no space the whole trimmed line is the command, so single-word commands
                // such as "devices" need no argument.
                int spaceIndex = full.indexOf(' ');
                if (spaceIndex == -1) {
                    spaceIndex = full.length();
                }

                String command = full.substring(0, spaceIndex);

                // "help" - show help information

                if ("help".equals(command) || "?".equals(command)) {
                    log.println(HELP_INFO, null);
                }

                // "status" - display status of all contexts and components

                else if ("status".equals(command)) {
                    // "status" is six characters, so this keeps only the text after the command
                    // word; trimming lets "status" with trailing spaces still show all contexts.
                    String keyword = full.substring(6).trim();

                    if (keyword.length() == 0) {
                        showAllStatus(runtime);
                    } else {
                        String status = getStatus(keyword, runtime);

                        if (status != null) {
                            log.println(status, null);
                        } else {
                            log.println("Unknown context or component " + keyword, null);
                        }
                    }
                }

                // "about" - display about information

                else if ("about".equals(command)) {
                    showAboutInformation(runtime);
                }

                // "stop" - stop one context

                else if ("stop".equals(command)) {
                    String contextName = full.substring("stop".length()).trim();

                    // showContext is set before the call so the status events the call produces
                    // can match it; a failed call clears it since no events will follow.
                    listener.setShowContext(contextName);

                    try {
                        runtime.stopContext(contextName);
                    } catch (RuntimeErrorException exception) {
                        // no status events will follow, so stop waiting for them
                        listener.setShowContext(null);
                        log.println(exception.getMessage(), null);
                    }
                }

                // "start" - start one context

                else if ("start".equals(command)) {
                    String contextName = full.substring("start".length()).trim();

                    listener.setShowContext(contextName);

                    try {
                        runtime.startContext(contextName);
                    } catch (RuntimeErrorException exception) {
                        // no status events will follow, so stop waiting for them
                        listener.setShowContext(null);
                        log.println(exception.getMessage(), null);
                    }
                }

                // "exit" or "" - stop MidaZa runtime, thus exiting application

                else if ("exit".equals(command) || "".equals(command)) {
                    // Exit always acts on the local runtime, even when a remote device is
                    // selected; the thread ends without waiting for runtimeExit.
                    localRuntime.stopRuntime();

                    return;
                }

                // "devices" - lists all active devices

                else if ("devices".equals(command)) {
                    // The device map is shared with the Observer callback, which adds and removes
                    // entries under the same lock.
                    synchronized(localConsole) {
                        for (DebugConsole console : devices.values()) {
                            String deviceName = console.getDeviceName();

                            log.println("Device: " + deviceName, null);
                        }
                    }
                }

                // "device" - sets the device for debugging commands

                else if ("device".equals(command)) {
                    String deviceName = full.substring("device".length()).trim();

                    RuntimeProxy proxy = null;
                    DebugConsole console = null;

                    synchronized(localConsole) {
                        for (Map.Entry<RuntimeProxy,DebugConsole> entry : devices.entrySet()) {
                            if (entry.getValue().getDeviceName().equals(deviceName)) {
                                proxy = entry.getKey();
                                console = entry.getValue();
                                // The selection is changed only on this thread, except that
                                // monitorRemoved can reset it from the callback when the selected
                                // device goes away. It is set under the lock that the callback
                                // removes the device under.
                                runtime = proxy;
                                listener = console;
                                break;
                            }
                        }
                    }

                    if (proxy != null) {
                        log.println("Device " + deviceName + " selected", null);
                    } else {
                        log.println("Unknown device " + deviceName, null);
                    }
                }

                // "refresh" - asks the Observer to refresh the remote devices

                else if ("refresh".equals(command)) {
                    observer.refresh();
                }

                // "close" - stops the currently selected device

                else if ("close".equals(command)) {
                    try {
                        // Close stops whichever runtime is selected, which may be the local one.
                        runtime.stopRuntime();
                    } catch (RuntimeErrorException exception) {
                        log.println(exception.getMessage(), null);
                    }
                }

                // anything else... tell them it's bad and continue

                else {
                    log.println("Unknown command: " + command, null);
                }
            }

            } catch (IOException exception) {
                // A read error ends the loop the same way as end of input; the runtime is not
                // stopped.
                log.debug("exception from in.readLine: " + exception);

                // drop out of the loop, leaving the thread to end

            }
        }

        private void showAboutInformation(RuntimeProxy runtime) {
            try {
                String about = runtime.getAboutInfo();

                // Prints the about text line by line so each line goes through the log separately;
                // a trailing newline adds no empty line, because the loop stops once start reaches
                // the length.
                for (int start = 0, end = -1; start < about.length(); start = end + 1) {
                    end = about.indexOf('\n', start);
                    if (end == -1) {
                        end = about.length();
                    }

                    log.println(about.substring(start, end), null);
                }

                String hostName = runtime.getHostAndPort();

                // A colon marks a host:port form; an empty name prints nothing.
                if (hostName.indexOf(':') != -1) {
                    log.println("Running on host and port " + hostName, null);
                } else if (!"".equals(hostName)) {
                    log.println("Running on local host " + hostName, null);
                }
            } catch (RuntimeErrorException exception) {
                log.println(exception.getMessage(), null);
            }
        }

        private void showAllStatus(RuntimeProxy runtime) {
            StringBuilder builder = new StringBuilder();

            String contexts = runtime.getAllContextStatus();
            String components = runtime.getAllComponentStatus();

            // The context status string is a flat list of name,state pairs, e.g.
            // "a,running,b,stopped" gives Context a: running and Context b: stopped. A trailing
            // name with no following comma ends the loop without output.
            for (int ci = 0, cj = -1; ci < contexts.length(); ) {
                cj = contexts.indexOf(',', ci);
                if (cj == -1) {
                    break;
                }

                // The post-increment steps cj past the comma, so ci lands on the first character
                // of the state field.
                String context = contexts.substring(ci, cj++);

                ci = cj;
                cj = contexts.indexOf(',', ci);
                // The last state in the list has no trailing comma, so the field runs to the end
                // of the string.
                if (cj == -1) {
                    cj = contexts.length();
                }

                String state = contexts.substring(ci, cj++);

                if (builder.length() > 0) {
                    builder.append(log.nl);
                }

                append(builder, "Context ", context, ": ", state);

                appendComponentStatus(builder, context, components);

                // cj already points past the comma after the state, so this starts the next pair's
                // name.
                ci = cj;
            }

            log.println(builder.toString(), null);
        }

        private void appendComponentStatus(StringBuilder builder, String currentContext, String components) {
            // Components are a flat list of name,value,context,state groups, e.g. "c1,x,a,running"
            // lists "Component c1=x: running" under Context a. The whole list is scanned once per
            // context, so only entries whose context field matches are appended.
            for (int ci = 0, cj = -1; ci < components.length(); ) {
                cj = components.indexOf(',', ci);
                // A group cut short before its state field stops the scan; groups already appended
                // stay in the builder.
                if (cj == -1) {
                    return;
                }

                String name = components.substring(ci, cj++);

                ci = cj;
                cj = components.indexOf(',', ci);
                if (cj == -1) {
                    return;
                }

                String value = components.substring(ci, cj++);

                ci = cj;
                cj = components.indexOf(',', ci);
                if (cj == -1) {
                    return;
                }

                String context = components.substring(ci, cj++);

                ci = cj;
                cj = components.indexOf(',', ci);
                // Only the final state field may lack a trailing comma.
                if (cj == -1) {
                    cj = components.length();
                }

                String state = components.substring(ci, cj++);

                if (context.equals(currentContext)) {
                    // The line break comes first, so each component goes on its own line under the
                    // context heading without a trailing newline.
                    append(builder, log.nl,"  Component ", name, "=", value, ": ", state);
                }

                ci = cj;
            }
        }

        private String getStatus(String name, RuntimeProxy runtime) {
            String state = null;

            String contextStatus = runtime.getContextStatus(name);

            // A non-empty context status wins, so a name shared by a context and a component
            // always reports the context.
            if (contextStatus.length() > 0) {
                int ci = 0, cj = 0;

                // local context status string, just parse it and return
                // the status

                cj = contextStatus.indexOf(',', ci);
                // The context string needs at least a name,state pair; without a comma there is no
                // state to show.
                if (cj == -1) {
                    return null;
                }

                ci = cj + 1;
                cj = contextStatus.indexOf(',', ci);
                if (cj == -1) {
                    cj = contextStatus.length();
                }

                // Only the second field is shown, e.g. "ctx,running" gives "Context ctx: running";
                // any fields after it are ignored.
                state = contextStatus.substring(ci, cj);

                return "Context " + name + ": " + state;
            }

            // missing local context status, so it must be a component
            // status string, or it's invalid

            String componentStatus = runtime.getComponentStatus(name);

            // The component string is name,value,context,state, e.g. "c1,x,a,running" gives
            // "Component c1=x: running"; the context field is skipped, and a group with fewer
            // fields returns null.
            if (componentStatus.length() > 0) {
                int ci = 0, cj = 0;

                // local component status string, just parse it and
                // return the status

                cj = componentStatus.indexOf(',', ci);
                if (cj == -1) {
                    return null;
                }

                ci = cj + 1;
                cj = componentStatus.indexOf(',', ci);
                if (cj == -1) {
                    return null;
                }

                String value = componentStatus.substring(ci, cj);

                ci = cj + 1;
                cj = componentStatus.indexOf(',', ci);
                if (cj == -1) {
                    return null;
                }

                ci = cj + 1;
                cj = componentStatus.indexOf(',', ci);
                if (cj == -1) {
                    cj = componentStatus.length();
                }

                state = componentStatus.substring(ci, cj);

                return "Component " + name + "=" + value + ": " + state;
            }

            return null;
        }

        private void append(StringBuilder builder, String... strings) {
            for (int i = 0; i < strings.length; i++) {
                builder.append(strings[i]);
            }
        }
    }
}
