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
    private Console localConsole;
    private RuntimeActions localRuntime;
    private Thread consoleThread;

    public void init(Log l, Context c) {
	log = l;
	context = c;
        // arrange for interactive property
        context.setProperty("interactive", "false", this);
    }
    public void start() {
    }

    public synchronized void stop() {
        log.debug("stopping ConsoleService");
        if (localConsole != null) {
           localConsole.dispose();
        }
    }
    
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

    private class ConsoleThread extends Thread {
        
        private BufferedReader in;

        public ConsoleThread() {
            this.in = log.getConsoleReader();
        }
        public void run() {
            try {
                boolean noPrompt = "true".equals(context.getSystemProperty(".noPrompt"));
                log.println(noPrompt ? "Startup complete" : "Startup complete - press enter to shutdown:","Startup complete");
                String s = in.readLine();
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
               log.debug("exception from in.readLine: " + iox);
            }
        }
    }

    public
    class DefaultConsole
    implements Console, RuntimeEvents {

        private String deviceName;

        public DefaultConsole(String name) {
            deviceName = name;
        }

        public void init(ConsoleService consoleService) {
            localRuntime = ConsoleService.this.context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
            localRuntime.addEventListener(this);
        }

        public void setConsole(Console con) {
            if (consoleThread == null) {
                ConsoleService.this.replace(this, con);
            }
            else {
                log.debug("can't replace a running console");
            }
        }

        public boolean isInteractive() {
            return false;
        }

        public void dispose() {
            log.debug("DefaultConsole: dispose");
            localRuntime.removeEventListener(this);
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

        public void startupComplete() {
            log.debug("ConsoleService: startupComplete event");
            synchronized(ConsoleService.this) {
                log.debug("ConsoleService: starting console thread");
                consoleThread = new ConsoleThread();
                consoleThread.start();
            }
       }

        public void runtimeExit() {
            log.debug("ConsoleService: runtimeExit event");
            synchronized(ConsoleService.this) {
                if (consoleThread != null) {
                    log.debug("ConsoleService: interrupting console thread");
                    consoleThread.interrupt();
                }
            }
        }

        public void propertyUpdated(String name, String value) {
        }

        public void logUpdate(int value) {
        }

        public void logUpdateStart(int n) {
        }

        public void logUpdateLevel(String text) {
        }

        public void contextStarting(String s) {
            log.debug("ConsoleService: contextStarting event for " + s);
        }
        public void contextRunning(String s) {
            log.debug("ConsoleService: contextRunning event for " + s);
        }
        public void contextStopping(String s) {
            log.debug("ConsoleService: contextStopping event for " + s);
        }
        public void contextStopped(String s) {
            log.debug("ConsoleService: contextStopped event for " + s);
        }
        public void contextFailed(String s) {
            log.debug("ConsoleService: contextFailed event for " + s);
        }

        public void componentStarting(String s1, String s2, String s3) {
        }
        public void componentStarted(String s1, String s2, String s3) {
        }
        public void componentRunning(String s1, String s2, String s3) {
        }
        public void componentStopping(String s1, String s2, String s3) {
        }
        public void componentStopped(String s1, String s2, String s3) {
        }
        public void componentFailed(String s1, String s2, String s3) {
        }
        public void componentError(String s1, String s2, String s3) {
        }
        public void componentRemoved(String s1, String s2, String s3) {
        }
    }
}
