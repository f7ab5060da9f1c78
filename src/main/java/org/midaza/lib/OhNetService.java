/*
 * Gives the rest of the program shared access to the ohNet UPnP library: one native library
 * instance, a device (server) stack and a control point (client) stack, all created lazily the
 * first time a caller needs them. Callers reach it only through the Proxy returned by getService,
 * which hands out device factories and device-list factories and records every device, list and
 * factory they produce. When the last of those four record sets empties, the library is closed and
 * its stacks cleared, so a later request builds them again. Properties "port", "subnet" and
 * "debug" are read at start, and two worker threads run queued and timed Runnables for callers. A
 * fatal library error sets a shutdown flag that later requests check before touching the library.
 */
package org.midaza.lib;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.Service;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpUpnpDeviceListFactory;
import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpDeviceListListener;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;
import org.openhome.net.core.ControlPointStack;
import org.openhome.net.core.DebugLevel;
import org.openhome.net.core.DeviceStack;
import org.openhome.net.core.ErrorNetworkAddressInUse;
import org.openhome.net.core.IChangeListener;
import org.openhome.net.core.IMessageListener;
import org.openhome.net.core.INetworkAdapterListener;
import org.openhome.net.core.IThreadExitListener;
import org.openhome.net.core.InitParams;
import org.openhome.net.core.Library;
import org.openhome.net.core.NetworkAdapter;
import org.openhome.net.core.SubnetList;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.DvDeviceFactory;
import org.openhome.net.device.IDvDeviceFactory;
import org.openhome.net.device.IResourceManager;

/**
 * Acts as the component, the provider of the Proxy service object, and the callback that validates
 * and applies property changes. Methods that change the library, stacks or record collections are
 * synchronized on this instance so that creation and closing cannot interleave.
 */
public class OhNetService implements Component, Service,
                PropertyCallback {
    /**
     * Registered with the context in init, so these are the property names the context offers this
     * component through checkProperty and updateProperty.
     */
    private static final String[] DEFAULT_PROPERTY_NAMES = {"debug", "port",
                    "subnet"};
    /**
     * Every DebugLevel constant, searched by name, ignoring case, when a "debug" property token is
     * parsed.
     */
    private static DebugLevel[] debugConsts;

    static {
        debugConsts = DebugLevel.class.getEnumConstants();

    }

    private static InetAddress LOOPBACK_SUBNET;
    private static final String UPNP_DEFAULT_PORT = "9791";
    static {
        try {
            LOOPBACK_SUBNET = InetAddress.getByAddress(new byte[]{127,0,0,0});
        } catch (UnknownHostException e) {
            // Can never happen
        }
    }

    private Log log;
    private Context context;
    private String programName;
    private Proxy proxy;
    private InitParams initParams;
    private Library library;
    private ControlPointStack controlPointStack;
    private DeviceStack deviceStack;
    /**
     * Each live device list mapped to the wrapper listener that forwards its callbacks, so
     * destroying a list can also silence its wrapper.
     */
    private Map <ICpDeviceList,DeviceListListener> cpDeviceLists = new HashMap();
    private Set<DvDevice> dvDevices = new HashSet();
    private Set<IDvDeviceFactory> deviceFactories = new HashSet();
    private Set<ICpUpnpDeviceListFactory> deviceListFactories = new HashSet();
    /**
     * The debug mask actually handed to the library; it changes only when configureDebug runs with
     * its update flag set or when start falls back to the default mask.
     */
    private int ohnetDebug;
    /**
     * Working mask built by the latest parse of a "debug" value; it can hold a checked but not yet
     * applied value until updateProperty copies it into ohnetDebug.
     */
    private int debugMask;
    private ActionThread actionThread;
    private TimerThread timerThread;
    /**
     * Read by the worker threads without locking, hence volatile; set by start and stop.
     */
    private volatile boolean stopped;
    /**
     * Set once the library reports a fatal error; volatile because it is set on a library callback
     * thread and read by callers on other threads.
     */
    private volatile boolean shutdown;
    /**
     * UPnP server port from the "port" property; 0 when the property was invalid or out of range.
     */
    private int port;
    private String subnetIP;
    /**
     * Subnet parsed from the "subnet" property, or null to let the control point pick; cleared
     * again if no adapter on the network has that subnet.
     */
    private InetAddress singleSubnet;
    /**
     * Subnet the control point is currently using when no single subnet is configured, or null
     * when only loopback is available; the subnet listeners keep it up to date.
     */
    private InetAddress cpActiveSubnet;

    public void init(Log logger, Context contxt) {
        this.log = logger;
        this.context = contxt;
        contxt.setDefaultPropertyNames(DEFAULT_PROPERTY_NAMES, this);
    }

    /**
     * Reads and validates the properties, then starts the two worker threads; stop ends them.
     * Property errors are logged (or passed to the context when logging itself fails) and leave
     * safe defaults rather than aborting.
     */
    public void start() {
        setStopped(false);
        programName = context.getSystemProperty(".programName");
        // Reset first so a rejected value from this start, or a stale one from an earlier start,
        // leaves port at 0.
        port = 0;
        String portProperty = context.getProperty("port", this);
        // A missing or empty property is replaced by the default and stored back, so the context
        // shows the port actually used.
        if (portProperty == null || "".equals(portProperty)) {
            portProperty = UPNP_DEFAULT_PORT;
            context.setLocalProperty("port", portProperty, this);
        }
        try {
            // If port parses as a number then accept, otherwise stay
            // with default (transient) port
            int portInt = new Integer(portProperty);
            // Only 0 to 65535 is accepted; for example "70000" parses but is rejected, leaving
            // port at 0.
            if (portInt < 0 || portInt > 65535) {
                try {
                    log.error("OhNetService: incorrect value for "
                                    + "property 'port'");
                } catch (LogErrorException e) {
                    context.setServiceError(e);
                }
            }
            else {
                port = portInt;
            }
        } catch (NumberFormatException e) {
            try {
                log.error("OhNetService: incorrect number format for "
                                + "property 'port'");
            } catch (LogErrorException e2) {
                context.setServiceError(e2);
            }
        }
        // Nothing is logged for port 0, which covers both the unset and the invalid case.
        if (port != 0) {
            log.debug("OhNetService: using UPnP port " + port);
        }
                      
        // Reset so a subnet from an earlier start does not survive a changed or removed property.
        singleSubnet = null;
        subnetIP = context.getProperty("subnet", this);
        if (subnetIP != null && ! "".equals(subnetIP)) {
            singleSubnet = null;
            // Extract subnet address, verify that it's a valid dotted quad
            byte bArray[] = new byte[4];
            int bPtr = 0;
            int start = 0;
            while (start < subnetIP.length()) {
                int end = subnetIP.indexOf('.',start);
                int b = 0;
                // No dot left: legal only for the fourth field, so "10.0.0" stops here with three
                // fields.
                if (end == -1) {
                    if (bPtr != 3) {
                        break;
                    }
                    end = subnetIP.length();
                }
                else if (bPtr == 3) {
                    break;
                }
                // An empty field, as in "1..2.3" or a trailing dot, is rejected.
                if (end == start) {
                    break;
                }
                String s = subnetIP.substring(start,end);
                try {
                    b = new Integer(s);
                    if (b < 0 || b > 255) {
                        break;
                    }
                    bArray[bPtr] = (byte)b;
                } catch (NumberFormatException e) {
                    break;
                }
                // Fields one to three advance past their dot; the fourth turns the complete byte
                // array into the address.
                if (bPtr != 3) {
                    start = end+1;
                    bPtr++;
                }
                else {
                    try {
                        singleSubnet = InetAddress.getByAddress(bArray);
                    } catch (UnknownHostException e) {
                        // Can never happen
                    }
                    break;
                }
            }
            // Reached when the loop ended without building an address, including the case where
            // the string ran out early.
            if (singleSubnet == null) {
                try {
                    log.error("OhNetService: incorrect value for "
                                + "property 'subnet'");
                } catch (LogErrorException e2) {
                    context.setServiceError(e2);
                }
            }
        }
        if (singleSubnet != null) {
            log.warning("Using single subnet " + singleSubnet.getHostAddress());
        }
        // Parses "debug" into debugMask and applies it to ohnetDebug; a non-empty result is a
        // diagnostic, in which case the default mask is used.
        String defaultError = configureDebug(context.getProperty("debug",
                                      this),true,true);
        if (!"".equals(defaultError)) {
            try {
                log.error("OhNetService: " + defaultError
                                + " for property 'debug'");
            } catch (LogErrorException e) {
                 context.setServiceError(e);
            }
            // The same default mask configureDebug builds for the "Default" token: All XOR-ed with
            // the Timer, SsdpMulticast, Network and Http flags.
            ohnetDebug = DebugLevel.All.intValue()
                                ^ DebugLevel.Timer.intValue()
                                ^ DebugLevel.SsdpMulticast.intValue()
                                ^ DebugLevel.Network.intValue()
                                ^ DebugLevel.Http.intValue();
            log.debug(String.format("OhNetService: ohNet debug setting is 0x%08X",ohnetDebug));
        }
        // Fresh threads on each start, because a Java thread cannot be started twice and stop ends
        // the previous ones.
        actionThread = new ActionThread();
        actionThread.start();
        timerThread = new TimerThread();
        timerThread.start();
    }

    /**
     * Sets the flag before interrupting, so a thread woken out of wait, or finishing its current
     * action, sees it on its next loop check and returns. Queued actions that have not run are
     * left unrun.
     */
    public void stop() {
        setStopped(true);
        if (actionThread != null) {
            actionThread.interrupt();
        }
        if (timerThread != null) {
            timerThread.interrupt();
        }
    }

    /**
     * Creates the Proxy once and then returns the same instance, so every caller shares one facade
     * onto this service.
     */
    public Object getService() {
        if (proxy == null) {
            proxy = new Proxy();
        }
        return proxy;
    }

    public String getComponentName() {
        return "ohnet";
    }

    public String getContextName() {
        return "ohnetContext";
    }

    /**
     * Returns null for every property, so no property value is refreshed from this component.
     */
    public String refreshProperty(String propertyName) {
        return null;
    }

    /**
     * An empty string accepts the value; anything else is the error message. Only "debug" is
     * checked here, and the check also leaves the parsed mask in debugMask.
     */
    public String checkProperty(String propertyName, String propertyValue) {
        log.debug("OhNetService: checkProperty " + propertyName);
        if ("debug".equals(propertyName)) {
            return configureDebug(propertyValue,true,false);
        }
        return "";
    }

    /**
     * The check is repeated before applying, so an invalid debug value never reaches the library.
     * configureDebug is then called with parsing off and update on, copying the debugMask left by
     * that check into ohnetDebug.
     */
    public void updateProperty(String propertyName, String propertyValue) {
        log.debug("OhNetService: updateProperty " + propertyName);

        // We can ignore the returned diagnostic because it will have been
        // reported by checkProperty
        if (! "".equals(checkProperty(propertyName,propertyValue))) {
            return;
        }
        // The new level goes to the library only if it exists; otherwise it is applied by
        // createLibrary when the library is first built.
        if ("debug".equals(propertyName)) {
            configureDebug(propertyValue,false,true);
            if (library != null) {
                library.setDebugLevel(ohnetDebug);
            }
            log.info("ohnet.debug setting is '" + context.getProperty("debug",this) + "'");
        }
    }

    /**
     * Parses a debug expression when doMask is set and copies debugMask into ohnetDebug when
     * doUdated is set. The expression is a run of level names, each optionally prefixed by '+' to
     * add its bits or '-' to clear them, processed left to right. Returns "" on success or a
     * message naming the bad token; on failure debugMask keeps the bits gathered so far and
     * ohnetDebug is not changed.
     */
    private String configureDebug(String propertyValue, boolean doMask,
                                                         boolean doUdated) {
        if (doMask) {
            // A null or blank value is treated as "Default" and written back as the local property
            // value.
            String value = propertyValue == null ? "" : propertyValue.trim();
            if ("".equals(value)) {
                value = "Default";
                context.setLocalProperty("debug", value, this);
            }
            // Fold the value into debugMask. Need to allow for optional
            // default values
            String debugString = value;
            // Starts from an empty mask, so each parse replaces the previous value rather than
            // adding to it.
            debugMask = 0;
            int start = 0;
            while (start < debugString.length()) {
                int mode;
                // A leading '+' or '-' sets the mode and is skipped; a token without a sign, such
                // as the first token, is added.
                if (debugString.charAt(start) == '+') {
                    mode = 1;
                    start++;
                }
                else if (debugString.charAt(start) == '-') {
                    mode = 0;
                    start++;
                }
                else {
                    mode = 1;
                }
                // The token ends at the nearest following '+' or '-', or at the end of the string.
                // For "Default-Timer" the first token is "Default" (ending at index 7), then
                // "-Timer" clears Timer from the default bits.
                int plusPos = debugString.indexOf('+',start);
                int minusPos = debugString.indexOf('-',start);
                int end;
                if (plusPos >= 0) {
                    if (minusPos < 0 || minusPos > plusPos) {
                        end = plusPos;
                    }
                    else {
                        end = minusPos;
                    }
                }
                else if (minusPos >= 0) {
                    end = minusPos;
                }
                else {
                    end = debugString.length();
                }
                // Two signs in a row, as in "Http++Timer", give an empty token, which matches no
                // enum constant name and is reported as an incorrect token.
                String token = debugString.substring(start,end).trim();
                int debugFlag;
                // "Default" can only be added; "-Default" is rejected.
                if ("Default".equalsIgnoreCase(token)) {
                    if (mode == 0) {
                        return "Incorrect setting '-" + token
                                + "'";
                    }
                    debugFlag = DebugLevel.All.intValue()
                                    ^ DebugLevel.Timer.intValue()
                                    ^ DebugLevel.SsdpMulticast.intValue()
                                    ^ DebugLevel.Network.intValue()
                                    ^ DebugLevel.Http.intValue();
                }
                else {
                    // Linear, case-insensitive search over the DebugLevel constant names; i
                    // reaching the array length means no match.
                    int i = 0;
                    while (i < debugConsts.length && ! token.equalsIgnoreCase(debugConsts[i].name())) {
                        i++;
                    }
                    if (i == debugConsts.length) {
                        return "Incorrect value token '" + token + "'";
                    }
                    debugFlag = debugConsts[i].intValue();
                }
                if (mode == 1) {
                    log.debug(String.format("OhNetService: adding debugValue 0x%08X",debugFlag));
                    debugMask = debugMask | debugFlag;
                }
                else {
                    log.debug(String.format("OhNetService: removing debugValue 0x%08X",debugFlag));
                    debugMask = debugMask & ~debugFlag;
                }
                // end points at the next sign character, or at the end of the string, so the next
                // pass reads that sign as its mode.
                start = end;
            }
        }
        // Run on its own by updateProperty, which depends on an earlier check having left the
        // wanted mask in debugMask.
        if (doUdated) {
            log.debug(String.format("OhNetService: ohNet debug setting is 0x%08X",debugMask));
            ohnetDebug = debugMask;
        }
        return "";
    }

    private boolean isStopped() {
        return stopped;
    }

    private void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    private boolean isShutdown() {
        return shutdown;
    }

    private void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * Builds the library and device stack if needed, then hands out a factory whose constructor
     * reads deviceStack, so the stack must exist before the factory is created. Recording the
     * factory keeps closeLibrary from shutting the library while it is in use.
     */
    private synchronized IDvDeviceFactory createDeviceFactory() {
        if (isShutdown()) {
            throw new IllegalStateException("OhNetService: library "
                            + "is shutdown");
        }
        log.debug("OhNetService: creating device factory");
        createDeviceStack();
        DeviceFactory deviceFactory = new DeviceFactory();
        deviceFactories.add(deviceFactory);
        log.debug("OhNetService: device factory created");
        return deviceFactory;
    }

    /**
     * Forgets the factory and closes the library if that was the last record of any kind. Devices
     * the factory created are tracked on their own and are not removed here.
     */
    private synchronized void disposeDeviceFactory(IDvDeviceFactory deviceFactory) {
        log.debug("OhNetService: disposing device factory");
        deviceFactories.remove(deviceFactory);
        closeLibrary();
        log.debug("OhNetService: device factory disposed");
    }

    /**
     * The device must have been created through a DeviceFactory to be in the set; removing it may
     * let the library close.
     */
    private synchronized void disposeDevice(DvDevice device) {
        log.debug("OhNetService: disposing device");
        dvDevices.remove(device);
        closeLibrary();
        log.debug("OhNetService: device disposed");
    }

    /**
     * Same pattern as createDeviceFactory, but for the control point stack, which
     * DeviceListFactory reads in its constructor.
     */
    private synchronized ICpUpnpDeviceListFactory createDeviceListFactory() {
        if (isShutdown()) {
            throw new IllegalStateException("OhNetService: library "
                            + "is shutdown");
        }
        log.debug("OhNetService: creating device list factory");
        createControlPointStack();
        DeviceListFactory deviceListFactory = new DeviceListFactory();
        deviceListFactories.add(deviceListFactory);
        log.debug("OhNetService: device list factory created");
        return deviceListFactory;
    }

    private synchronized void disposeDeviceListFactory(
                    ICpUpnpDeviceListFactory deviceListFactory) {
        log.debug("OhNetService: disposing device list factory");
        deviceListFactories.remove(deviceListFactory);
        closeLibrary();
        log.debug("OhNetService: device list factory disposed");
    }

    /**
     * Removes the list's record before anything else, so closeLibrary sees the updated count.
     */
    private synchronized void destroyDeviceList(ICpDeviceList deviceList) {
        log.debug("OhNetService: destroying device list");
        DeviceListListener deviceListListener = cpDeviceLists.remove(deviceList);
        // After a fatal shutdown neither the listener nor the list is touched; only the record is
        // dropped.
        if (! isShutdown()) {
            if (deviceListListener != null) {
                deviceListListener.stop();
            }
            deviceList.destroy();
        }
        closeLibrary();
        log.debug("OhNetService: device list destroyed");
    }

    /**
     * Creates the library if needed because the value comes from its InitParams, which exist only
     * after createLibrary.
     */
    private int getMsearchTimeSecs() {
        if (isShutdown()) {
            throw new IllegalStateException("OhNetService: library "
                            + "is shutdown");
        }
        createLibrary();
        int msearch = initParams.getMsearchTimeSecs();
        log.debug("OhNetService: Msearch time is " + msearch + " seconds");
        return msearch;
    }

    /**
     * Needs a running control point stack. The current subnet adapter's address is read and the
     * adapter reference taken from the library is released before returning.
     */
    private InetAddress getControlPointInetAddress() {
        if (isShutdown()) {
            throw new IllegalStateException("OhNetService: library "
                            + "is shutdown");
        }
        if (controlPointStack == null) {
            throw new IllegalStateException("OhNetService: control point "
                            + "isn't active");
        }
        NetworkAdapter adapter = library.getCurrentSubnet();
        InetAddress address = adapter.getAddress();
        adapter.removeRef();
        log.debug("OhNetService: control point IP address is "
                        + address.getHostAddress());
        return address;
    }

    /**
     * Queues the action on the single action thread; actions run one at a time in the order they
     * were added.
     */
    private void runAction(Runnable event) {
        actionThread.addAction(event);
    }

    /**
     * timeMillis is an absolute time in the System.currentTimeMillis scale, not a delay; the timer
     * thread runs the action once that time has been reached.
     */
    public void runAction(Runnable event, long timeMillis) {
        timerThread.addAction(event, timeMillis);
    }

    /**
     * Creates the library first because the server port goes into InitParams before startDv. The
     * configured port is probed by briefly binding a ServerSocket to it; if that bind fails the
     * stack is given 0 instead, the same value used when no valid port was set.
     */
    private synchronized void createDeviceStack() {
        createLibrary();
        if (deviceStack == null) {
            log.debug("OhNetService: creating DeviceStack");
            int ohNetPort = port;
            if (port != 0) {
                try {
                    new ServerSocket(port).close();
                } catch (IOException e) {
                    ohNetPort = 0;
                }
            }
            initParams.setDvServerPort(ohNetPort);
            try {
                deviceStack = library.startDv();
            } catch (ErrorNetworkAddressInUse eniu) {
                try {
                    log.error(programName + ": ohNet port " + port +
                         " is already in use");
                } catch (LogErrorException e) {
                    context.setServiceError(e);
                }
            } catch (RuntimeException e) {
                String programName = context.getSystemProperty(".programName");
                try {
                    log.error(programName + ": ohNet device stack start error: "
                                + e);
                } catch (LogErrorException e2) {
                    context.setServiceError(e2);
                }
            }
        }
    }

    /**
     * Picks the adapter for the control point: the configured single subnet when one of the
     * adapters has it, otherwise the first non-loopback adapter in the subnet list. If every
     * adapter is loopback, the loop leaves the last one selected and no subnet is marked active.
     */
    private synchronized void createControlPointStack() {
        createLibrary();
        if (controlPointStack == null) {
            log.debug("OhNetService: creating ControlPointStack");
            NetworkAdapter currentAdapter = null;
            // If the configured subnet is no longer present it is dropped, and automatic selection
            // takes over from here on, including in the subnet listeners.
            if (singleSubnet != null) {
                currentAdapter = getSubnetAdapter(singleSubnet);
                if (currentAdapter == null) {
                    singleSubnet = null;
                }
            }
            // The list is destroyed in finally, so it is released even when reading an adapter
            // throws.
            if (currentAdapter == null) {
                SubnetList subnetList = new SubnetList();
                try {
                    for (int i=0; i<subnetList.size(); i++) {
                        currentAdapter = subnetList.getSubnet(i);
                        Inet4Address subnet = currentAdapter.getSubnet();
                        if (!LOOPBACK_SUBNET.equals(subnet)) {
                            break;
                        }
                    }
                }
                finally {
                    subnetList.destroy();
                }
            }
            Inet4Address subnet = currentAdapter.getSubnet();
            log.debug("OhNetService: control point stack subnet is "
                            + subnet.getHostAddress());
            // cpActiveSubnet is only tracked in automatic mode; with a single subnet the subnet
            // listeners leave the choice alone.
            if (singleSubnet == null) {
                if (!LOOPBACK_SUBNET.equals(subnet)) {
                    log.warning("Active subnet is " + subnet.getHostAddress());
                    cpActiveSubnet = subnet;
                }
                else {
                    log.warning("No subnet is active");
                    cpActiveSubnet = null;
                }
            }
            try {
                controlPointStack = library.startCp(subnet);
            } catch (RuntimeException e) {
                cpActiveSubnet = null;
                try {
                    log.error(programName + ": ohNet control point stack start error: "
                                + e);
                } catch (LogErrorException e2) {
                    context.setServiceError(e2);
                }
            }
        }
    }

    /**
     * Builds and initialises the native library once; later calls do nothing until closeLibrary
     * sets library back to null. The native libraries are loaded first because InitParams and
     * Library call into them.
     */
    private synchronized void createLibrary() {
        if (library == null) {
            log.debug("OhNetService: creating library");
            log.debug("classloader is " + getClass().getClassLoader());
            log.debug("InitParams classloader is " + InitParams.class.getClassLoader());
            System.loadLibrary("ohNet");
            System.loadLibrary("ohNetJni");
            initParams = new InitParams();
            log.debug("OhNetService: InitParams created");
            // A loopback single subnet restricts the library to the loopback adapter; every other
            // case includes loopback alongside the real adapters.
            if (singleSubnet != null && LOOPBACK_SUBNET.equals(singleSubnet)) {
                log.debug("OhNetService: using loopback network adapter");
                initParams.setUseLoopbackNetworkAdapter();
            }
            else {
                log.debug("OhNetService: including loopback network adapter");
                initParams.setIncludeLoopbackNetworkAdapter();
            }
            // Every listener must be registered on InitParams before initialise, because the
            // library is given InitParams only at that call.
            initParams.setLogOutput(new LogOutput());
            initParams.setFatalErrorHandler(new FatalErrorHandler());
            initParams.setThreadExitHandler(new ThreadExitHandler());
            initParams.setSubnetListChangedListener(new SubnetListChangedListener());
            initParams.setSubnetAddedListener(new SubnetAddedListener());
            initParams.setSubnetRemovedListener(new SubnetRemovedListener());
            initParams.setNetworkAdapterChangedListener(new NetworkAdapterChangedListener());
            library = new Library();
            log.debug("OhNetService: library created");
            // Applies the current ohnetDebug, which may have been changed by updateProperty before
            // the library existed.
            library.setDebugLevel(ohnetDebug);
            library.initialise(initParams);
            log.debug("OhNetService: library initialized");
            // A non-loopback single subnet is applied as the library's current subnet once the
            // library is initialised; if no adapter has it, the setting is dropped.
            if (singleSubnet != null && ! LOOPBACK_SUBNET.equals(singleSubnet)) {
                NetworkAdapter thisAdapter = getSubnetAdapter(singleSubnet);
                if (thisAdapter != null) {
                    log.debug("OhNetService: setting library single subnet "
                                    + subnetIP);
                    library.setCurrentSubnet(thisAdapter);
                }
                else {
                    singleSubnet = null;
                }
            }
        }
    }

    /**
     * Returns the first adapter whose subnet equals the given one, or logs an error and returns
     * null. The subnet list is destroyed in finally on both paths.
     */
    private NetworkAdapter getSubnetAdapter(InetAddress subnet) {
        SubnetList subnetList = new SubnetList();
        try {
            for (int i=0; i<subnetList.size(); i++) {
                 NetworkAdapter thisAdapter = subnetList.getSubnet(i);
                 if (subnet.equals(thisAdapter.getSubnet())) {
                     return thisAdapter;
                 }
            }
            try {
                log.error(programName + ": subnet " + subnetIP
                                + " not found");
            } catch (LogErrorException e) {
                context.setServiceError(e);
            }
            return null;
        }
        finally {
            subnetList.destroy();
        }
    }

    /**
     * Closes the library only when no device, device factory, device list or device list factory
     * is recorded. Clearing all three references means the next create call builds a new library
     * and fresh stacks.
     */
    private synchronized void closeLibrary() {
        if (dvDevices.size() == 0 && deviceFactories.size() == 0 &&
            cpDeviceLists.size() == 0 && deviceListFactories.size() == 0) {
            if (library != null && ! isShutdown()) {
                log.debug("OhNetService: closing library");
                try {
                    // Pauses 200 ms before closing; an interrupt only cuts the pause short and the
                    // close still goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                library.close();
                log.debug("OhNetService: library closed");
                // Skipped after a fatal shutdown, so in that case the references stay set and the
                // library is not closed here.
                library = null;
                deviceStack = null;
                controlPointStack = null;
            }
        }
    }

    private synchronized void addDevice(DvDevice device) {
        log.debug("OhNetService: adding device to HashSet");
        dvDevices.add(device);
    }

    private synchronized void addDeviceList(ICpDeviceList deviceList, DeviceListListener deviceListListener) {
        log.debug("OhNetService: adding device list and listener to HashMap");
        cpDeviceLists.put(deviceList, deviceListListener);
    }

    /**
     * Receives ohNet log output, which can arrive in fragments, and joins the fragments per thread
     * into whole lines before writing them to the debug log. Messages starting with "ERROR:"
     * bypass the buffer and are printed at once.
     */
    private class LogOutput implements IMessageListener {
        /**
         * Partial line per calling thread; an entry exists only while that thread's line is still
         * missing its newline.
         */
        private Map<Thread,String> lines = new HashMap();

        public synchronized void message(String m) {
            try {
                Thread thisThread = Thread.currentThread();
                String lineText = lines.get(thisThread);
                // For example "abc" is stored, then "def\n" completes the line and "ohNet: abcdef"
                // is logged without the newline.
                if (lineText == null) {
                    if (m.startsWith("ERROR:")) {
                        log.print(m);
                        return;
                    }
                    else {
                        lineText = m;
                    }
                }
                else {
                    // A pending fragment is flushed as its own line before the error is printed,
                    // so the two outputs stay in order.
                    if (m.startsWith("ERROR:")) {
                        log.debugNoBuffer("ohNet: " + lineText);
                        lines.remove(thisThread);
                        log.print(m);
                        return;
                    }
                    else {
                        lineText += m;
                    }
                }
                int last = lineText.length()-1;
                if (last >= 0 && lineText.charAt(last) == '\n') {
                    log.debugNoBuffer("ohNet: " + lineText.substring(0,last));
                    lines.remove(thisThread);
                }
                else {
                    lines.put(thisThread, lineText);
                }
            } catch (Throwable t) {
                try {
                System.err.println(m);
                log.reportErrorEx("OhNetService: unable to write message to log",
                                                                   t);

                }
                catch (Throwable u) {
                    t.printStackTrace();
                    u.printStackTrace();
                }
                finally {
                    library.abortProcess();
                }
            }
        }
    }

    /**
     * Handles a fatal error from ohNet: marks the service shut down, logs the message as fatal
     * without trailing newlines, and aborts the process in finally whatever happens.
     */
    private class FatalErrorHandler implements IMessageListener {
        public synchronized void message(String m) {
            try {
                // Set first so that callers on other threads see the shutdown as soon as possible,
                // even while logging is still under way.
                setShutdown(true);
                // Backs up over every trailing newline; for "x\n\n" last ends at 0 and "x" is
                // logged, and a message made only of newlines logs an empty text.
                int last = m.length() - 1;
                while (last >= 0 && m.charAt(last) == '\n') {
                    last--;
                }
                log.fatalError("ohNet fatal error: " + m.substring(0,last+1));
            } catch (Throwable t) {
                try {
                System.err.println(m);
                t.printStackTrace();
                }
                catch (Throwable u) {
                    u.printStackTrace();
                }
            }
            finally {
                library.abortProcess();
            }
        }
    }

    private class ThreadExitHandler implements IThreadExitListener {
        public void threadExit() {
            log.debug("ThreadExitHandler: exiting thread "
                            + Thread.currentThread().getName());
        }
    }

    private class SubnetListChangedListener implements IChangeListener {
        public void notifyChange() {
                log.debug("SubnetListChangedListener: subnet list changed");
        }
    }

    /**
     * In automatic mode, with a control point running and no active subnet, the first non-loopback
     * subnet that appears becomes the current subnet.
     */
    private class SubnetAddedListener implements INetworkAdapterListener {
        public void notifyChange(NetworkAdapter networkAdapter) {
            InetAddress subnet = networkAdapter.getSubnet();
            String subnetIP = subnet.getHostAddress();
            log.debug("SubnetAddedListener: added subnet " + subnetIP);
            // controlPointStack, singleSubnet and cpActiveSubnet are read here without holding the
            // service lock.
            if (controlPointStack != null && singleSubnet == null) {
                if (!LOOPBACK_SUBNET.equals(subnet)) {
                    if (cpActiveSubnet == null) {
                        library.setCurrentSubnet(networkAdapter);
                        log.warning("Active subnet is " + subnetIP);
                        cpActiveSubnet = subnet;
                    }
                }
            }
        }
    }

    /**
     * In automatic mode, if the active subnet disappears, switches to the first non-loopback
     * adapter that remains; if only loopback is left, no subnet is marked active.
     */
    private class SubnetRemovedListener implements INetworkAdapterListener {
        public void notifyChange(NetworkAdapter networkAdapter) {
            InetAddress subnet = networkAdapter.getSubnet();
            String subnetIP = subnet.getHostAddress();
            log.debug("SubnetRemovedListener: removed subnet " + subnetIP);
            if (controlPointStack != null && singleSubnet == null) {
                // Removal of any subnet other than the active one changes nothing.
                if (subnet.equals(cpActiveSubnet)) {
                    NetworkAdapter currentAdapter = null;
                    SubnetList subnetList = new SubnetList();
                    try {
                        for (int i=0; i<subnetList.size(); i++) {
                            currentAdapter = subnetList.getSubnet(i);
                            Inet4Address nextSubnet = currentAdapter.getSubnet();
                            if (!LOOPBACK_SUBNET.equals(nextSubnet)) {
                                break;
                            }
                        }
                    }
                    finally {
                        subnetList.destroy();
                    }
                    // An empty subnet list leaves currentAdapter null, and neither the current
                    // subnet nor cpActiveSubnet is changed.
                    if (currentAdapter != null) {
                        Inet4Address nextSubnet = currentAdapter.getSubnet();
                        if (!LOOPBACK_SUBNET.equals(nextSubnet)) {
                            library.setCurrentSubnet(currentAdapter);
                            log.warning("Active subnet changed to " + nextSubnet.getHostAddress());
                            cpActiveSubnet = nextSubnet;
                        }
                        else {
                            log.warning("No subnet is active");
                            cpActiveSubnet = null;
                        }
                    }
                }
            }
        }
    }

    private class NetworkAdapterChangedListener implements INetworkAdapterListener {
        public void notifyChange(NetworkAdapter networkAdapter) {
            log.debug("NetworkAdapterChangedListener: changed adapter " + networkAdapter.getAddress().getHostAddress());
        }
    }

    /**
     * Single worker that runs queued Runnables in FIFO order. The thread ends when stopped, when
     * interrupted while waiting, or after the first action that throws; a Throwable other than
     * ActionException is reported first.
     */
    private class ActionThread extends Thread {
         private ArrayList<Runnable> actions = new ArrayList();

         public void run() {
             while (true) {
                 Runnable event = null;
                 // Checked once per loop, so stop takes effect between actions and does not cut
                 // short an action that is running.
                 if (isStopped()) {
                     return;
                 }
                 synchronized (this) {
                     while (actions.size() == 0) {
                         try {
                             wait();
                         } catch (InterruptedException e) {
                             return;
                         }
                     }
                     // Taken inside the lock and run outside it, so addAction can keep queuing
                     // while an action runs.
                     event = actions.remove(0);
                 }
                 try {
                     event.run();
                 }
                 catch(ActionException e) {
                     break;
                 }
                 catch(Throwable t) {
                     log.reportException(t);
                     break;
                 }
             }
         }

         public void addAction(Runnable event) {
             synchronized(this) {
                 actions.add(event);
                 notify();
             }
         }
    }

    /**
     * Runs each action once at or after its absolute time. The list is kept sorted by time, so the
     * thread only has to wait until the head is due or a new head is added. It ends on the same
     * conditions as ActionThread.
     */
    private class TimerThread extends Thread {
         private ArrayList<TimerAction> timerActions = new ArrayList();

         public void run() {
             while (true) {
                 TimerAction event = null;
                 if (isStopped()) {
                     return;
                 }
                 synchronized (this) {
                     while (true) {
                         // A wait time of 0 waits until notified
                         long sleepTimeMillis = 0;
                         // An empty list keeps the wait time at 0, which waits until notified;
                         // otherwise the thread waits until the head's time, then checks again,
                         // since a wake-up may be early or due to a new head.
                         if (timerActions.size() > 0) {
                             long currentTimeMillis = System.currentTimeMillis();
                             sleepTimeMillis = timerActions.get(0).getTimeMillis() - currentTimeMillis;
                             if (sleepTimeMillis <= 0) {
                                 event = timerActions.remove(0);
                                 break;
                             }
                         }
                         try {
                         wait(sleepTimeMillis);
                         } catch (InterruptedException e) {
                             return;
                         }
                     }
                 }
                 // Need try/catch because the Event might be one that throws the exception
                 try {
                     // Like the action thread, any exception from an action ends this thread, and
                     // later timed actions are not run.
                     event.getAction().run();
                 }
                 catch(ActionException e) {
                     break;
                 }
                 catch(Throwable t) {
                     log.reportException(t);
                     break;
                 }
             }
         }

         /**
          * Inserts by scanning from the end for the last entry whose time is not after the new
          * one, so equal times run in insertion order. For times [100, 200], adding 150 stops at
          * index 1 and gives [100, 150, 200].
          */
         public void addAction(Runnable event, long timeMillis) {
             TimerAction timerAction = new TimerAction(event, timeMillis);
             synchronized(this) {
                 // Find the correct place to insert the event, sorted by absolute time of occurrence
                 for (int i = timerActions.size(); i>0; i--) {
                     if (timeMillis >= timerActions.get(i-1).getTimeMillis()) {
                         timerActions.add(i,timerAction);
                         return;
                     }
                 }
                 timerActions.add(0,timerAction);
                 // Only a new head can shorten the current wait, so the thread is notified only
                 // when the action goes in at index 0.
                 notify();
             }
         }
    }

    /**
     * Pairs an action with the absolute time, in System.currentTimeMillis milliseconds, at which
     * it becomes due.
     */
    private class TimerAction {
         private Runnable action;
         private long timeMillis;

         public TimerAction(Runnable action, long timeMillis) {
             this.action = action;
             this.timeMillis = timeMillis;
         }

         public Runnable getAction() {
             return action;
         }

         public long getTimeMillis() {
             return timeMillis;
         }
    }

    /**
     * The only object handed out by getService; each method passes the call to the matching method
     * of the enclosing service, so locking and shutdown checks stay there.
     */
    private class Proxy implements OhNetActions {
        public IDvDeviceFactory createDeviceFactory() {
            return OhNetService.this.createDeviceFactory();
        }

        public void disposeDeviceFactory(
                        IDvDeviceFactory deviceFactory) {
            OhNetService.this.disposeDeviceFactory(deviceFactory);
        }

        public void disposeDevice(DvDevice device) {
            OhNetService.this.disposeDevice(device);
        }

        public ICpUpnpDeviceListFactory createDeviceListFactory() {
            return OhNetService.this.createDeviceListFactory();
        }

        public void disposeDeviceListFactory(
                ICpUpnpDeviceListFactory deviceListFactory) {
            OhNetService.this.disposeDeviceListFactory(deviceListFactory);
        }

        public void destroyDeviceList(ICpDeviceList deviceList) {
            OhNetService.this.destroyDeviceList(deviceList);
        }

        public int getMsearchTimeSecs() {
            return OhNetService.this.getMsearchTimeSecs();
        }

        public InetAddress getControlPointInetAddress() {
            return OhNetService.this.getControlPointInetAddress();
        }

        public void runAction(Runnable action) {
            OhNetService.this.runAction(action);
        }

        public void runAction(Runnable action, long timeMillis) {
            OhNetService.this.runAction(action, timeMillis);
        }

        public boolean isShutdown() {
            return OhNetService.this.isShutdown();
        }
    }

    /**
     * Wraps the library's device factory so each created device is recorded, keeping the library
     * open until disposeDevice removes it.
     */
    private class DeviceFactory implements IDvDeviceFactory {
        private DvDeviceFactory factory;

        public DeviceFactory() {
            // Reads deviceStack at construction, so it depends on createDeviceStack having run
            // first, as createDeviceFactory ensures.
            factory = new DvDeviceFactory(deviceStack);
        }

        public DvDevice createDevice(String udn) {
            log.debug("OhNetService: creating device");
            DvDevice device = factory.createDevice(udn);
            addDevice(device);
            return device;
        }

        public DvDevice createDeviceStandard(String udn) {
            log.debug("OhNetService: creating standard device");
            DvDevice device = factory.createDeviceStandard(udn);
            addDevice(device);
            return device;
        }

        public DvDevice createDeviceStandard(String udn, IResourceManager resourceManager) {
            log.debug("OhNetService: creating standard device with resource manager");
            DvDevice device = factory.createDeviceStandard(udn, resourceManager);
            addDevice(device);
            return device;
        }
    }

    /**
     * Wraps the library's list factory. Each list is created with a DeviceListListener around the
     * caller's listener, and the pair is recorded so destroyDeviceList can stop the wrapper and
     * the library stays open.
     */
    private class DeviceListFactory implements ICpUpnpDeviceListFactory {
        private CpUpnpDeviceListFactory factory;

        public DeviceListFactory() {
            // Reads controlPointStack at construction, so it depends on createControlPointStack
            // having run first.
            factory = new CpUpnpDeviceListFactory(controlPointStack);
        }

        public ICpDeviceList createListAll(ICpDeviceListListener listener) {
            log.debug("OhNetService: creating all device list");
            DeviceListListener deviceListListener = new DeviceListListener(listener, "ListAll");
            ICpDeviceList list = factory.createListAll(deviceListListener);
            addDeviceList(list, deviceListListener);
            return list;
        }

        public ICpDeviceList createListRoot(ICpDeviceListListener listener) {
            log.debug("OhNetService: creating root device list");
            DeviceListListener deviceListListener = new DeviceListListener(listener, "ListRoot");
            ICpDeviceList list = factory.createListRoot(deviceListListener);
            addDeviceList(list, deviceListListener);
            return list;
        }

        public ICpDeviceList createListUuid(String udn, ICpDeviceListListener listener) {
            log.debug("OhNetService: creating uuid device list");
            DeviceListListener deviceListListener = new DeviceListListener(listener, "ListUuid:" + udn);
            ICpDeviceList list = factory.createListUuid(udn, deviceListListener);
            addDeviceList(list, deviceListListener);
            return list;
        }

        public ICpDeviceList createListDeviceType(String domainName, String type, int version, ICpDeviceListListener listener) {
            log.debug("OhNetService: creating device type device list");
            DeviceListListener deviceListListener = new DeviceListListener(listener, "ListDeviceType:"
                            + domainName + ":" + type + version);
            ICpDeviceList list = factory.createListDeviceType(domainName, type, version, deviceListListener);
            addDeviceList(list, deviceListListener);
            return list;
        }

        public ICpDeviceList createListServiceType(String domainName, String type, int version, ICpDeviceListListener listener) {
            log.debug("OhNetService: creating service type device list");
            DeviceListListener deviceListListener = new DeviceListListener(listener, "ListServiceType:"
                            + domainName + ":" + type + version);
            ICpDeviceList list = factory.createListServiceType(domainName, type, version, deviceListListener);
            addDeviceList(list, deviceListListener);
            return list;
        }
    }

    /**
     * Forwards device-list callbacks to the caller's listener until stop is called, then drops
     * them. listType labels the log lines, for example "ListDeviceType:upnp.org:MediaRenderer1"
     * for domain "upnp.org", type "MediaRenderer" and version 1.
     */
    private class DeviceListListener implements ICpDeviceListListener {
        private ICpDeviceListListener userListener;
        private String listType;
        private boolean listenerStopped;

        public DeviceListListener(ICpDeviceListListener userListener, String listType) {
            this.userListener = userListener;
            this.listType = listType;
        }

        public void deviceAdded(CpDevice device) {
            if (isListenerStopped()) {
                return;
            }
            // The four attribute lookups are done only when debug logging is on, since they are
            // needed only for these log lines.
            if (log.isDebug()) {
                log.debug(listType + ": device added for udn " + device.getUdn() + ": " + device);
                String location = device.getAttribute("Upnp.Location").getValue();
                log.debug("Upnp.Location: " + location);
                String deviceXml = device.getAttribute("Upnp.DeviceXml").getValue();
                log.debug("Upnp.DeviceXml: " + deviceXml);
                String friendlyName = device.getAttribute("Upnp.FriendlyName").getValue();
                log.debug("Upnp.FriendlyName: " + friendlyName);
                String presentationUrl = device.getAttribute("Upnp.PresentationUrl").getValue();
                log.debug("Upnp.PresentationUrl: " + presentationUrl);
            }
            userListener.deviceAdded(device);
        }

        public void deviceRemoved(CpDevice device) {
            if (isListenerStopped()) {
                return;
            }
            log.debug(listType + ": device removed for udn " + device.getUdn() + ": " + device);
            userListener.deviceRemoved(device);
        }

        /**
         * Synchronized, like stop, so a callback on a library thread sees the flag once stop has
         * set it.
         */
        private synchronized boolean isListenerStopped() {
            return listenerStopped;
        }

        /**
         * Called by destroyDeviceList before the list is destroyed, so no callback reaches the
         * caller's listener during or after destruction.
         */
        public synchronized void stop() {
            log.debug(listType + ": stopping device list listener");
            listenerStopped = true;
        }
    }
}
