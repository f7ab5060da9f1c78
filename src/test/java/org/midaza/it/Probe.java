/*
 * A test component whose properties decide what it does. The fail and stop properties make start
 * throw. Otherwise start registers a dynamic-proxy RuntimeEvents listener, and its startupComplete
 * call runs startupComplete(). That method logs property values and the context and component
 * status, then, as asked, sets the checked property, saves a value, compares and restarts a
 * service, and writes dumps. It ends by relaunching once, leaving a .jmnew marker, or by stopping
 * the runtime. As the PropertyCallback passed with each property call, it refuses the value bad
 * and logs each update.
 */
package org.midaza.it;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.StopContextException;

/**
 * A test component, found through --path. Its properties say what it does; when startup is
 * complete it prints what the tests look at and stops the runtime.
 */
public class Probe implements Component, PropertyCallback {

    private Log log;
    private Context context;
    private RuntimeActions runtime;

    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
        // fromDefaults is one of the names that startupComplete later logs.
        context.setDefaultPropertyNames(new String[]{"fromDefaults"}, this);
    }

    public void start() {
        if (get("fail") != null) {
            throw new IllegalStateException("probe start failure");
        }
        if (get("stop") != null) {
            // The stop property's own value is carried by the exception.
            throw new StopContextException(get("stop"));
        }
        runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        // The listener is built with Proxy, so only the method name matters. startupComplete is
        // acted on, and the other event methods do nothing.
        runtime.addEventListener((RuntimeEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RuntimeEvents.class}, (proxy, method, args) -> {
                    if ("startupComplete".equals(method.getName())) {
                        startupComplete();
                    }
                    // equals is answered by identity. Every other call, including the events,
                    // returns null.
                    return "equals".equals(method.getName()) ? proxy == args[0] : null;
                }));
    }

    public void stop() {
        log.info("probe stopped " + context.getComponentName(this));
    }

    private String get(String name) {
        return context.getProperty(name, this);
    }

    private void startupComplete() {
        for (String name : new String[]{"fromSet", "fromProps", "fromDefaults", "saved"}) {
            log.info("probe " + name + "=" + get(name));
        }
        log.info("probe contexts=" + runtime.getAllContextStatus());
        log.info("probe components=" + runtime.getAllComponentStatus());
        if (get("set") != null) {
            for (String value : get("set").split(",")) {
                // The result of setProperty is logged in quotes so that an empty result stays
                // visible. checkProperty returns an empty string for any value except bad.
                log.info("probe set " + value + " -> '" + context.setProperty("checked", value, this) + "'");
            }
            log.info("probe checked=" + get("checked"));
        }
        if (get("save") != null) {
            context.saveProperty("saved", get("save"), this);
        }
        if (get("service") != null) {
            Object service = context.getService(get("service"), Object.class);
            // The service name is looked up twice and the results compared by reference, before
            // the restart that follows.
            log.info("probe same service=" + (service == context.getService(get("service"), Object.class)));
            context.restartService(get("service"));
            log.info("probe contexts after restart=" + runtime.getAllContextStatus());
        }
        if (get("dump") != null) {
            log.info("probe dumps " + log.writeThreadDump() + " " + log.writeHeapDump());
        }
        File note = new File(context.getSystemProperty(".libExtDir"), "note");
        // A non-null .relaunch system property marks the relaunched run, so the relaunch happens
        // at most once, and the second run takes the else branch.
        if (get("relaunch") != null && context.getSystemProperty(".relaunch") == null) {
            try {
                // The marker sits next to the note file in the .libExtDir directory. After the
                // relaunch, the else branch reports whether note exists as a file.
                new File(note.getPath() + ".jmnew").createNewFile();
            } catch (IOException e) {
                log.errorEx("probe", e);
            }
            runtime.relaunchRuntime();
        } else {
            log.info("probe relaunch=" + context.getSystemProperty(".relaunch") + " note=" + note.isFile());
            runtime.stopRuntime();
        }
    }

    public String refreshProperty(String name) {
        return null;
    }

    public String checkProperty(String name, String value) {
        return "bad".equals(value) ? "probe refuses bad" : "";
    }

    public void updateProperty(String name, String value) {
        log.info("probe updated " + name + "=" + value);
    }
}
