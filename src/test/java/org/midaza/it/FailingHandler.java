/*
 * Holds the Context given to init and uses it in start to fetch the HTTPContext of
 * org.midaza.lib.HTTPService and register itself, so init must come before start. stop and
 * closeSocket do nothing.
 */
package org.midaza.it;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;

/**
 * A test component whose handler, on the context root "fail", throws on every request.
 */
public class FailingHandler implements Component, HTTPRequestHandler {

    private Context context;

    public void init(Log log, Context context) {
        this.context = context;
    }

    public void start() {
        context.getService("org.midaza.lib.HTTPService", HTTPContext.class).setPath("fail", this);
    }

    public void stop() {
    }

    public void processRequest(HTTPRequest request) {
        throw new IllegalStateException("handler failure");
    }

    public void closeSocket(HTTPRequest request) {
    }
}
