/*
 * Exposes the RuntimeActions passed to its constructor as a service: its lifecycle methods do
 * nothing, getService returns that object, and its component and context names are fixed as
 * "runtime" and "runtimeContext".
 */
package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.Service;

/**
 * The runtime service gives components the RuntimeActions of the runtime they run in.
 */
public class RuntimeService implements Component, Service {

    private RuntimeActions runtime;

    public RuntimeService(RuntimeActions runtime) {
        this.runtime = runtime;
    }

    public void init(Log log, Context context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public Object getService() {
        return runtime;
    }

    public String getComponentName() {
        return "runtime";
    }

    public String getContextName() {
        return "runtimeContext";
    }
}
