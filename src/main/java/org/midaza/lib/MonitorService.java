/*
 * Exposes the hosting runtime's status, properties, packages and log over two network service
 * providers built on the OpenHome Net device stack. getService hands out one lazily created
 * Monitor, and the runtime registers it as an event listener. When it receives the RuntimeActions
 * handle, Monitor builds a device from the OhNetService, attaches a MonitorProvider and a
 * LogProvider, then enables it. Runtime events go through synchronized update methods that cache
 * status strings and push them to provider properties. Remote action calls either read those
 * caches under the same lock or delegate to RuntimeActions, turning every exception into an
 * ActionError. stop() disposes the Monitor.
 */
package org.midaza.lib;

import java.util.ArrayList;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;
import org.midaza.ohnet.DvProviderMidazaOrgLog1;
import org.midaza.ohnet.DvProviderMidazaOrgMonitor1;
import org.openhome.net.device.ActionError;
import org.openhome.net.device.DvDevice;
import org.openhome.net.device.IDvDeviceFactory;
import org.openhome.net.device.IDvInvocation;

/**
 * Acts as a Component for lifecycle calls and as a Service that hands out its Monitor. Two locks
 * are used: monitorLock guards the Monitor instance and its disposed flag, and the instance lock
 * (synchronized methods and blocks on MonitorService.this) guards the cached status strings and
 * the log counters.
 */
public class MonitorService implements Component,Service
{
    /**
     * LOG_UPDATE_INTERVAL is in milliseconds, because it is compared with System.currentTimeMillis
     * values. ACTION_DEFAULT_CODE is the error code given to every ActionError whose source
     * exception carries no code of its own.
     */
    private static int LOG_UPDATE_INTERVAL = 50, ACTION_DEFAULT_CODE = 800;
    /**
     * ACTION_DEFAULT_MESSAGE replaces a null LogErrorException message. ACTION_FAILURE_MESSAGE is
     * prefixed to the toString of any other Throwable, so a NullPointerException with no message
     * is reported as "Action Failure: java.lang.NullPointerException".
     */
    private static String ACTION_DEFAULT_MESSAGE = "Action Error", ACTION_FAILURE_MESSAGE = "Action Failure: ";

    private Log log;
    private Context context;
    private Monitor monitor;
    /**
     * Set to true by stop() right after dispose, and cleared by every getService call, so one
     * Monitor object is disposed at most once per hand-out.
     */
    private boolean monitorDisposed;
    /**
     * Assigned in Monitor.createDevice before either provider is built, and nulled at the end of
     * Monitor.dispose. The isShutdown guards that publish properties run only after
     * monitorProvider has been assigned, which is after this field is set.
     */
    private OhNetActions ohnet;
    private MonitorProvider monitorProvider;
    private LogProvider logProvider;
    /**
     * Stays null until Monitor.listenerAdded(RuntimeActions) runs. updateContextStatus,
     * updateComponentStatus and all provider actions dereference it, so they must not run before
     * that event.
     */
    private RuntimeActions runtime;

    /**
     * logDataAvailable is the newest log length reported by the runtime. logDataScheduled is the
     * length that has been pushed or queued for a deferred push. logDataNotified is the last
     * length actually set on the LogProvider property. logStart is the last start position
     * received.
     */
    private int logDataAvailable, logDataScheduled, logDataNotified, logStart;
    /**
     * nextLogDataLengthUpdate holds the absolute millisecond time of a pending deferred push, and
     * is 0 when none is pending. lastLogDataLengthUpdate is the time of the last rate-limited
     * push.
     */
    private long nextLogDataLengthUpdate, lastLogDataLengthUpdate;

    /**
     * Hold the comma-separated lists last fetched from the runtime. They are rewritten by
     * updateContextStatus and updateComponentStatus, and the provider actions read them under the
     * instance lock. Both stay null until the first refresh.
     */
    private String allContextStatus, allComponentStatus;
    /**
     * Volatile because updateProperty writes it while holding the instance lock, but
     * getPropertyUpdates reads it without any lock.
     */
    private volatile String propertyUpdates;
    /**
     * Holds one entry per distinct property name, in the order the names were first seen. Entries
     * are updated in place and never removed.
     */
    private ArrayList<PropertyUpdate> propertyUpdateList = new ArrayList<PropertyUpdate>();

    /**
     * Kept separate from the instance lock, so handing out or disposing the Monitor never waits on
     * the property-update and log bookkeeping.
     */
    private Object monitorLock = new Object();


    /**
     * Component Interface
     */
    public void init(Log log, Context context)
    {
        // log and context are stored here and later used by Monitor, so init must run before
        // getService's Monitor receives runtime events.
        this.log = log;
        this.context = context;
    }

    /**
     * Left empty: the device and providers are created when the runtime calls
     * Monitor.listenerAdded with RuntimeActions, not at component start.
     */
    public void start()
    {
    }

    public void stop()
    {
        synchronized (monitorLock)
        {
            // Skips the call when no Monitor was ever handed out or it is already disposed. A
            // later getService clears the flag, so the same object can be disposed again after
            // being reused.
            if (monitor != null && !monitorDisposed)
            {
                monitor.dispose();
                monitorDisposed = true;
            }
        }
    }

    /**
     * Service Interface
     */
    public Object getService()
    {
        // Creates the Monitor on the first call and returns that same instance afterwards. The
        // disposed flag is cleared even when the instance already exists, because handing it out
        // again makes it live once more.
        synchronized (monitorLock)
        {
            if (monitor == null)
            {
                monitor = new Monitor();
            }
            monitorDisposed = false;
            return monitor;
        }
    }

    public String getComponentName()
    {
        return "monitor";
    }

    public String getContextName()
    {
        return "monitorContext";
    }

    /**
     * Rebuilds the whole "name:time,name:time" snapshot on each call, stamping the named property
     * with the current time. For example, with list [a.x:100], an update of b.y at 200 yields
     * "a.x:100,b.y:200". A later update of a.x at 300 yields "a.x:300,b.y:200".
     */
    private synchronized void updateProperty(String property)
    {
        // The timestamp is the decimal text of System.currentTimeMillis, so every entry shares one
        // time format.
        String time = "";
        time += (System.currentTimeMillis());
        StringBuilder updates = new StringBuilder(); 
        PropertyUpdate pu;

        boolean propertyUpdated = false;
        // Walks every entry so the output keeps first-seen order. The matching entry gets its new
        // time before it is appended, so the snapshot already shows the fresh value.
        for (int i = 0; i < propertyUpdateList.size(); i++)
        {
            pu = propertyUpdateList.get(i);
            // property must be non-null. The only caller, Monitor.propertyUpdated, always passes a
            // concatenated string.
            if (property.equals(pu.getProperty()))
            {
                pu.setTime(time);
                propertyUpdated = true;
            }
            if (updates.length() > 0)
            {
                updates.append(',');
            }
            updates.append(pu.getProperty());
            updates.append(':');
            updates.append(pu.getTime());
        }
        // A name not yet in the list is added at the end, both in the list and in the text, with a
        // separating comma unless it is the first entry.
        if (!propertyUpdated)
        {
            pu = new PropertyUpdate(property, time);
            propertyUpdateList.add(pu);
            if (updates.length() > 0)
            {
                updates.append(',');
            }
            updates.append(property+":"+time);
        }

        // Stored even when no provider exists, so the GetPropertyUpdates action still returns the
        // latest snapshot.
        propertyUpdates = updates.toString();
        if (monitorProvider != null && !ohnet.isShutdown())
        {
            log.trace("Monitor: setting property PropertyUpdates");
            log.trace(" new value: " + propertyUpdates);
            monitorProvider.setPropertyPropertyUpdates(propertyUpdates);
        }
    }

    /**
     * Rate-limits pushes of the LogDataLength property made through this method. For example, with
     * a push at time 1000, a report at 1020 schedules a deferred push for 1050. A report at 1030
     * only raises logDataScheduled, because that push is already pending. The deferred run then
     * publishes whatever logDataAvailable holds when it executes.
     */
    private synchronized void updateLogDataLength(int dataLength)
    {
        logDataAvailable = dataLength;

        // Acts only when the reported length exceeds what is already pushed or queued. An equal or
        // smaller length is recorded in logDataAvailable but is not published here.
        if (logProvider != null && logDataScheduled < logDataAvailable)
        {
            long currentTime = System.currentTimeMillis();

            // A deferred push is already pending, so raising logDataScheduled is enough:
            // UpdateLogDataLength reads logDataAvailable when it runs.
            if (nextLogDataLengthUpdate > 0)
            {
                logDataScheduled = logDataAvailable;
            }
            else if (currentTime >= lastLogDataLengthUpdate + LOG_UPDATE_INTERVAL)
            {
                logDataScheduled = logDataAvailable;
                logProvider.setPropertyLogDataLength(logDataAvailable);
                logDataNotified = logDataAvailable;
                lastLogDataLengthUpdate = currentTime;
            }
            else
            {
                // Sets the deferred run to the first moment the interval allows, measured from the
                // last push rather than from now. This keeps the spacing at LOG_UPDATE_INTERVAL.
                nextLogDataLengthUpdate = lastLogDataLengthUpdate + LOG_UPDATE_INTERVAL;
                logDataScheduled = logDataAvailable;
                ohnet.runAction(new UpdateLogDataLength(), nextLogDataLengthUpdate);
            }
        }
    }

    /**
     * Publishes the start position only when it moves forward. A smaller value still replaces
     * logStart, and the next larger value is then published.
     */
    private synchronized void updateLogStart(int start)
    {
        int oldValue = logStart;
        logStart = start;
        if (logProvider != null)
        {
            if (oldValue < logStart)
            {
                logProvider.setPropertyLogStart(logStart);
            }
        }
    }

    /**
     * Forwards the level unchanged, with no rate limiting. It is dropped when the LogProvider does
     * not exist.
     */
    private synchronized void updateLogLevel(String level)
    {
        if (logProvider != null)
        {
            logProvider.setPropertyLogLevel(level);
        }
    }

    /**
     * Refreshes the cache from the runtime before checking the provider, so actions read current
     * data even while no device exists. The previous value is kept only for the trace output.
     */
    private synchronized void updateContextStatus()
    {
        String prev = allContextStatus;
        allContextStatus = runtime.getAllContextStatus();
        if (monitorProvider != null && !ohnet.isShutdown())
        {
            log.trace("Monitor: setting property AllContextStatus");
            log.trace(" previous value: " + prev);
            log.trace(" new value: " + allContextStatus);
            monitorProvider.setPropertyAllContextStatus(allContextStatus);
        }
    }

    /**
     * Works like updateContextStatus, but for the component list, which getComponentStatus parses
     * in groups of four fields.
     */
    private synchronized void updateComponentStatus()
    {
        String prev = allComponentStatus;
        allComponentStatus = runtime.getAllComponentStatus();
        if (monitorProvider != null && !ohnet.isShutdown())
        {
            log.trace("Monitor: setting property AllComponentStatus");
            log.trace(" previous value: " + prev);
            log.trace(" new value: " + allComponentStatus);
            monitorProvider.setPropertyAllComponentStatus(allComponentStatus);
        }
    }

    private String getAdapterIP(int adapterIP)
    {
        return String.format("%d.%d.%d.%d", (adapterIP >>> 24) & 0xff, (adapterIP >>> 16) & 0xff,
            (adapterIP >>> 8) & 0xff, adapterIP & 0xff);
    }


    /**
     * Private Classes
     */
    private class PropertyUpdate
    {
        /**
         * Pairs a property name with the text timestamp of its last update. Only the time can
         * change after construction.
         */
        private String property;
        private String time;

        public PropertyUpdate(String property, String time)
        {
            this.property = property;
            this.time = time;
        }

        public String getProperty()
        {
            return property;
        }

        public String getTime()
        {
            return time;
        }
        public void setTime(String time)
        {
            this.time = time;
        }
    }

    /**
     * Performs the deferred LogDataLength push queued by updateLogDataLength. It takes the
     * instance lock, the same one the synchronized methods use, so its counter updates cannot
     * interleave with theirs.
     */
    private class UpdateLogDataLength implements Runnable
    {
        public void run()
        {
            synchronized (MonitorService.this)
            {
                // Does nothing when the LogProvider has been released by Monitor.dispose.
                if (logProvider != null)
                {
                    long currentTime = System.currentTimeMillis();

                    // Publishes the length current at run time, which may be newer than the value
                    // that caused the scheduling.
                    logDataScheduled = logDataAvailable;

                    logProvider.setPropertyLogDataLength(logDataAvailable);
                    logDataNotified = logDataAvailable;
                    lastLogDataLengthUpdate  = currentTime;
                    // Clearing the pending marker lets the next report push at once or schedule a
                    // new deferred run.
                    nextLogDataLengthUpdate = 0;
                }
            }
        }
    }

    /**
     * Publishes the log length, start position and level as properties, and serves log actions by
     * querying the runtime directly.
     */
    private class LogProvider extends DvProviderMidazaOrgLog1
    {
        /**
         * Each property is enabled before it is first set, and the actions are enabled only after
         * the initial values are in place.
         */
        public LogProvider(DvDevice aDevice)
        {
            super(aDevice);

            enablePropertyLogDataLength();
            enablePropertyLogStart();
            enablePropertyLogLevel();

            // The initial length and start are read and published under the instance lock. The
            // counters then match what was sent even if a log update arrives concurrently.
            synchronized (MonitorService.this)
            {
                logDataScheduled = logDataAvailable;
                setPropertyLogDataLength(logDataAvailable);
                logDataNotified = logDataAvailable;
                setPropertyLogStart(logStart);
            }
            // The level comes straight from the runtime, outside the lock, because no cached level
            // is kept.
            setPropertyLogLevel(runtime.getLogLevel());

            enableActionGetLogDataLength();
            enableActionGetLogData();
            enableActionGetLogStart();
            enableActionSetLogStart();
            enableActionGetLogLevel();
        }

        /**
         * The isDebug guard avoids building the request description when debug output is off. The
         * same pattern appears in every action below.
         */
        protected long getLogDataLength(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Log action: GetLogDataLength",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            // Reads the runtime's live length, not logDataAvailable, so the answer can be newer
            // than the published, rate-limited property.
            long dataLength = runtime.getLogDataLength();

            if (log.isDebug())
            {
                log.debug(new String[]{"Log response: GetLogDataLength", " DataLength=" + dataLength});
            }

            return dataLength;
        }

        /**
         * start and length are narrowed from long to int by cast before the runtime call. NUL
         * characters in the returned text are replaced with spaces. No exception mapping is done
         * here.
         */
        protected String getLogData(IDvInvocation invocation, long start, long length)
        {
            return runtime.getLogData((int)start, (int)length).replace('\0',' ');
        }

        /**
         * Answers from the runtime's current start position, not from the cached logStart field.
         */
        protected long getLogStart(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Log action: GetLogStart",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            long startPosition = runtime.getLogStart();

            if (log.isDebug())
            {
                log.debug(new String[]{"Log response: GetLogStart", " StartPosition=" + startPosition});
            }

            return startPosition;
        }

        /**
         * Passes the new start to the runtime after narrowing it to int. The LogStart property
         * changes later, when the runtime reports the start through logUpdateStart.
         */
        protected void setLogStart(IDvInvocation invocation, long startPosition)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Log action: SetLogStart",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " StartPosition=" + startPosition});
            }

            // A LogErrorException becomes an ActionError with no message or code. Any other
            // exception is not caught here.
            try
            {
                runtime.setLogStart((int)startPosition);
            }
            catch (LogErrorException e)
            {
                throw (new ActionError());
            }

            log.debug("Log action complete: SetLogStart");
        }

        /**
         * Reads the level from the runtime on each call. The LogLevel property, by contrast, only
         * changes through logUpdateLevel events.
         */
        protected String getLogLevel(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Log action: GetLogLevel",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String logLevel = runtime.getLogLevel();

            if (log.isDebug())
            {
                log.debug(new String[]{"Log response: GetLogLevel", " Level=" + logLevel});
            }

            return logLevel;
        }
    }

    /**
     * Publishes the cached context, component and property-update lists as properties, and maps
     * each remote action to a RuntimeActions call or a cache read.
     */
    private class MonitorProvider extends DvProviderMidazaOrgMonitor1
    {
        public MonitorProvider(DvDevice aDevice)
        {
            super(aDevice);

            // These refreshes run while monitorProvider is still null, because the field is
            // assigned only after this constructor returns. They therefore only fill the caches,
            // and the setProperty calls below publish the values.
            updateContextStatus();
            updateComponentStatus();

            enablePropertyAllContextStatus();
            setPropertyAllContextStatus(allContextStatus);
            enablePropertyAllComponentStatus();
            setPropertyAllComponentStatus(allComponentStatus);
            enablePropertyPropertyUpdates();
            // PropertyUpdates starts empty and LogDataLength starts at 0 whatever the current
            // state. Later updateProperty calls replace the first of these.
            setPropertyPropertyUpdates("");
            enablePropertyLogDataLength();
            setPropertyLogDataLength(0l);

            enableActionStartContext();
            enableActionStopContext();
            enableActionStopRuntime();
            enableActionRelaunchRuntime();
            enableActionGetAllContextStatus();
            enableActionGetAllComponentStatus();
            enableActionGetContextStatus();
            enableActionGetComponentStatus();
            enableActionGetContextComponentStatusList();
            enableActionGetComponentContextStatus();
            enableActionGetHostAndPort();
            enableActionGetAboutInfo();
            enableActionGetErrorInfo();
            enableActionGetProperty();
            enableActionSetProperty();
            enableActionSaveProperty();
            enableActionGetRuntimeVersion();
            enableActionGetAllModuleStatus();
            enableActionGetModuleStatus();
            enableActionGetAllPackageStatus();
            enableActionGetPackageStatus();
            enableActionGetAllPackageProperties();
            enableActionGetPackageProperty();
            enableActionGetPackageAboutInfo();
            enableActionCheckPackage();
            enableActionInstallPackage();
            enableActionReplacePackage();
            enableActionRemovePackage();
            enableActionUndoPackage();
            enableActionGetPropertyUpdates();
            enableActionGetLogData();
        }

        /**
         * Shows the error mapping used by most actions. A RuntimeActionException keeps its own
         * message and code. A LogErrorException keeps its message, or uses the default when it is
         * null, with the default code. Any other Throwable becomes the failure prefix plus its
         * toString, with the default code. Java picks the first catch clause that matches, so the
         * clause order decides which mapping applies.
         */
        protected void startContext(IDvInvocation invocation, String contextName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: StartContext",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ContextName=" + contextName});
            }

            try
            {
                // Returns once the runtime call does. Status changes reach clients through the
                // context events that refresh the AllContextStatus property, not through this
                // action.
                runtime.startContext(contextName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: StartContext");
        }

        /**
         * Uses the same error mapping as startContext. The stop is delegated entirely to the
         * runtime.
         */
        protected void stopContext(IDvInvocation invocation, String contextName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: StopContext",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ContextName=" + contextName});
            }

            try
            {
                runtime.stopContext(contextName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: StopContext");
        }

        /**
         * Has no RuntimeActionException clause, so every failure is reported through the
         * LogErrorException or Throwable branch with the default code.
         */
        protected void stopRuntime(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: StopRuntime",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            try
            {
                runtime.stopRuntime();
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: StopRuntime");
        }

        /**
         * Error handling matches stopRuntime: only the LogErrorException and Throwable branches
         * apply.
         */
        protected void relaunchRuntime(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: RelaunchRuntime",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            try
            {
                runtime.relaunchRuntime();
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: RelaunchRuntime");
        }

        /**
         * Answers from the cached list under the instance lock, without querying the runtime. The
         * reply matches the last refresh made by a context event or by provider construction.
         */
        protected String getAllContextStatus(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAllContextStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String contextStatusList = "";
            try
            {
                synchronized (MonitorService.this)
                {
                    contextStatusList = allContextStatus;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAllContextStatus",
                    " ContextStatusList=" + contextStatusList});
            }

            return contextStatusList;
        }

        /**
         * Returns the cached component list under the instance lock, like getAllContextStatus, so
         * it reflects the last component event.
         */
        protected String getAllComponentStatus(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAllComponentStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String componentStatusList = "";
            try
            {
                synchronized (MonitorService.this)
                {
                    componentStatusList = allComponentStatus;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAllComponentStatus",
                    " ComponentStatusList=" + componentStatusList});
            }

            return componentStatusList;
        }

        /**
         * Treats the cached list as alternating name,status fields and returns the matching
         * "name,status" pair, or "" when there is none. For "ctxA,running,ctxB,stopped" and ctxB,
         * the first pair spans 0 to 12 and does not match. start then moves to 13, end1 to 17, and
         * end2 runs to the length 25, giving "ctxB,stopped".
         */
        protected String getContextStatus(IDvInvocation invocation, String contextName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetContextStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ContextName=" + contextName});
            }

            String contextStatus = "";
            try
            {
                synchronized (MonitorService.this)
                {
                    int start = 0, end1, end2;

                    while (true)
                    {
                        // Without a comma after start, no complete pair remains, so the search
                        // ends and the result stays "".
                        end1 = allContextStatus.indexOf(',', start);
                        if (end1 == -1)
                        {
                            break;
                        }

                        // The pair's status runs to the next comma, or to the end of the string
                        // for the last pair.
                        end2 = allContextStatus.indexOf(',', end1 + 1);
                        if (end2 == -1)
                        {
                            end2 = allContextStatus.length();
                        }
                        if (contextName.equals(allContextStatus.substring(start, end1)))
                        {
                            contextStatus  = allContextStatus.substring(start, end2);
                            break;
                        }
                        // Skips past the comma that ends the current pair to reach the next name.
                        start = end2 + 1;
                    }
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetContextStatus",
                    " ContextStatus=" + contextStatus});
            }

            return contextStatus;
        }

        /**
         * Treats the cached list as groups of four comma-separated fields, matches on the first
         * field and returns the whole group. For "a,1,x,up,b,2,y,down" and b, the first group ends
         * at index 8. The second starts at 9 and runs to the length 19, giving "b,2,y,down".
         */
        protected String getComponentStatus(IDvInvocation invocation, String componentName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetComponentStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ComponentName=" + componentName});
            }

            String componentStatus = "";
            try
            {
                synchronized (MonitorService.this)
                {
                    int start = 0, end1, end2, end3, end4;

                    while (true)
                    {
                        // Needs three commas after start to have a complete group. A trailing
                        // group with fewer fields ends the search with "".
                        end1 = allComponentStatus.indexOf(',', start);
                        if (end1 == -1)
                        {
                            break;
                        }
                        end2 = allComponentStatus.indexOf(',', end1 + 1);
                        if (end2 == -1)
                        {
                            break;
                        }
                        end3 = allComponentStatus.indexOf(',', end2 + 1);
                        if (end3 == -1)
                        {
                            break;
                        }

                        // The fourth field ends at the next comma, or at the end of the string for
                        // the last group.
                        end4 = allComponentStatus.indexOf(',', end3 + 1);
                        if (end4 == -1)
                        {
                            end4 = allComponentStatus.length();
                        }

                        if (componentName.equals(allComponentStatus.substring(start, end1)))
                        {
                            componentStatus  = allComponentStatus.substring(start, end4);
                            break;
                        }
                        start = end4 + 1;
                    }
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetComponentStatus",
                    " ComponentStatus=" + componentStatus});
            }

            return componentStatus;
        }

        /**
         * Unlike the two single-item lookups above, this asks the runtime directly instead of
         * parsing a cache.
         */
        protected String getContextComponentStatusList(IDvInvocation invocation, String contextName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetContextComponentStatusList",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ContextName=" + contextName});
            }

            String componentStatusList = "";
            try
            {
                componentStatusList = runtime.getContextComponentStatusList(contextName);
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetContextComponentStatusList",
                    " ComponentStatusList=" + componentStatusList});
            }

            return componentStatusList;
        }

        /**
         * Delegates to the runtime with no cache involved. It uses the same LogErrorException and
         * Throwable mapping as the other status reads.
         */
        protected String getComponentContextStatus(IDvInvocation invocation, String componentName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetComponentContextStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ComponentName=" + componentName});
            }

            String contextStatus = "";
            try
            {
                contextStatus = runtime.getComponentContextStatus(componentName);
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetComponentContextStatus",
                    " ContextStatus=" + contextStatus});
            }

            return contextStatus;
        }

        protected String getHostAndPort(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetHostAndPort",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String hostAndPort = "";
            try
            {
                String uriPrefix = invocation.getResourceUriPrefix();
                // When no '/' follows index 7, indexOf returns -1 and substring throws. The
                // Throwable branch then reports that as an ActionError.
                hostAndPort = uriPrefix.substring(7, uriPrefix.indexOf('/', 7));
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetHostAndPort",
                    " HostAndPort=" + hostAndPort});
            }

            return hostAndPort;
        }

        /**
         * One of the actions that passes the runtime's own code through when a
         * RuntimeActionException is thrown.
         */
        protected String getAboutInfo(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAboutInfo",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String aboutInfo = "";
            try
            {
                aboutInfo = runtime.getAboutInfo();
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAboutInfo",
                    " AboutInfo=" + aboutInfo});
            }

            return aboutInfo;
        }

        /**
         * A null from the runtime is returned as "", so the action always yields a string.
         */
        protected String getErrorInfo(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetErrorInfo",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String errorInfo = "";
            try
            {
                String info = runtime.getErrorInfo();
                if (info != null)
                {
                    errorInfo = info;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetErrorInfo",
                    " ErrorInfo=" + errorInfo});
            }

            return errorInfo;
        }

        /**
         * A missing value (null from the runtime) is returned as an empty string, which makes it
         * look the same as a property whose value is empty.
         */
        protected String getProperty(IDvInvocation invocation, String componentName, String propertyName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetProperty",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ComponentName=" + componentName +
                    " PropertyName=" + propertyName});
            }

            String propertyValue = "";
            try
            {
                String value = runtime.getProperty(componentName, propertyName);
                if (value != null)
                {
                    propertyValue = value;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetProperty",
                    " PropertyValue=" + propertyValue});
            }

            return propertyValue;
        }


        /**
         * The runtime's return value is passed back as the action result. A non-null message is
         * sent to the client as ordinary output, not as an ActionError, and null becomes "".
         */
        protected String setProperty(IDvInvocation invocation, String componentName, String propertyName, String propertyValue)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: SetProperty",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ComponentName=" + componentName +
                    " PropertyName=" + propertyName +
                    " PropertyValue=" + propertyValue});
            }

            String errorMsg = "";
            try
            {
                String msg = runtime.setProperty(componentName, propertyName, propertyValue);
                if (msg != null)
                {
                    errorMsg = msg;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: SetProperty",
                    " ErrorMsg=" + errorMsg});
            }

            return errorMsg;
        }

        /**
         * Follows the same contract as setProperty: the runtime's message, or "", is returned as
         * output rather than thrown.
         */
        protected String saveProperty(IDvInvocation invocation, String componentName, String propertyName, String propertyValue)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: SaveProperty",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ComponentName=" + componentName +
                    " PropertyName=" + propertyName +
                    " PropertyValue=" + propertyValue});
            }

            String errorMsg = "";
            try
            {
                String msg = runtime.saveProperty(componentName, propertyName, propertyValue);
                if (msg != null)
                {
                    errorMsg = msg;
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: SaveProperty",
                    " ErrorMsg=" + errorMsg});
            }

            return errorMsg;
        }

        /**
         * Returns whatever version text the runtime reports. Only thrown exceptions are mapped.
         */
        protected String getRuntimeVersion(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetRuntimeVersion",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String runtimeVersion = "";
            try
            {
                runtimeVersion = runtime.getRuntimeVersion();
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetRuntimeVersion",
                    " RuntimeVersion=" + runtimeVersion});
            }

            return runtimeVersion;
        }

        /**
         * Passes a RuntimeActionException's own code through, like the other module and package
         * actions below.
         */
        protected String getAllModuleStatus(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAllModuleStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String moduleStatusList = "";
            try
            {
                moduleStatusList = runtime.getAllModuleStatus();
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAllModuleStatus",
                    " ModuleStatusList=" + moduleStatusList});
            }

            return moduleStatusList;
        }

        /**
         * Delegates the lookup for one module to the runtime. No cache or parsing is involved.
         */
        protected String getModuleStatus(IDvInvocation invocation, String moduleName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetModuleStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ModuleName=" + moduleName});
            }

            String moduleStatus = "";
            try
            {
                moduleStatus = runtime.getModuleStatus(moduleName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetModuleStatus",
                    " ModuleStatus=" + moduleStatus});
            }

            return moduleStatus;
        }

        /**
         * Like getAllModuleStatus, this reads live from the runtime rather than from a cached
         * list.
         */
        protected String getAllPackageStatus(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAllPackageStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String packageStatusList = "";
            try
            {
                packageStatusList = runtime.getAllPackageStatus();
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAllPackageStatus",
                    " PackageStatusList=" + packageStatusList});
            }

            return packageStatusList;
        }

        protected String getPackageStatus(IDvInvocation invocation, String packageName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetPackageStatus",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName});
            }

            String packageStatus = "";
            try
            {
                packageStatus = runtime.getPackageStatus(packageName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetPackageStatus",
                    " PackageStatus=" + packageStatus});
            }

            return packageStatus;
        }

        /**
         * propertyNames is passed unchanged to the runtime, which decides how the names are
         * separated.
         */
        protected String getAllPackageProperties(IDvInvocation invocation, String propertyNames)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetAllPackageProperties",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PropertyNames=" + propertyNames});
            }

            String propertyList = "";
            try
            {
                propertyList = runtime.getAllPackageProperties(propertyNames);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetAllPackageProperties",
                    " PackagePropertyList=" + propertyList});
            }

            return propertyList;
        }

        /**
         * Returns the runtime's value as is. Unlike getProperty, a null result is not replaced
         * with "".
         */
        protected String getPackageProperty(IDvInvocation invocation, String packageName, String propertyName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetPackageProperty",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName +
                    " PropertyName=" + propertyName});
            }

            String propertyValue = "";
            try
            {
                propertyValue = runtime.getPackageProperty(packageName, propertyName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetPackageProperty",
                    " PropertyValue=" + propertyValue});
            }

            return propertyValue;
        }

        /**
         * Delegates straight to the runtime and applies the same mapping as the other package
         * actions.
         */
        protected String getPackageAboutInfo(IDvInvocation invocation, String packageName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetPackageAboutInfo",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName});
            }

            String aboutInfo = "";
            try
            {
                aboutInfo = runtime.getPackageAboutInfo(packageName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetPackageAboutInfo",
                    " PackageAboutInfo=" + aboutInfo});
            }

            return aboutInfo;
        }

        /**
         * Produces no output: success is a normal return, and any failure reaches the client as an
         * ActionError.
         */
        protected void checkPackage(IDvInvocation invocation, String packageName, String requiredPackages, String conflictPackages)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: CheckPackage",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName +
                    " RequiredPackages=" + requiredPackages +
                    " ConflictPackages=" + conflictPackages});
            }

            try
            {
                runtime.checkPackage(packageName, requiredPackages, conflictPackages);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: CheckPackage");
        }

        /**
         * Passes the package name and both URL paths unchanged to the three-argument runtime
         * install.
         */
        protected void installPackage(IDvInvocation invocation, String packageName, String packageUrlPath, String moduleUrlPath)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: InstallPackage",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName +
                    " PackageURLPath=" + packageUrlPath +
                    " ModuleURLPath=" + moduleUrlPath});
            }

            try
            {
                runtime.installPackage(packageName, packageUrlPath, moduleUrlPath);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: InstallPackage");
        }

        /**
         * Implemented with the four-argument runtime install, passing removalPackage as the extra
         * argument.
         */
        protected void replacePackage(IDvInvocation invocation, String packageName, String packageUrlPath, String moduleUrlPath, String removalPackage)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: ReplacePackage",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName +
                    " PackageURLPath=" + packageUrlPath +
                    " ModuleURLPath=" + moduleUrlPath +
                    " RemovalPackage=" + removalPackage});
            }

            try
            {
                runtime.installPackage(packageName, packageUrlPath, moduleUrlPath, removalPackage);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: ReplacePackage");
        }

        /**
         * Returns nothing on success. Failures follow the same mapping as the other package
         * actions.
         */
        protected void removePackage(IDvInvocation invocation, String packageName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: RemovePackage",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName});
            }

            try
            {
                runtime.removePackage(packageName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: RemovePackage");
        }

        /**
         * Same shape as removePackage, but calls the runtime's undo.
         */
        protected void undoPackage(IDvInvocation invocation, String packageName)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: UndoPackage",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " PackageName=" + packageName});
            }

            try
            {
                runtime.undoPackage(packageName);
            }
            catch (RuntimeActionException e)
            {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            log.debug("Monitor action complete: UndoPackage");
        }

        /**
         * Returns an empty string for every request. Log text is served by the LogProvider's
         * getLogData, which reads from the runtime.
         */
        protected String getLogData(IDvInvocation invocation, long startPositionInput, long lengthInput)
        {
            return "";
        }

        /**
         * Reads the volatile snapshot without taking the instance lock. Before the first property
         * update the field is null, and the action returns "".
         */
        protected String getPropertyUpdates(IDvInvocation invocation)
        {
            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor action: GetPropertyUpdates",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" +
                        String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())});
            }

            String propertyUpdatesList = "";
            try
            {
                propertyUpdatesList = propertyUpdates;
                if (propertyUpdatesList == null)
                {
                    propertyUpdatesList = "";
                }
            }
            catch (LogErrorException e)
            {
                String m = e.getMessage();
                throw new ActionError((m != null ? m : ACTION_DEFAULT_MESSAGE), ACTION_DEFAULT_CODE);
            }
            catch (Throwable t)
            {
                throw new ActionError(ACTION_FAILURE_MESSAGE + t, ACTION_DEFAULT_CODE);
            }

            if (log.isDebug())
            {
                log.debug(new String[]{
                    "Monitor response: GetPropertyUpdates",
                    " PropertyUpdatesList=" + propertyUpdatesList});
            }

            return propertyUpdatesList;
        }
    }

    /**
     * Receives runtime events. It creates the device on listenerAdded(RuntimeActions), forwards
     * log and property events to the outer update methods, and refreshes the whole status cache on
     * each context or component event.
     */
    private class Monitor implements RuntimeEvents
    {
        private DvDevice device;
        /**
         * Becomes true after the first createDevice has read the ohnet port and subnet. Later
         * calls compare against those values.
         */
        private boolean ohnetStarted;
        private String ohnetPort, ohnetSubnet;

        /**
         * On a repeat call it rereads the ohnet port and subnet and restarts OhNetService when
         * either changed, before fetching the service, so the new device is built on the restarted
         * stack. On the first call the settings are read after the service is fetched.
         */
        private void createDevice()
        {
            log.debug("Monitor: createDevice");

            if (ohnetStarted)
            {
                String port = ohnetPort;
                String subnet = ohnetSubnet;

                readOhnetProperties();

                log.debug("Monitor: ohnetPort=" + ohnetPort + " lastOhnetPort=" + port);
                log.debug("Monitor: ohnetSubnet=" + ohnetSubnet + " lastOhnetSubnet=" + subnet);
                // Both values are non-null here, because readOhnetProperties turns missing
                // properties into "".
                if (!ohnetPort.equals(port) || !ohnetSubnet.equals(subnet))
                {
                    context.restartService("org.midaza.lib.OhNetService");
                }
            }

            ohnet = context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
            if (!ohnetStarted)
            {
                readOhnetProperties();
                ohnetStarted = true;
            }

            IDvDeviceFactory factory = ohnet.createDeviceFactory();

            // An error recorded on OhNetService is copied onto this service's context, so it is
            // reported for the monitor too.
            LogErrorException logErrorException = context.getServiceError("org.midaza.lib.OhNetService");
            if (logErrorException != null)
            {
                context.setServiceError(logErrorException);
            }

            // Reuses the stored udn when one exists. Otherwise it generates a random UUID and
            // stores it with setLocalProperty, so later reads of the udn property return the same
            // value.
            String udn = context.getProperty("udn", MonitorService.this);
            if (udn == null)
            {
                udn = UUID.randomUUID().toString();
                context.setLocalProperty("udn", udn, MonitorService.this);
            }

            log.debug("Monitor: creating device "+udn);
            device = factory.createDeviceStandard(udn);

            // The factory is released as soon as the device exists. The device itself is released
            // later, in dispose.
            ohnet.disposeDeviceFactory(factory);

            device.setAttribute("Upnp.Domain", "midaza.org");
            device.setAttribute("Upnp.Type", "Monitor");
            device.setAttribute("Upnp.Version", "1");
            device.setAttribute("Upnp.FriendlyName", "Monitor Service");
            device.setAttribute("Upnp.Manufacturer", "midaZa");
            device.setAttribute("Upnp.ModelName", "MonitorService");

            // MonitorProvider is built first, and its constructor fills the status caches. Both
            // providers are assigned to the outer fields only after their constructors finish.
            monitorProvider = new MonitorProvider(device);
            logProvider = new LogProvider(device);

            // The device is enabled only after both providers have set up their properties and
            // actions.
            device.setEnabled();
            log.debug("Monitor: device enabled");
        }

        /**
         * Missing settings become "", so the equals checks in createDevice never see null.
         */
        private void readOhnetProperties()
        {
            ohnetPort = runtime.getProperty("ohnet", "port");
            if (ohnetPort == null)
            {
                ohnetPort = "";
            }
            ohnetSubnet = runtime.getProperty("ohnet", "subnet");
            if (ohnetSubnet == null)
            {
                ohnetSubnet = "";
            }
        }

        /**
         * Removes the event listener first so no event arrives mid-teardown. Providers and the
         * device are disposed through the stack only while it is still running, but the references
         * are always cleared. A second call finds everything null and leaves ohnet untouched.
         */
        public void dispose()
        {
            log.debug("disposing Monitor");

            if (runtime != null)
            {
                runtime.removeEventListener(this);
            }
            if (logProvider != null)
            {
                if (!ohnet.isShutdown())
                {
                    logProvider.dispose();
                }
                logProvider = null;
            }
            if (monitorProvider != null)
            {
                if (!ohnet.isShutdown())
                {
                    monitorProvider.dispose();
                }
                monitorProvider = null;
            }
            if (device != null)
            {
                if (!ohnet.isShutdown())
                {
                    device.destroy();
                }
                // The device is passed to ohnet.disposeDevice whether or not the stack has shut
                // down. Only destroy is skipped in that case.
                ohnet.disposeDevice(device);
                device = null;
            }
            ohnet = null;
        }

        /**
         * runtime must be stored before createDevice, because createDevice and both provider
         * constructors query it.
         */
        public void listenerAdded(RuntimeActions r)
        {
            log.debug("Monitor: listenerAdded called with RuntimeActions");
            runtime = r;
            createDevice();
        }

        /**
         * Only logs. A RuntimeProxy does not set the runtime field or create a device.
         */
        public void listenerAdded(RuntimeProxy p)
        {
            log.debug("Monitor: listenerAdded called with RuntimeProxy");
        }

        public void listenerRemoved()
        {
            log.debug("Monitor: listenerRemoved event");
        }

        public void startupComplete()
        {
            log.debug("Monitor: startupComplete event");
        }

        public void runtimeExit()
        {
            log.debug("Monitor: runtimeExit event");
        }

        /**
         * Forms the key "component.property", with a null component treated as "". For example,
         * component ohnet and property port give "ohnet.port", while a null component gives
         * ".port".
         */
        public void propertyUpdated(String component, String property)
        {
            if (component == null)
            {
                component = "";
            }
            String fullName = component + "." + property;
            log.debug("Monitor: propertyUpdated event for " + fullName);
            updateProperty(fullName);
        }

        /**
         * Passes the new length to the rate-limited publisher.
         */
        public void logUpdate(int length)
        {
            updateLogDataLength(length);
        }

        /**
         * Forwards the start position. updateLogStart publishes it only when it grows.
         */
        public void logUpdateStart(int start)
        {
            updateLogStart(start);
        }

        /**
         * The level goes straight to the LogLevel property without a cache.
         */
        public void logUpdateLevel(String level)
        {
            updateLogLevel(level);
        }

        /**
         * Each context event refreshes the entire list from the runtime. contextName is used only
         * in the log line.
         */
        public void contextStarting(String contextName)
        {
            log.debug("Monitor: contextStarting event for " + contextName);
            updateContextStatus();
        }

        /**
         * Like contextStarting, this refreshes the full context list rather than one entry.
         */
        public void contextRunning(String contextName)
        {
            log.debug("Monitor: contextRunning event for " + contextName);
            updateContextStatus();
        }

        /**
         * Refreshes the whole cached context list. The event's contextName is only logged.
         */
        public void contextStopping(String contextName)
        {
            log.debug("Monitor: contextStopping event for " + contextName);
            updateContextStatus();
        }

        /**
         * Re-fetches the full list, so the property reflects whatever the runtime now reports for
         * every context.
         */
        public void contextStopped(String contextName)
        {
            log.debug("Monitor: contextStopped event for " + contextName);
            updateContextStatus();
        }

        /**
         * A failure is handled the same way as any other transition: a full refresh of the context
         * status.
         */
        public void contextFailed(String contextName)
        {
            log.debug("Monitor: contextFailed event for " + contextName);
            updateContextStatus();
        }

        /**
         * Each component event refreshes the entire component list from the runtime. The name, id
         * and context arguments are used only for logging.
         */
        public void componentStarting(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentStarting event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * Triggers the same full component-list refresh as componentStarting.
         */
        public void componentStarted(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentStarted event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * Refreshes the full cached component list that getComponentStatus parses.
         */
        public void componentRunning(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentRunning event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * The stopping transition is not handled separately. It leads to the same full refresh.
         */
        public void componentStopping(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentStopping event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * Re-fetches every component's status, not only the one that stopped.
         */
        public void componentStopped(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentStopped event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * Failures are published by the same full refresh as any other component event.
         */
        public void componentFailed(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentFailed event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * An error event also causes a full component-list refresh. The error details are not
         * cached here.
         */
        public void componentError(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentError event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }

        /**
         * Refreshes the list so that, once the runtime no longer reports the component,
         * getComponentStatus returns "" for its name.
         */
        public void componentRemoved(String componentName, String componentId, String contextName)
        {
            log.debug("Monitor: componentRemoved event for "+componentName+" in context "+contextName);
            updateComponentStatus();
        }
    }
}
