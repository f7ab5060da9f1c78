/*
 * Keeps the runtime's catalogue of modules and packages, answers status and property queries, and
 * installs, removes or restores extension packages by writing staged .jmnew files and .jmdel
 * markers in libExtDir. init must run first and alone: it reads the package files, validates
 * extension packages against requires and conflict rules, and starts the action and timer threads.
 * run() then executes queued context start, stop and exit requests one at a time on the main
 * thread, while context and component callbacks update status tables and notify listeners.
 * packageListLock, moduleListLock and this object's monitor guard the package list, module list
 * and status tables.
 */
package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.StopContextException;

public class RuntimeImpl implements RuntimeActions, RuntimeProxy {
    /**
     * Chunk size for copying download data; a failing output close in downloadFile also stores it
     * in outStreamStatus as a nonzero failure mark.
     */
    private static final int BUFSIZE = 8000;
    private Log log;
    /**
     * Root of the context tree; property calls with a null or empty component name resolve to it,
     * run() starts it through START_ALL and exitRuntime stops it.
     */
    private RootContextImpl rootContext;
    /**
     * Launch properties; init reads the entries whose names start with a dot, such as .libExtDir
     * and .configDir.
     */
    private Properties props;
    private Properties propDefaults;
    /**
     * Package description files supplied at launch; init reads each one as a Java properties file.
     */
    private ArrayList<File> packages;
    /**
     * Module files loaded at launch, keyed by name; each becomes an ACTIVE ModuleInfo, marked
     * original unless it sits directly in libExtDir.
     */
    private Map<String, File> activeModules;
    /**
     * Modules present but not loaded; undoRemovedPackage checks membership here to restore a
     * module to INACTIVE rather than ACTIVE.
     */
    private ArrayList<File> inactiveModules;
    /**
     * First startup problem reported to the caller; setLaunchError fills it only while it is
     * empty, whereas several init steps assign it directly.
     */
    private String launchError;
    /**
     * Module loading error handed in at launch; init reports it as the launch error only when no
     * package problem was found.
     */
    private String moduleError;
    /**
     * Kinds of work queued for run(); START and STOP carry a context, while START_ALL and EXIT
     * carry none.
     */
    private enum RequestType {START, STOP, START_ALL, STOP_ALL, EXIT}
    /**
     * Module life cycle: INSTALLING while the download sits in a .jmnew.jmtemp file, INSTALLED
     * once renamed to .jmnew, REMOVED when a .jmdel marker exists, MISSING for a module an
     * extension package names but no file provides, ERROR when a file step failed.
     */
    private enum ModuleStatus {
        ACTIVE, INACTIVE, REMOVED, INSTALLING, INSTALLED, MISSING, ERROR;

        @Override
        public String toString() {
            // Capitalises the constant for status strings, so INSTALLING prints as Installing.
            String name = name().toString();
            return name.charAt(0) + name.substring(1).toLowerCase();
        }
    }
    /**
     * Package life cycle: INSTALLING during download, INSTALLED once the .jmpkg.jmnew file is
     * staged, REMOVED when a .jmpkg.jmdel marker exists, ERROR when a file step could not be
     * completed or undone.
     */
    private enum PackageStatus {
        ACTIVE, REMOVED, INSTALLING, INSTALLED, ERROR;

        @Override
        public String toString() {
            // Same capitalisation as for modules, e.g. REMOVED prints as Removed.
            String name = name().toString();
            return name.charAt(0) + name.substring(1).toLowerCase();
        }
    }
    /**
     * Copy-on-write, so the event loops can iterate while listeners are added or removed from
     * other threads without taking a lock.
     */
    private CopyOnWriteArrayList<RuntimeEvents> eventListeners =
            new CopyOnWriteArrayList<>();
    /**
     * FIFO of requests for run(); guarded by requestListLock, on which the main thread waits when
     * the queue is empty.
     */
    private LinkedList<Request> requestList = new LinkedList<>();
    private Object requestListLock = new Object();
    /**
     * Set by exitRuntime or the shutdown hook; it ends the run() loop and keeps the hook from
     * sending runtimeExit a second time.
     */
    private volatile boolean exitFlag;
    /**
     * When set, run() ends the process with code 102 after both worker threads have stopped.
     */
    private volatile boolean abortFlag;
    /**
     * Set first thing by the shutdown hook; run() returns as soon as it sees it, and listeners get
     * no further log updates.
     */
    private volatile boolean shutdown;
    /**
     * Set by stopRuntime; the action and timer threads check it before each action and leave their
     * loops, and log updates to listeners stop.
     */
    private volatile boolean stopping;
    private String programName;
    private String programVersion;
    private String runtimeVersion;
    private String libExtDir;
    private ArrayList<String> moduleNames;
    /**
     * Status tables filled by the context and component callbacks; contextList keeps first-start
     * order for the status strings, the maps give direct lookup, and all three are guarded by this
     * object's monitor.
     */
    private ArrayList<ContextInfo> contextList = new ArrayList<>();
    private Map<Context, ContextInfo> contextMap = new HashMap<>();
    private Map<Component, ComponentInfo> componentMap = new HashMap<>();
    /**
     * Known modules, kept sorted by ModuleInfo.compareTo; guarded by moduleListLock once init has
     * finished.
     */
    private ArrayList<ModuleInfo> moduleList = new ArrayList<>();
    private Object moduleListLock = new Object();
    /**
     * Known packages, original and extension, kept sorted by PackageInfo.compareTo; guarded by
     * packageListLock once init has finished.
     */
    private ArrayList<PackageInfo> packageList = new ArrayList<>();
    private Object packageListLock = new Object();
    /**
     * Message of the latest context or component failure or error, returned by getErrorInfo.
     */
    private String errorInfo;
    private ActionThread actionThread;
    private TimerThread timerThread;
    /**
     * Latest length pushed through logUpdate, so getLogDataLength answers without asking the log.
     */
    private int lastLogDataLength;
    /**
     * Returned by run() so its caller can start the runtime again; only relaunchRuntime sets it.
     */
    private boolean relaunch;
    /**
     * Hook registered by createShutdownThread; exitRuntime removes it before a controlled exit.
     */
    private Thread shutdownThread;
    /**
     * Platform tag taken from the first platform-specific module name that getAbstractModuleName
     * examines; getModuleFileName inserts it into abstract module names.
     */
    private String platform;
    /**
     * Thread that built this object, which is the one expected to call run();
     * interruptStartingContext interrupts it to break off a context start.
     */
    private Thread mainThread;
    /**
     * Context whose start() run() is executing, or null; guarded by this object's monitor.
     */
    private Context startingContext;

    /**
     * Only stores its arguments and the current thread; nothing is read until init runs, and the
     * lists and map are kept by reference, so later changes by the caller show through here.
     */
    public RuntimeImpl(Log log, RootContextImpl rootContext, Properties props, Properties propDefaults,
            ArrayList<File> packages, Map<String, File> activeModules, ArrayList<File> inactiveModules,
            String launchError, String moduleError) {
        this.log = log;
        this.rootContext = rootContext;
        this.props = props;
        this.propDefaults = propDefaults;
        this.packages = packages;
        this.activeModules = activeModules;
        this.inactiveModules = inactiveModules;
        this.launchError = launchError;
        this.moduleError = moduleError;
        mainThread = Thread.currentThread();
    }

    /**
     * Must be called once, before run() and before any other thread uses this object, because it
     * fills moduleList and packageList without taking their locks. Problems are collected in
     * launchError instead of being thrown, and a package file that cannot be opened or read is
     * skipped entirely.
     */
    public void init() {
        programName = props.getProperty(".programName");
        programVersion = props.getProperty(".version");
        runtimeVersion = props.getProperty(".runtimeVersion");
        libExtDir = props.getProperty(".libExtDir");
        String configDir = props.getProperty(".configDir");

        ((LogImpl)log).init(this, configDir);

        // With no extension directory configured this stays null, and since File.equals(null) is
        // false every module and package then counts as original.
        File libDirFile = (libExtDir != null ? new File(libExtDir) : null);

        // create list of installed modules
        for(File file : activeModules.values()) {
            String fileName = file.getName();
            // Anything outside libExtDir is original; e.g. a module at libExtDir/lib-1.0.jar gets
            // false, one in any other directory gets true.
            boolean original = !file.getParentFile().equals(libDirFile);
            moduleList.add(new ModuleInfo(fileName, original, ModuleStatus.ACTIVE));
        }
        for(int i = 0; i < inactiveModules.size(); i++) {
            File file = inactiveModules.get(i);
            String fileName = file.getName();
            boolean original = !file.getParentFile().equals(libDirFile);
            moduleList.add(new ModuleInfo(fileName, original, ModuleStatus.INACTIVE));
        }
        // Sorting here puts the ordering of ModuleInfo.compareTo in place from the start; two
        // entries with the same name and no REMOVED or INACTIVE difference would make the sort
        // throw.
        Collections.sort(moduleList);

        // create list of active packages
        log.debug("active packages: " + packages);
        ArrayList<PackageInfo> extPackageList = new ArrayList<>();
        for(int i = 0; i < packages.size(); i++) {
            File file = packages.get(i);
            // Names are lowercased and lose a trailing .jmpkg (six characters), so base-2.0.JMPKG
            // becomes base-2.0, the form that getPackageKey and getPackageVersion parse.
            String fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".jmpkg")) {
                fileName = fileName.substring(0, fileName.length() - 6);
            }
            boolean original = !file.getParentFile().equals(libDirFile);
            FileInputStream fileStream = null;
            try {
                fileStream = new FileInputStream(file);
            }
            catch (IOException ex) {
                // setLaunchError keeps any earlier error; the package is dropped and never listed.
                setLaunchError("Error opening package file " + file.getPath());
                continue;
            }
            BufferedReader inStream = new BufferedReader(new InputStreamReader(fileStream));
            // This local props shadows the launch properties field for the rest of the loop body.
            Properties props = new Properties();
            try {
                props.load(inStream);
            }
            catch (IOException ex) {
                setLaunchError("Error reading package file " + file.getPath());
                continue;
            }
            finally {
                try {
                    inStream.close();
                }
                catch (IOException ex) {
                    // ignore errors
                }
            }
            PackageInfo pkgInfo = new PackageInfo(fileName, props, original, PackageStatus.ACTIVE);
            // Original packages join packageList at once; extension packages wait in
            // extPackageList until they pass checkPackage in the validation passes below.
            if (original) {
                packageList.add(pkgInfo);
            }
            else {
                extPackageList.add(pkgInfo);
            }

            boolean error = false;
            // This local also shadows the moduleList field, which findModuleInfo still searches.
            // Entries are split on commas and trimmed, e.g. a.jar, b.jar yields a.jar and b.jar.
            String moduleList = props.getProperty(".modules");
            if (moduleList != null) {
                // process each module in list
                int i0 = 0;
                while (i0 < moduleList.length()) {
                    int i1 = moduleList.indexOf(',', i0);
                    if (i1 == -1) {
                        i1 = moduleList.length();
                    }
                    String moduleName = moduleList.substring(i0, i1).trim();
                    // Abstract names resolve through getAbstractModuleName, which may also fix the
                    // platform field as a side effect.
                    ModuleInfo modInfo = findModuleInfo(moduleName, original);
                    if (modInfo != null) {
                        pkgInfo.addModuleInfo(modInfo);
                    }
                    else {
                        // An original package whose module is absent is marked REMOVED at once and
                        // the rest of its module list is skipped; if the removal fails, that error
                        // replaces the missing-module message.
                        if (original) {
                            // missing module for original package indicates inconsistency
                            launchError = "Package " + pkgInfo.getName() + " has missing module " + getModuleFileName(moduleName);
                            try {
                                removeActivePackage(pkgInfo, false);
                            }
                            catch (RuntimeActionException ex) {
                                launchError = "Error removing incomplete package " + pkgInfo.getName() + ": " + ex.getMessage();
                            }
                            error = true;
                            break;
                        }
                        else {
                            // record missing module in the package
                            modInfo = new ModuleInfo(moduleName, original, ModuleStatus.MISSING);
                            // Extension packages keep a MISSING placeholder instead; the
                            // validation passes turn it into a launch error and remove the package
                            // if it is still ACTIVE after checkPackage.
                            pkgInfo.addModuleInfo(modInfo);
                        }
                    }

                    // Moves past the comma; when i1 equals the length the loop ends, so a trailing
                    // comma adds no entry.
                    i0 = i1 + 1;
                }
            }
            // The package removed above stays listed with status REMOVED, but its requires and
            // conflict entries are never recorded.
            if (error) {
                continue;
            }

            String requires = props.getProperty(".requires");
            if (requires != null) {
                // process each package in list
                int i0 = 0;
                while (i0 < requires.length()) {
                    int i1 = requires.indexOf(',', i0);
                    if (i1 == -1) {
                        i1 = requires.length();
                    }
                    String reqPackage = requires.substring(i0, i1).trim();
                    if (reqPackage.endsWith(".jmpkg")) {
                        reqPackage = reqPackage.substring(0, reqPackage.length() - 6);
                    }
                    if (!"".equals(reqPackage)) {
                        // Only entries with a numeric version after the last hyphen are kept; e.g.
                        // {ge}base-2.0 passes with version 2.0, while plain base gives null and a
                        // launch error. A {xx} prefix stays on the stored entry.
                        String version = getPackageVersion(reqPackage);
                        if (version != null) {
                            pkgInfo.addRequires(reqPackage);
                        }
                        else {
                            setLaunchError("Package '" + fileName + "' has incorrect required package '" + reqPackage + "'");
                        }
                    }

                    i0 = i1 + 1;
                }
            }

            // Conflict entries are stored the same way; checkPackage reads them back through
            // getConflicts when another package is checked against this one.
            String conflict = props.getProperty(".conflict");
            if (conflict != null) {
                // process each package in list
                int i0 = 0;
                while (i0 < conflict.length()) {
                    int i1 = conflict.indexOf(',', i0);
                    if (i1 == -1) {
                        i1 = conflict.length();
                    }
                    String conPackage = conflict.substring(i0, i1).trim();
                    if (conPackage.endsWith(".jmpkg")) {
                        conPackage = conPackage.substring(0, conPackage.length() - 6);
                    }
                    if (!"".equals(conPackage)) {
                        String version = getPackageVersion(conPackage);
                        if (version != null) {
                            pkgInfo.addConflict(conPackage);
                        }
                        else {
                            setLaunchError("Package '" + fileName + "' has incorrect conflicting package '" + conPackage + "'");
                        }
                    }

                    i0 = i1 + 1;
                }
            }
        }

        // Each original package is taken out of packageList while it is checked, so checkPackage's
        // already-installed test does not match the package itself, and is then put back at the
        // same index. Failures are only logged, so no original package is dropped here.
        for(int i = 0; i < packageList.size(); i++) {
            PackageInfo baseInfo = packageList.remove(i);
            try {
                checkPackage(baseInfo.getName(), baseInfo.getProperty(".requires"), baseInfo.getProperty(".conflict"));
            }
            catch (RuntimeActionException ex) {
                log.error(ex.getMessage());
            }
            packageList.add(i, baseInfo);
        }
        // Repeats passes over extPackageList until one moves nothing, so a package requiring
        // another extension package can pass once that one has been moved; e.g. ext B requiring
        // ext A fails in a pass that meets B first, then passes in the next. A launch error ends
        // the passes.
        while(launchError == null) {
            int numExtSaved = extPackageList.size();
            for(int i = 0; i < extPackageList.size(); i++) {
                PackageInfo extInfo = extPackageList.get(i);
                String pkgName = extInfo.getName();
                String pkgKey = getPackageKey(pkgName);
                String pkgVersion = getPackageVersion(pkgName);
                log.debug("validating extension package " + pkgName);
                try {
                    checkPackage(pkgName, extInfo.getProperty(".requires"), extInfo.getProperty(".conflict"));
                }
                catch (RuntimeActionException ex) {
                    // A same-named package already listed, or an original of the same key with a
                    // later version, makes this copy redundant: it is marked REMOVED and then
                    // still moved to packageList with that status.
                    if (ex.getCode() == RuntimeActionException.PACKAGE_ALREADY_INSTALLED || ex.getCode() == RuntimeActionException.PACKAGE_LATER_PREINSTALLED) {
                        log.warning(ex.getMessage());
                        try {
                            removeActivePackage(extInfo, false);
                        }
                        catch (RuntimeActionException exx) {
                            launchError = exx.getMessage();
                            break;
                        }
                    }
                    else {
                        log.debug("extension package " + pkgName + " not validated: " + ex.getMessage());
                        // Any other failure drops the package as REMOVED only if every one of its
                        // modules has an original module of the same key with an equal or later
                        // version; otherwise it stays for the next pass.
                        if (checkLaterModulesInstalled(extInfo)) {
                            log.warning("Package " + pkgName + " is no longer required");
                            try {
                                removeActivePackage(extInfo, false);
                            }
                            catch (RuntimeActionException exx) {
                                launchError = exx.getMessage();
                                break;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                }
                if (launchError != null) {
                    break;
                }

                // Only a package still ACTIVE after validation must have all of its modules; a
                // MISSING one removes it, sets the launch error and ends this pass.
                if (extInfo.getStatus() == PackageStatus.ACTIVE) {
                    // make sure all modules required by package are installed
                    ArrayList<ModuleInfo> modList = extInfo.getModules();
                    boolean missing = false;
                    for(int j = 0; j < modList.size(); j++) {
                        ModuleInfo modInfo = modList.get(j);
                        if (modInfo.getStatus() == ModuleStatus.MISSING) {
                            log.debug("package " + extInfo.getName() + " has missing module " + getModuleFileName(modInfo.getName()));
                            launchError = "Package " + extInfo.getName() + " has missing module " + getModuleFileName(modInfo.getName());
                            try {
                                removeActivePackage(extInfo, false);
                            }
                            catch (RuntimeActionException ex) {
                                log.debug("error removing incomplete package " + extInfo.getName());
                                launchError = "Error removing incomplete package " + extInfo.getName() + ": " + ex.getMessage();
                            }
                            missing = true;
                            break;
                        }
                    }
                    if (missing) {
                        break;
                    }
                }

                log.debug("adding package " + extInfo.getName() + " to packageList");
                packageList.add(extInfo);
                // i-- keeps the index on the element that slid into this slot after the removal.
                extPackageList.remove(i--);
            }
            // No progress in this pass: the first remaining package is reported as conflicting and
            // marked removed, and the passes stop, leaving any others unvalidated.
            if (extPackageList.size() == numExtSaved) {
                log.debug("completed package conflict checking");
                if (extPackageList.size() > 0 && launchError == null) {
                    // report and remove the first extension package that could not be validated
                    PackageInfo oldPkgInfo = extPackageList.get(0);
                    log.debug("reporting package conflict for " + oldPkgInfo.getName());
                    launchError = "Previously installed package " + oldPkgInfo.getName() + " conflicts with this installation";
                    try {
                        removeActivePackage(oldPkgInfo, false);
                    }
                    catch (RuntimeActionException ex) {
                        log.debug("error removing conflicting package " + oldPkgInfo.getName());
                        launchError = "Error removing conflicting package " + oldPkgInfo.getName() + ": " + ex.getMessage();
                    }
                }
                break;
            }
        }
        log.debug("adding extension packages to packageList");
        // Packages still waiting here keep their ACTIVE status; this covers every extension
        // package when a launch error stopped validation before the passes began.
        packageList.addAll(extPackageList);

        // The module error from launch is reported only when no package problem took precedence;
        // the sort that follows orders packageList by name, with REMOVED entries after others of
        // the same name.
        if (launchError == null && moduleError != null) {
            launchError = moduleError;
        }

        // sort packages into appropriate order
        Collections.sort(packageList);

        // merge .update info from update packages into base package properties
        if (launchError == null) {
            // For each base package (empty .updatePackage) the preferred update package naming it
            // donates its .update property. A name ending in * matches by key: base-* matches
            // base-3.0 since getPackageKey gives base-* for both. packageHasPrecedence settles
            // ties, so an active update beats a removed or installed one.
            log.debug("merging update information into base packages");
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo basePkgInfo = packageList.get(i);
                String basePkgName = basePkgInfo.getName();
                String baseUpdPkgName = basePkgInfo.getProperty(".updatePackage");
                if ("".equals(baseUpdPkgName)) {
                    PackageInfo bestUpdPkgInfo = null;
                    for(int j = 0; j < packageList.size(); j++) {
                        PackageInfo updPkgInfo = packageList.get(j);
                        String updPkgName = updPkgInfo.getProperty(".updatePackage");
                        if ("".equals(updPkgName)) {
                            continue;
                        }
                        boolean matched;
                        // The empty-name check above guarantees at least one character here.
                        if (updPkgName.charAt(updPkgName.length() - 1) != '*') {
                            matched = updPkgName.equals(basePkgName);
                        }
                        else {
                            matched = getPackageKey(updPkgName).equals(getPackageKey(basePkgName));
                        }
                        if (matched && packageHasPrecedence(updPkgInfo, bestUpdPkgInfo)) {
                            bestUpdPkgInfo = updPkgInfo;
                        }
                    }
                    if (bestUpdPkgInfo != null) {
                        String update = bestUpdPkgInfo.getProperty(".update");
                        if (!"".equals(update)) {
                            basePkgInfo.setProperty(".update", update);
                        }
                    }
                }
            }
        }

        // Both worker threads are created only here, so runAction must not be called before init
        // reaches this point.
        actionThread = new ActionThread();
        actionThread.start();

        timerThread = new TimerThread();
        timerThread.start();

        log.debug("RuntimeImpl: completed init processing");
    }

    /**
     * True when every module of the package has an original module with the same key and an equal
     * or later version; e.g. extension module lib-1.2.jar is covered by original lib-1.3.jar, both
     * keyed lib-*. A package with no modules gives true. A failed version comparison is logged and
     * counts as no match.
     */
    private boolean checkLaterModulesInstalled(PackageInfo pkgInfo) {
        ArrayList<ModuleInfo> modules = pkgInfo.getModules();
        for(int i = 0; i < modules.size(); i++) {
            ModuleInfo modInfo = modules.get(i);
            String modName = modInfo.getName();
            boolean found = false;
            for(int j = 0; j < moduleList.size(); j++) {
                ModuleInfo laterModInfo = moduleList.get(j);
                String laterModName = laterModInfo.getName();
                try {
                    if (getModuleKey(modName).equals(getModuleKey(laterModName)) &&
                            laterModInfo.isOriginal() &&
                            compareVersion(getModuleVersion(laterModName), getModuleVersion(modName)) >= 0) {
                        found = true;
                        break;
                    }
                }
                catch (RuntimeActionException ex) {
                    log.errorEx("checkLaterModulesInstalled: compareVersion failed", ex);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks the context up by component name and queues a START; the start itself happens later on
     * the main thread inside run(). Unknown names fail with CONTEXT_UNKNOWN.
     */
    public void startContext(String contextName) throws RuntimeActionException {
        Context context = (Context)RootContextImpl.getComponent(contextName);
        if (context == null) {
            throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[]{contextName});
        }
        submitRequest(new Request(RequestType.START, context));
    }

    /**
     * Marks the context stopping before queueing, then interrupts the main thread if that very
     * context is in the middle of its start, so the STOP does not wait behind a long start.
     */
    public void stopContext(String contextName) throws RuntimeActionException {
        Context context = (Context)RootContextImpl.getComponent(contextName);
        if (context == null) {
            throw new RuntimeActionException(RuntimeActionException.CONTEXT_UNKNOWN, new Object[]{contextName});
        }
        ((ContextImpl)context).setStopping(true);
        submitRequest(new Request(RequestType.STOP, context));
        interruptStartingContext(context);
    }

    /**
     * Sets stopping first so the worker threads and listener log updates wind down, queues EXIT
     * behind any pending requests, and interrupts whichever context is starting.
     */
    public synchronized void stopRuntime() {
        stopping = true;
        submitRequest(new Request(RequestType.EXIT));
        interruptStartingContext(null);
    }

    /**
     * run() hands relaunch back to its caller once the exit completes.
     */
    public synchronized void relaunchRuntime() {
        relaunch = true;
        stopRuntime();
    }

    /**
     * Flattened name,status pairs in first-start order, e.g. root,Running,net,Stopped; empty when
     * no context has started yet.
     */
    public synchronized String getAllContextStatus() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < contextList.size(); i++) {
            ContextInfo contextInfo = contextList.get(i);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(contextInfo.getName());
            sb.append(',');
            sb.append(contextInfo.getStatus().toString());
        }
        return sb.toString();
    }

    /**
     * A null filter selects every context.
     */
    public String getAllComponentStatus() {
        return getContextComponentStatusInfo(null);
    }

    public String getContextStatus(String name) {
        if (name != null) {
            return getContextStatusInfo(name);
        }
        throw new NullPointerException("null context name passed to getContextStatus");
    }

    public String getComponentStatus(String name) {
        if (name != null) {
            return getComponentStatusInfo(name);
        }
        throw new NullPointerException("null component name passed to getComponentStatus");
    }

    public String getContextComponentStatusList(String contextName) {
        if (contextName != null) {
            return getContextComponentStatusInfo(contextName);
        }
        throw new NullPointerException("null context name passed to getContextComponentStatusList");
    }

    public String getComponentContextStatus(String componentName) {
        if (componentName != null) {
            return getComponentContextStatusInfo(componentName);
        }
        throw new NullPointerException("null component name passed to getComponentContextStatus");
    }

    /**
     * Returns only the local host name, or an empty string when it cannot be resolved.
     */
    public String getHostAndPort() {
        String hostAndPort = "";
        try {
            hostAndPort = InetAddress.getLocalHost().getHostName();
        }
        catch(IOException ex) {
            // ignore failure
        }
        return hostAndPort;
    }

    /**
     * For each package key, picks the preferred non-update package by packageHasPrecedence, then
     * lists the package describing this program first and the rest in HashMap order, one per line.
     * E.g. base-2.0 whose .name equals programName and addon-1.1 give two lines, base first.
     */
    public String getAboutInfo() throws RuntimeActionException {
        // examine package list to find most recent packages for about info
        // "bestPackages" map holds the preferred non-update package for each package key
        Map<String, PackageInfo> bestPackages = new HashMap<>();
        String minimBaseKey = null;
        synchronized (packageListLock) {
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo pkgInfo = getPackageInfo(i);
                // Update packages are skipped; getPackageAboutInfo adds their version to the line
                // of the base package they update.
                if ("".equals(pkgInfo.getProperty(".updatePackage"))) {
                    // not an update package so consider including this in result
                    String pkgKey = getPackageKey(pkgInfo.getName());
                    if (packageHasPrecedence(pkgInfo, bestPackages.get(pkgKey))) {
                        bestPackages.put(pkgKey, pkgInfo);
                        // Remembers which key holds the package naming this program so its line
                        // can come first.
                        if (programName.equals(pkgInfo.getProperty(".name"))) {
                            minimBaseKey = pkgKey;
                        }
                    }
                }
            }
        }

        String aboutInfo = "";
        if (minimBaseKey != null) {
            // Taken out of the map so the loop below does not print it a second time.
            PackageInfo pkgInfo = bestPackages.remove(minimBaseKey);
            aboutInfo += getPackageAboutInfo(pkgInfo.getName());
        }
        for(PackageInfo pkgInfo : bestPackages.values()) {
            if (!"".equals(aboutInfo)) {
                aboutInfo += "\n";
            }
            aboutInfo += getPackageAboutInfo(pkgInfo.getName());
        }
        return aboutInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getLaunchError() {
        return launchError;    
    }
    
    /**
     * A null or empty component name addresses the root context with no component; other names are
     * found through getComponentInfo, which knows only components whose start has been reported.
     * An unknown name gives an empty string.
     */
    public String getProperty(String componentName, String propName) {
        Context context;
        Component comp;
        if (componentName == null || "".equals(componentName)) {
            comp = null;
            context = rootContext;
        }
        else {
            ComponentInfo compInfo = getComponentInfo(componentName);
            if (compInfo != null) {
                comp = compInfo.getComponent();
                context = compInfo.getContextInfo().getContext();
            }
            else {
                return "";
            }
        }
        return context.getProperty(propName, comp);
    }

    /**
     * Resolves the target like getProperty, but an unknown component yields the text Unknown
     * component name; otherwise the context's own result string is returned.
     */
    public String setProperty(String componentName, String propName, String value) {
        Context context;
        Component comp;
        if (componentName == null || "".equals(componentName)) {
            comp = null;
            context = rootContext;
        }
        else {
            ComponentInfo compInfo = getComponentInfo(componentName);
            if (compInfo != null) {
                comp = compInfo.getComponent();
                context = compInfo.getContextInfo().getContext();
            }
            else {
                return "Unknown component name";
            }
        }
        return context.setProperty(propName, value, comp);
    }

    /**
     * Like setProperty but calls saveProperty on the context; writeUpdateDisabled uses it with a
     * null component to store the root updateDisabled list.
     */
    public String saveProperty(String componentName, String propName, String value) {
        Context context;
        Component comp;
        if (componentName == null || "".equals(componentName)) {
            comp = null;
            context = rootContext;
        }
        else {
            ComponentInfo compInfo = getComponentInfo(componentName);
            if (compInfo != null) {
                comp = compInfo.getComponent();
                context = compInfo.getContextInfo().getContext();
            }
            else {
                return "Unknown component name";
            }
        }
        return context.saveProperty(propName, value, comp);
    }

    /**
     * Fans a property change out to every listener; the debug text starts with a bare dot when the
     * component name is null.
     */
    public void propertyUpdated(String componentName, String propName) {
        String updatedProp = (componentName != null ? componentName : "") + "." + propName;
        log.debug(">>> EVENT >>> propertyUpdated: " + updatedProp);
        for(RuntimeEvents listener : eventListeners) {
            listener.propertyUpdated(componentName, propName);
        }
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    /**
     * Comma-joined ModuleInfo strings, e.g. lib-1.0.jar,Active+Original; a single module in ERROR
     * makes the whole call throw MODULE_ERROR through getModuleInfo.
     */
    public String getAllModuleStatus() throws RuntimeActionException {
        synchronized(moduleListLock) {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < moduleList.size(); i++) {
                ModuleInfo modInfo = getModuleInfo(i);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(modInfo.toString());
            }
            return sb.toString();
        }
    }

    /**
     * Exact-name lookup over the module list; an unknown name gives an empty string, and reaching
     * an ERROR entry first throws MODULE_ERROR.
     */
    public String getModuleStatus(String moduleName) throws RuntimeActionException {
        synchronized(moduleListLock) {
            for(int i = 0; i < moduleList.size(); i++) {
                ModuleInfo modInfo = getModuleInfo(i);
                if (moduleName.equals(modInfo.getName())) {
                    return modInfo.toString();
                }
            }
        }
        return "";
    }

    /**
     * Comma-joined PackageInfo strings; as with modules, one package in ERROR makes the call throw
     * PACKAGE_ERROR.
     */
    public String getAllPackageStatus() throws RuntimeActionException {
        synchronized(packageListLock) {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo pkgInfo = getPackageInfo(i);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(pkgInfo.toString());
            }
            return sb.toString();
        }
    }

    public String getPackageStatus(String packageName) throws RuntimeActionException {
        synchronized(packageListLock) {
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo pkgInfo = getPackageInfo(i);
                if (packageName.equals(pkgInfo.getName())) {
                    return pkgInfo.toString();
                }
            }
        }
        return "";
    }

    /**
     * names is a comma list of property names with blanks dropped. Each package adds its name, its
     * status with +Original when original, and one value per requested name, all flattened with
     * commas; e.g. names .version gives base-2.0,Active+Original,2.0. Missing properties appear as
     * empty text.
     */
    public String getAllPackageProperties(String names) throws RuntimeActionException {
        ArrayList<String> propNames = new ArrayList<>();
        if (names != null) {
            int i0 = 0;
            while(i0 < names.length()) {
                int i1 = names.indexOf(',', i0);
                if (i1 == -1) {
                    i1 = names.length();
                }
                String propName = names.substring(i0, i1).trim();
                if (!"".equals(propName)) {
                    propNames.add(propName);
                }
                i0 = i1 + 1;
            }
        }
        synchronized(packageListLock) {
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo pkgInfo = getPackageInfo(i);
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(pkgInfo.getName());
                sb.append(',');
                sb.append(pkgInfo.getStatus());
                if (pkgInfo.isOriginal()) {
                    sb.append("+Original");
                }
                for(int j = 0; j < propNames.size(); j++) {
                    sb.append(',');
                    sb.append(pkgInfo.getProperty(propNames.get(j)));
                }
            }
            return sb.toString();
        }
    }

    public String getPackageProperty(String packageName, String propName) throws RuntimeActionException {
        synchronized(packageListLock) {
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo pkgInfo = getPackageInfo(i);
                if (packageName.equals(pkgInfo.getName())) {
                    return pkgInfo.getProperty(propName);
                }
            }
        }
        return "";
    }

    public String getPackageAboutInfo(String packageName) throws RuntimeActionException {
        synchronized(packageListLock) {
            PackageInfo pkgInfo = getPackageInfo(packageName);
            if (pkgInfo == null) {
                return "";
            }
            synchronized(pkgInfo) {
                if ("".equals(pkgInfo.getProperty(".updatePackage"))) {
                    PackageInfo bestPkgInfo = null;
                    for(int i = 0; i < packageList.size(); i++) {
                        PackageInfo updInfo = getPackageInfo(i);
                        String updPkgName = updInfo.getProperty(".updatePackage");
                        if ("".equals(updPkgName)) {
                            continue;
                        }
                        boolean matched;
                        if (updPkgName.charAt(updPkgName.length() - 1) != '*') {
                            matched = updPkgName.equals(packageName);
                        }
                        else {
                            matched = getPackageKey(updPkgName).equals(getPackageKey(packageName));
                        }
                        if (matched && packageHasPrecedence(updInfo, bestPkgInfo)) {
                            bestPkgInfo = updInfo;
                        }
                    }
                    if (bestPkgInfo != null) {
                        return pkgInfo.getProperty(".name") + " " + pkgInfo.getProperty(".version") + " update " +
                                bestPkgInfo.getProperty(".version") + ", " + bestPkgInfo.getProperty(".copyright");
                    }
                }
                return pkgInfo.getProperty(".name") + " " + pkgInfo.getProperty(".version") + ", " + pkgInfo.getProperty(".copyright");
            }
        }
    }

    /**
     * Throws on the first broken rule: bad name, already present, unmet requirement, conflict in
     * either direction, or a later original of the same key. requires and conflict are comma lists
     * and must not be null; entries may start with {lt}, {le}, {eq}, {ge} or {gt}. Callers here
     * pass an empty default or a PackageInfo.getProperty result, which is never null.
     */
    public void checkPackage(String packageName, String requires, String conflict) throws RuntimeActionException {
        String packageVersion = getPackageVersion(packageName);
        if (packageVersion == null) {
            throw new RuntimeActionException(RuntimeActionException.PACKAGE_NAME_ERROR);
        }

        ArrayList<String> requireList = new ArrayList<>();
        int i0 = 0;
        while(i0 < requires.length()) {
            int i1 = requires.indexOf(',', i0);
            if (i1 == -1) {
                i1 = requires.length();
            }
            String require = requires.substring(i0, i1).trim();
            // A trailing .jmpkg is dropped so entries match package names, e.g. {ge}base-2.0.jmpkg
            // becomes {ge}base-2.0.
            if (require.endsWith(".jmpkg")) {
                require = require.substring(0, require.length() - 6);
            }
            if (!"".equals(require)) {
                requireList.add(require);
            }
            i0 = i1 + 1;
        }

        ArrayList<String> conflictList = new ArrayList<>();
        int j0 = 0;
        while(j0 < conflict.length()) {
            int j1 = conflict.indexOf(',', j0);
            if (j1 == -1) {
                j1 = conflict.length();
            }
            String conEntry = conflict.substring(j0, j1).trim();
            if (conEntry.endsWith(".jmpkg")) {
                conEntry = conEntry.substring(0, conEntry.length() - 6);
            }
            if (!"".equals(conEntry)) {
                conflictList.add(conEntry);
            }
            j0 = j1 + 1;
        }

        synchronized(packageListLock) {
            {
                PackageInfo pkgInfo = getPackageInfo(packageName);
                // A REMOVED entry of the same name does not block, which lets undoPackage check a
                // removed package again.
                if (pkgInfo != null && pkgInfo.getStatus() != PackageStatus.REMOVED) {
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[]{packageName});
                }
            }
            for(int i = 0; i < requireList.size(); i++) {
                String reqEntry = requireList.get(i);
                String compType;
                // Requirements default to {ge}: base-2.0 is met by any ACTIVE or INSTALLED package
                // keyed base-* whose version is 2.0 or later, e.g. base-2.1, for which
                // compareVersion gives 1.
                if ( reqEntry.startsWith("{lt}") || reqEntry.startsWith("{le}") || 
                        reqEntry.startsWith("{eq}") || reqEntry.startsWith("{ge}") || 
                        reqEntry.startsWith("{gt}") ) {
                    compType = reqEntry.substring(0, 4);
                    reqEntry = reqEntry.substring(4);
                }
                else {
                    compType = "{ge}";
                }
                String reqVersion = getPackageVersion(reqEntry);
                String reqKey = getPackageKey(reqEntry);
                boolean installed = false;
                for(int j = 0; j < packageList.size(); j++) {
                    PackageInfo reqInfo = getPackageInfo(j);
                    if (reqInfo.getStatus() == PackageStatus.ACTIVE ||
                            reqInfo.getStatus() == PackageStatus.INSTALLED) {
                        String reqName = reqInfo.getName();
                        if (reqKey.equals(getPackageKey(reqName)) &&
                                comparePackageVersion(getPackageVersion(reqName), reqVersion, compType)) {
                            installed = true;
                            break;
                        }
                    }
                }
                if (!installed) {
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_REQUIRES_ERROR, new Object[]{packageName, reqEntry});
                }
            }
            // Conflicts default to {eq}: addon-1.0 conflicts only with a non-removed addon-1.0,
            // while {lt}addon-2.0 hits any listed addon version below 2.0.
            for(int i = 0; i < conflictList.size(); i++) {
                String conEntry = conflictList.get(i);
                String compType;
                if ( conEntry.startsWith("{lt}") || conEntry.startsWith("{le}") ||
                        conEntry.startsWith("{eq}") || conEntry.startsWith("{ge}") ||
                        conEntry.startsWith("{gt}") ) {
                    compType = conEntry.substring(0, 4);
                    conEntry = conEntry.substring(4);
                }
                else {
                    compType = "{eq}";
                }
                String conVersion = getPackageVersion(conEntry);
                String conKey = getPackageKey(conEntry);
                for(int j = 0; j < packageList.size(); j++) {
                    PackageInfo conInfo = getPackageInfo(j);
                    if (conInfo.getStatus() != PackageStatus.REMOVED) {
                        String conName = conInfo.getName();
                        if (conKey.equals(getPackageKey(conName)) &&
                                comparePackageVersion(getPackageVersion(conName), conVersion, compType)) {
                            throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR, new Object[]{packageName, conName});
                        }
                    }
                }
            }

            // check conflict of this package against all packages
            String pkgKey = getPackageKey(packageName);
            // Reverse direction: conflict lists recorded on listed packages are tested against
            // this package's own version, so a package can be refused because another one names
            // it.
            for(int i = 0; i < packageList.size(); i++) {
                PackageInfo installedInfo = getPackageInfo(i);
                if (installedInfo.getStatus() != PackageStatus.REMOVED) {
                    ArrayList<String> installedConflict = installedInfo.getConflicts();
                    for(int j = 0; j < installedConflict.size(); j++) {
                        String conEntry = installedConflict.get(j);
                        String compType;
                        if ( conEntry.startsWith("{lt}") || conEntry.startsWith("{le}") ||
                                conEntry.startsWith("{eq}") || conEntry.startsWith("{ge}") ||
                                conEntry.startsWith("{gt}") ) {
                            compType = conEntry.substring(0, 4);
                            conEntry = conEntry.substring(4);
                        }
                        else {
                            compType = "{eq}";
                        }
                        String conVersion = getPackageVersion(conEntry);
                        if (pkgKey.equals(getPackageKey(conEntry)) && comparePackageVersion(packageVersion, conVersion, compType)) {
                            throw new RuntimeActionException(RuntimeActionException.PACKAGE_CONFLICT_ERROR, new Object[]{installedInfo.getName(), packageName});
                        }
                    }
                }
            }

            // original versions of this package must not be later than this version
            for(int j = 0; j < packageList.size(); j++) {
                // E.g. checking extension base-2.0 while original base-2.5 is listed gives
                // compareVersion 5, above 0, and PACKAGE_LATER_PREINSTALLED; an equal version
                // passes.
                PackageInfo pkgInfo = packageList.get(j);
                String pkgName = pkgInfo.getName();
                if (pkgKey.equals(getPackageKey(pkgName)) && pkgInfo.isOriginal()) {
                    if (compareVersion(getPackageVersion(pkgName), packageVersion) > 0) {
                        throw new RuntimeActionException(RuntimeActionException.PACKAGE_LATER_PREINSTALLED, new Object[]{packageName});
                    }
                }
            }
        }
    }

    /**
     * Same as the four-argument form with no package being replaced.
     */
    public void installPackage(String packageName, String packageUrl, String modulesUrl) throws RuntimeActionException {
        installPackage(packageName, packageUrl, modulesUrl, null);
    }

    /**
     * Downloads packageUrl + name.jmpkg and each module not yet present from modulesUrl + module
     * file name into libExtDir, staging them as .jmnew files. URLs are joined by plain
     * concatenation, so both prefixes need their trailing separator. updateOrigName names an
     * extension package of the same key that this one replaces; it is removed after a successful
     * install. Failures throw RuntimeActionException after undoing what can be undone.
     */
    public void installPackage(String packageName, String packageUrl, String modulesUrl, String updateOrigName) throws RuntimeActionException {
        log.debug("installPackageversion: installing package " + packageName);

        // make sure the extension directory is available
        if (libExtDir == null) {
            throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
        }

        {
            // Early test before any download; the test is repeated under the lock below because
            // the list can change while downloading.
            synchronized(packageListLock) {
                PackageInfo pkgInfo = getPackageInfo(packageName);
                if (pkgInfo != null && pkgInfo.getStatus() != PackageStatus.REMOVED) {
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[]{packageName});
                }
            }
        }

        String unencodedPackageUrl = packageUrl + packageName + ".jmpkg";
        log.debug("installPackage: downloading package from URL (unencoded) " + unencodedPackageUrl);

        File packageFile = downloadFile(unencodedPackageUrl, packageName + ".jmpkg", packageName);
        log.debug("installPackage: downloaded package file " + packageFile);
        Properties props = getPackageProperties(packageFile);
        ArrayList<String> moduleList = getPackageModules(props);
        // A package without any .modules entry is refused before it touches either list.
        if (moduleList.size() == 0) {
            log.debug("installPackage: no modules in package " + packageName);
            throw new RuntimeActionException(RuntimeActionException.PACKAGE_NO_MODULES);
        }
        // Missing requires or conflict properties are passed as empty strings.
        checkPackage(packageName, props.getProperty(".requires", ""), props.getProperty(".conflict", ""));

        String packageKey = getPackageKey(packageName);
        log.debug("installPackage: packageKey=" + packageKey);

        ArrayList<ModuleInfo> newModuleList = new ArrayList<>();
        PackageInfo newPackageInfo = null;
        synchronized(packageListLock) {
            try {
                // Another extension package of the same key must be removed first unless it is the
                // one being replaced; original packages of the same key do not block.
                for(int i = 0; i < packageList.size(); i++) {
                    PackageInfo pkgInfo = getPackageInfo(i);
                    if (pkgInfo.getStatus() != PackageStatus.REMOVED) {
                        String pkgName = pkgInfo.getName();
                        log.debug("installPackage: pkgName=" + pkgName);
                        if (pkgName.equals(packageName)) {
                            throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_INSTALLED, new Object[]{packageName});
                        }
                        String pkgKey = getPackageKey(pkgName);
                        log.debug("installPackage: pkgKey=" + pkgKey);
                        if (pkgKey.equals(packageKey) && !pkgInfo.isOriginal() && !pkgName.equals(updateOrigName)) {
                            throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED, new Object[]{pkgName});
                        }
                    }
                }
                log.debug("installPackage: creating new PackageInfo for package " + packageName);
                // Listed as INSTALLING straight away so status queries and other installs see it
                // while downloads run.
                newPackageInfo = new PackageInfo(packageName, props, false, PackageStatus.INSTALLING);
                packageList.add(newPackageInfo);
                Collections.sort(packageList);
            }
            catch (RuntimeActionException ex) {
                // Only the staged package download exists at this point, so deleting it is the
                // whole rollback.
                log.debug("installPackage: deleting package file " + packageFile);
                if (!packageFile.delete()) {
                    log.debug("installPackage: unable to delete package file " + packageFile);
                    if (newPackageInfo != null) {
                        newPackageInfo.setStatus(PackageStatus.ERROR);
                    }
                }
                throw ex;
            }

            synchronized(moduleListLock) {
                try {
                    // The local moduleList is trimmed to modules that still need a download, and
                    // from here its indexes line up with moduleFiles below. Abstract names become
                    // platform file names first, e.g. natv()-1.0.jar with platform x86 becomes
                    // natv(x86)-1.0.jar.
                    for(int i = 0; i < moduleList.size(); i++) {
                        String moduleName = getModuleFileName(moduleList.get(i));
                        ModuleInfo moduleInfo = getModuleInfo(moduleName);
                        // A module already present is shared rather than downloaded again; the
                        // package still records it, so isModuleNeeded keeps it alive while this
                        // package is listed.
                        if (moduleInfo != null && moduleInfo.getStatus() != ModuleStatus.REMOVED) {
                            // module is already present so it needs no download
                            moduleList.remove(i--);
                        }
                        else {
                            log.debug("installPackage: creating new ModuleInfo for module " + moduleName);
                            moduleInfo = new ModuleInfo(moduleName, false, ModuleStatus.INSTALLING);
                            // Inserted at the front and sorted after the loop; the catch below
                            // removes exactly the entries recorded in newModuleList.
                            this.moduleList.add(0, moduleInfo);
                            newModuleList.add(moduleInfo);
                        }
                        // The package's own monitor guards its module list.
                        synchronized(newPackageInfo) {
                            newPackageInfo.addModuleInfo(moduleInfo);
                        }
                    }
                    Collections.sort(this.moduleList);
                }
                catch (RuntimeActionException ex) {
                    for(int i = 0; i < newModuleList.size(); i++) {
                        this.moduleList.remove(newModuleList.get(i));
                    }
                    this.packageList.remove(newPackageInfo);
                    throw ex;
                }
            }
        }
        
        // Final staged name of the package file, the name removeInstalledPackage deletes when an
        // install is undone.
        File newPackageFile = new File(libExtDir, packageName + ".jmpkg.jmnew");
        try {
            ArrayList<File> moduleFiles = new ArrayList<>();
            // Downloads run outside the list locks, so status queries are not held up for the
            // duration of the network transfer.
            for(int i = 0; i < moduleList.size(); i++) {
                String moduleFileName = getModuleFileName(moduleList.get(i));
                String unencodedModuleUrl = modulesUrl + moduleFileName;
                log.debug("installPackage: downloading module from URL (unencoded) " + unencodedModuleUrl);
                File moduleFile = downloadFile(unencodedModuleUrl, moduleFileName, packageName);
                log.debug("installPackage: downloaded module file " + moduleFile);
                moduleFiles.add(moduleFile);
            }

            synchronized(newPackageInfo) {
                log.debug("installPackage: renaming package file " + packageFile);
                // The package is renamed before any module, so a module rename failure leaves the
                // package INSTALLING and the catch below also deletes this .jmnew file.
                if (!packageFile.renameTo(newPackageFile)) {
                    log.debug("installPackage: unable to rename package file " + packageFile);
                    newPackageInfo.setStatus(PackageStatus.ERROR);
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_RENAME_ERROR);
                }

                synchronized(moduleListLock) {
                    for(int i = 0; i < moduleList.size(); i++) {
                        String moduleFileName = getModuleFileName(moduleList.get(i));
                        ModuleInfo moduleInfo = getModuleInfo(moduleFileName);
                        // moduleFiles.get(i) belongs to moduleList.get(i) because both were built
                        // from the same trimmed list.
                        synchronized(moduleInfo) {
                            File moduleFile = moduleFiles.get(i);
                            String newModuleFileName = moduleFileName + ".jmnew";
                            File newModuleFile = new File(libExtDir, newModuleFileName);
                            log.debug("installPackage: renaming module file " + moduleFile);
                            if (!moduleFile.renameTo(newModuleFile)) {
                                log.debug("installPackage: unable to rename module file " + moduleFile);
                                moduleInfo.setStatus(ModuleStatus.ERROR);
                                throw new RuntimeActionException(RuntimeActionException.MODULE_RENAME_ERROR);
                            }
                            moduleInfo.setStatus(ModuleStatus.INSTALLED);                       
                        }
                    }
                }
                // From here a failure no longer rolls the package back, since the catch acts only
                // on INSTALLING packages.
                newPackageInfo.setStatus(PackageStatus.INSTALLED);
            }

            // if updating an added package then remove the package being replaced
            if (updateOrigName != null) {
                String updOrigPackageKey = getPackageKey(updateOrigName);
                String newPackageVersion = getPackageVersion(packageName);
                String updOrigPackageVersion = getPackageVersion(updateOrigName);
                // Removing the replaced package disables its updates only when this install is a
                // downgrade of the same key, e.g. base-1.9 replacing base-2.0 gives compareVersion
                // -1, below 0.
                doRemovePackage(updateOrigName,
                    packageKey.equals(updOrigPackageKey) && newPackageVersion != null && updOrigPackageVersion != null &&
                    compareVersion(newPackageVersion, updOrigPackageVersion) < 0);
            }

            // remove this package from updateDisabled
            removeUpdateDisabled(packageName);

            return;
        }
        catch (RuntimeActionException ex) {
            // Rollback: an INSTALLING package loses its staged files and its list entry; if a file
            // cannot be deleted the package is left in ERROR and the exception is rethrown without
            // the module step.
            synchronized(packageListLock) {
                synchronized(newPackageInfo) {
                    if (newPackageInfo.getStatus() == PackageStatus.INSTALLING) {
                        if (newPackageFile.isFile()) {
                            log.debug("installPackage: deleting package file " + newPackageFile);
                            if (!newPackageFile.delete()) {
                                log.debug("installPackage: unable to delete package file " + newPackageFile);
                                newPackageInfo.setStatus(PackageStatus.ERROR);
                                throw ex;
                            }
                        }
                        if (packageFile.isFile()) {
                            log.debug("installPackage: deleting package file " + packageFile);
                            if (!packageFile.delete()) {
                                log.debug("installPackage: unable to delete package file " + packageFile);
                                newPackageInfo.setStatus(PackageStatus.ERROR);
                                throw ex;
                            }
                        }
                        packageList.remove(newPackageInfo);
                    }
                }
                synchronized(moduleListLock) {
                    for(int i = 0; i < newModuleList.size(); i++) {
                        ModuleInfo laterModuleInfo = newModuleList.get(i);
                        String moduleFileName = null;
                        // Only new modules that no remaining package references are deleted; their
                        // file is still .jmnew.jmtemp while INSTALLING and .jmnew once INSTALLED.
                        // A module whose file cannot be deleted stays listed in ERROR.
                        if (!isModuleNeeded(laterModuleInfo)) {
                            if (laterModuleInfo.getStatus() == ModuleStatus.INSTALLING) {
                                moduleFileName = laterModuleInfo.getName() + ".jmnew.jmtemp";
                            }
                            else if (laterModuleInfo.getStatus() == ModuleStatus.INSTALLED) {
                                moduleFileName = laterModuleInfo.getName() + ".jmnew";
                            }
                        }
                        if (moduleFileName != null) {
                            File moduleFile = new File(libExtDir, moduleFileName);
                            if (moduleFile.isFile()) {
                                log.debug("installPackage: deleting module file " + moduleFile);
                                if (!moduleFile.delete()) {
                                    log.debug("installPackage: unable to delete module file " + moduleFile);
                                    laterModuleInfo.setStatus(ModuleStatus.ERROR);
                                    continue;
                                }
                            }
                            this.moduleList.remove(laterModuleInfo);
                        }
                    }
                }
            }
            throw ex;
        }
    }

    public void removePackage(String packageName) throws RuntimeActionException {
        doRemovePackage(packageName, true);
    }

    /**
     * ACTIVE packages get removal markers through removeActivePackage and INSTALLED ones have
     * their staged files deleted through removeInstalledPackage. Original and INSTALLING packages
     * cannot be removed, and a package in ERROR already fails inside getPackageInfo.
     * disableUpdates matters only for ACTIVE packages.
     */
    private void doRemovePackage(String packageName, boolean disableUpdates) throws RuntimeActionException {
        if (libExtDir == null) {
            throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
        }

        synchronized(packageListLock) {
            PackageInfo pkgInfo = getPackageInfo(packageName);
            if (pkgInfo == null) {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
            }
            PackageStatus status = pkgInfo.getStatus();
            if (pkgInfo.isOriginal() || status == PackageStatus.INSTALLING) {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_REMOVABLE);
            }
            else if (status == PackageStatus.REMOVED) {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_ALREADY_REMOVED);
            }
            if (status == PackageStatus.INSTALLED) {
                removeInstalledPackage(pkgInfo);
            }
            else if (status == PackageStatus.ACTIVE) {
                removeActivePackage(pkgInfo, disableUpdates);
            }
            else {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
            }
        }
    }

    /**
     * Reverses the last change: a REMOVED package is checked again against the current rules and
     * restored by deleting its markers, while an INSTALLED one is discarded as in a removal. Any
     * other status cannot be undone.
     */
    public void undoPackage(String packageName) throws RuntimeActionException {
        if (libExtDir == null) {
            throw new RuntimeActionException(RuntimeActionException.LIBEXT_NOT_AVAILABLE);
        }

        synchronized(packageListLock) {
            PackageInfo pkgInfo = getPackageInfo(packageName);
            if (pkgInfo == null) {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_FOUND);
            }
            PackageStatus status = pkgInfo.getStatus();
            if (status == PackageStatus.REMOVED) {
                checkPackage(packageName, pkgInfo.getProperty(".requires"), pkgInfo.getProperty(".conflict"));
                undoRemovedPackage(pkgInfo);
            }
            else if (status == PackageStatus.INSTALLED) {
                removeInstalledPackage(pkgInfo);
            }
            else {
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_NOT_UNDOABLE);
            }
        }
    }

    /**
     * Says whether updates are disabled for exactly this package name, dropping entries for older
     * versions of the same key along the way and saving the list if it changed. E.g. stored
     * base-1.0,base-2.0 and a query for base-2.0 return true and store base-2.0. Runs under
     * packageListLock.
     */
    public boolean isUpdateDisabled(String packageName) {
        synchronized(packageListLock) {
            boolean disabled = false;
            ArrayList<String> updateDisabledList = readUpdateDisabled();
            boolean updateDisabledChanged = false;
            for(int i = 0; i < updateDisabledList.size(); i++) {
                String disabledEntry = updateDisabledList.get(i);
                if (packageName.equals(disabledEntry)) {
                    log.debug("isUpdateDisabled: found match for " + packageName);
                    disabled = true;
                }
                else if (getPackageKey(disabledEntry).equals(getPackageKey(packageName))) {
                    // if the disabled entry is an older version of this package, then remove it from list
                    String disabledEntryVersion = getPackageVersion(disabledEntry);
                    String packageVersion = getPackageVersion(packageName);
                    try {
                        if (compareVersion(disabledEntryVersion, packageVersion) < 0) {
                            log.debug("isUpdateDisabled: removing " + disabledEntry);
                            // i-- revisits the slot the removal shifted into.
                            updateDisabledList.remove(i--);
                            updateDisabledChanged = true;
                        }
                    }
                    catch (RuntimeActionException ex) {
                        log.errorEx("isUpdateDisabled: compareVersion failed", ex);
                    }
                }
            }
            if (updateDisabledChanged) {
                writeUpdateDisabled(updateDisabledList);
            }
            return disabled;
        }
    }

    public int getLogDataLength() {
        return lastLogDataLength;
    }

    public String getLogData(int start, int maxLen) {
        return ((LogImpl)log).getBufferData(start, maxLen);
    }

    public int getLogStart() {
        return ((LogImpl)log).getBufferStart();
    }

    public void setLogStart(int logStart) {
        ((LogImpl)log).setBufferStart(logStart);
    }

    public void setLogUpdates(boolean logUpdatesEnabled) {
    }

    public String getLogLevel() {
        return ((LogImpl)log).getLevel();
    }

    /**
     * Adding the same listener twice returns false and sends nothing. A new listener gets both
     * listenerAdded calls, then the current log length and start so it can catch up, unless the
     * runtime is stopping or shut down.
     */
    public boolean addEventListener(RuntimeEvents listener) {
        if (eventListeners.contains(listener)) {
            return false;
        }
        eventListeners.add(listener);
        listener.listenerAdded((RuntimeActions)this);
        listener.listenerAdded((RuntimeProxy)this);
        if (!isStopping() && !isShutdown()) {
            listener.logUpdate(((LogImpl)log).getBufferLength());
            listener.logUpdateStart(((LogImpl)log).getBufferStart());
        }
        return true;
    }

    public boolean removeEventListener(RuntimeEvents listener) {
        boolean result = eventListeners.remove(listener);
        if (result) {
            listener.listenerRemoved();
        }
        return result;
    }

    /**
     * Queued for the single action thread, which runs actions one after another in submission
     * order.
     */
    public void runAction(Runnable action) {
        actionThread.addAction(action);
    }

    /**
     * timeMillis is an absolute time in milliseconds since the epoch, since TimerThread compares
     * it with System.currentTimeMillis; the action runs on the timer thread once that time is
     * reached.
     */
    public void runAction(Runnable action, long timeMillis) {
        timerThread.addAction(action, timeMillis);
    }

    /**
     * Each call starts its own thread; an ActionException ends it quietly and any other throwable
     * is reported to the log.
     */
    public void runAsync(final Runnable action) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    action.run();
                }
                catch(ActionException ex) {
                    // ignore
                }
                catch (Throwable ex) {
                    log.reportException(ex);
                }
            }
        };
        thread.start();
    }

    public void setAbortFlag(boolean flag) {
        abortFlag = flag;
    }
    
    public boolean isStopping() {
        return stopping;
    }

    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Queues START_ALL; run() does this itself on entry.
     */
    public void startAllContexts() {
        submitRequest(new Request(RequestType.START_ALL));
    }
    
    public ContextImpl getServiceContext(String name) {
        return rootContext.findServiceContext(name);
    }
    
    /**
     * Class.cast throws ClassCastException when the service is of another type.
     */
    public <T> T getService(String name, Class<T> svcClass) {
        return svcClass.cast(rootContext.getService(name).getService());
    }
    
    public Properties getPropertyDefaults() {
        return propDefaults;
    }
    
    /**
     * True for any recorded status other than STOPPING or STOPPED, so STARTING, FAILED and ERROR
     * also count; a component or context never reported gives false.
     */
    public synchronized boolean isStarted(Component comp) {
        if (comp instanceof Context) {
            ContextInfo info = contextMap.get((Context)comp);
            return (info == null ? false : 
                    (info.getStatus() != RuntimeStatus.STOPPING && 
                    info.getStatus() != RuntimeStatus.STOPPED));
        }
        else {
            ComponentInfo info = componentMap.get(comp);
            return (info == null ? false : 
                    (info.getStatus() != RuntimeStatus.STOPPING && 
                    info.getStatus() != RuntimeStatus.STOPPED));
        }        
    }
    
    // -----------------------------------------------------------------------------------------
    // RuntimeImpl methods
    
    public boolean run() {        
        // Must be called after init on the thread that built this object; it blocks until an EXIT
        // request has been carried out or a shutdown is seen, and returns whether a relaunch was
        // asked for. Requests run strictly one at a time in queue order.
        createShutdownThread();
        
        startAllContexts();
        
        while(!exitFlag) {
            Request request = waitForRequest();
            // A shutdown hook has started; the request is dropped and the hook stops the root
            // context.
            if (shutdown) {
                return relaunch;
            }
            RequestType type = request.getType();
            try {
                if (type == RequestType.START) {
                    ContextImpl context = request.getContextImpl();
                    // Publishes the context so stopContext and stopRuntime can interrupt this
                    // thread; Thread.interrupted() afterwards clears any interrupt that arrived,
                    // so it cannot disturb later waits.
                    setStartingContext(context);
                    try {
                        context.start();
                    }
                    finally {
                        setStartingContext(null);
                        Thread.interrupted();
                    }
                }
                else if (type == RequestType.STOP) {
                    request.getContextImpl().stop();
                }
                else if (type == RequestType.START_ALL) {
                    try {
                        rootContext.start();
                    }
                    finally {
                        // startupComplete is sent even when the root start threw, unless the
                        // runtime is stopping or shut down.
                        if (!isStopping() && !isShutdown()) {
                            startupComplete();
                        }
                    }
                }
            }
            catch(ActionException ex) {
                // ignore "normal" runtime action shutdown exception
            }
            catch(StopContextException | LogErrorException | LogFatalException ex) {
                // ignore context stoppage exceptions/etc
            }
            catch(ShutdownException ex) {
                // normal process shutdown detected
                return relaunch;
            }
            catch(Throwable ex) {
                // Any unexpected error ends the process with code 99.
                log.printStackTrace(ex);
                log.exit(99);
            }

            // EXIT is handled after the try so the loop condition sees the exitFlag set by
            // exitRuntime.
            if (type == RequestType.EXIT) {
                exitRuntime();
            }
        }
        // Both worker threads are interrupted out of their waits and joined, and a join is retried
        // if this thread is itself interrupted meanwhile.
        actionThread.interrupt();
        for(;;) {
            try {
                actionThread.join();
                break;
            }
            catch (InterruptedException ex) {
                // ignore
            }
        }
        timerThread.interrupt();
        for(;;) {
            try {
                timerThread.join();
                break;
            }
            catch (InterruptedException ex) {
                // ignore
            }
        }
        if (abortFlag) {
            log.exit(102);
        }
        return relaunch;
    }
    
    /**
     * Used by the shutdown hook; stops the root only while it is still started.
     */
    public void stopRootContext() {
        if (rootContext.isStarted()) {
            rootContext.stop();
        }        
    }
    
    // notifications for event listeners
    public void logUpdate(int length) {
        // The length is cached even while stopping, but listeners receive it only while the
        // runtime is running.
        lastLogDataLength = length;
        for(RuntimeEvents listener : eventListeners) {
            if (!isStopping() && !isShutdown()) {
                listener.logUpdate(length);
            }
        }        
    }
    
    public void logUpdateStart(int logStart) {
        for(RuntimeEvents listener : eventListeners) {
            if (!isStopping() && !isShutdown()) {
                listener.logUpdateStart(logStart);
            }
        }        
    }
    
    public void logUpdateLevel(String logLevel) {
        for(RuntimeEvents listener : eventListeners) {
            if (!isStopping() && !isShutdown()) {
                listener.logUpdateLevel(logLevel);
            }
        }
    }
    
    public void contextStarting(Context context) {
        synchronized(this) {
            // The first start of a context creates its entry and later starts reuse it; the other
            // context callbacks and componentStarting expect this entry to exist.
            ContextInfo info = contextMap.get(context); 
            if (info == null) {
                info = new ContextInfo(context);
                contextList.add(info);
                contextMap.put(context, info);
            }
            info.setStatus(RuntimeStatus.STARTING);
        }
        String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStarting: " + contextName);
        for(RuntimeEvents listener : eventListeners) {
            listener.contextStarting(contextName);
        }        
    }
    
    public void contextRunning(Context context) {
        synchronized(this) {
            contextMap.get(context).setStatus(RuntimeStatus.RUNNING);
        }
        String contextName = context.getName();
        log.debug(">>> EVENT >>> contextRunning: " + contextName);
        for(RuntimeEvents listener : eventListeners) {
            listener.contextRunning(contextName);
        }
    }
    
    public void contextStopping(Context context) {
        synchronized(this) {
            contextMap.get(context).setStatus(RuntimeStatus.STOPPING);
        }
        String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStopping: " + contextName);
        for(RuntimeEvents listener : eventListeners) {
            listener.contextStopping(contextName);
        }
    }
    
    public void contextStopped(Context context) {
        synchronized(this) {
            contextMap.get(context).setStatus(RuntimeStatus.STOPPED);
        }
        String contextName = context.getName();
        log.debug(">>> EVENT >>> contextStopped: " + contextName);
        for(RuntimeEvents listener : eventListeners) {
            listener.contextStopped(contextName);
        }
    }
    
    public void contextFailed(Context context, Throwable cause) {
        synchronized(this) {
            contextMap.get(context).setStatus(RuntimeStatus.FAILED);
        }
        String contextName = context.getName();
        log.debug(">>> EVENT >>> contextFailed: " + contextName);
        // The failure message is kept for getErrorInfo before listeners are told.
        errorInfo = cause.getMessage();
        for(RuntimeEvents listener : eventListeners) {
            listener.contextFailed(contextName);
        }
    }

    // Component actions notifications for event listeners
    public void componentStarting(Component comp, Context context) {
        synchronized(this) {
            // The component's context must already be registered by contextStarting; the component
            // entry is created on its first start.
            ContextInfo contextInfo = contextMap.get(context);
            ComponentInfo componentInfo = componentMap.get(comp);
            if (componentInfo == null) {
                componentInfo = new ComponentInfo(comp, contextInfo);
                contextInfo.addComponentInfo(componentInfo);
                componentMap.put(comp, componentInfo);
            }
            componentInfo.setStatus(RuntimeStatus.STARTING);
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentStarting: " + componentName);
        for(RuntimeEvents listener : eventListeners) {
            listener.componentStarting(componentName, comp.getClass().getName(), contextName);
        }        
    }
    
    public void componentStarted(Component comp, Context context) {
        synchronized(this) {
            componentMap.get(comp).setStatus(RuntimeStatus.STARTED);
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentStarted: " + componentName);
        for(RuntimeEvents listener : eventListeners) {
            listener.componentStarted(componentName, comp.getClass().getName(), contextName);
        }        
    }
    
    public void componentRunning(Component comp, Context context) {
        synchronized(this) {
            componentMap.get(comp).setStatus(RuntimeStatus.RUNNING);
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentRunning: " + componentName);
        for(RuntimeEvents listener : eventListeners) {
            listener.componentRunning(componentName, comp.getClass().getName(), contextName);
        }
    }
    
    public void componentStopping(Component comp, Context context) {
        boolean notify = false;
        synchronized(this) {
            ComponentInfo info = componentMap.get(comp);
            // An ERROR or FAILED status is kept through stopping so the problem stays visible in
            // status queries; listeners are notified either way.
            if (info.getStatus() != RuntimeStatus.ERROR && info.getStatus() != RuntimeStatus.FAILED) {
                info.setStatus(RuntimeStatus.STOPPING);
            }
            notify = true;
        }
        if (notify) {
            String contextName = context.getName();
            String componentName = context.getComponentName(comp);
            log.debug(">>> EVENT >>> componentStopping: " + componentName);
            for(RuntimeEvents listener : eventListeners) {
                listener.componentStopping(componentName, comp.getClass().getName(), contextName);
            }
        }
    }
    
    public void componentStopped(Component comp, Context context) {
        boolean notify = false;
        synchronized(this) {
            ComponentInfo info = componentMap.get(comp);
            if (info.getStatus() != RuntimeStatus.ERROR && info.getStatus() != RuntimeStatus.FAILED) {
                info.setStatus(RuntimeStatus.STOPPED);
            }
            notify = true;
        }
        if (notify) {
            String contextName = context.getName();
            String componentName = context.getComponentName(comp);
            log.debug(">>> EVENT >>> componentStopped: " + componentName);
            for(RuntimeEvents listener : eventListeners) {
                listener.componentStopped(componentName, comp.getClass().getName(), contextName);
            }
        }
    }
    
    public void componentFailed(Component comp, Context context, Throwable cause) {
        synchronized(this) {
            ComponentInfo info = componentMap.get(comp);
            // A repeated failure report for the same component returns here, so errorInfo and
            // listeners see only the first one.
            if (info.getStatus() == RuntimeStatus.FAILED) {
                return;
            }
            info.setStatus(RuntimeStatus.FAILED);            
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentFailed: " + componentName);
        // Log exceptions carry a message meant for display; any other cause is reported as
        // programName: unexpected exception followed by the exception text.
        if (cause instanceof LogErrorException || cause instanceof LogFatalException) {
            errorInfo = cause.getMessage();
        }
        else {
            errorInfo = programName + ": unexpected exception " + cause;
        }
        for(RuntimeEvents listener : eventListeners) {
            listener.componentFailed(componentName, comp.getClass().getName(), contextName);
        }
    }
    
    public void componentError(Component comp, Context context, Throwable cause) {
        synchronized(this) {
            ComponentInfo info = componentMap.get(comp);
            if (info.getStatus() == RuntimeStatus.ERROR) {
                return;
            }
            info.setStatus(RuntimeStatus.ERROR);
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentError: " + componentName);
        if (cause instanceof LogErrorException || cause instanceof LogFatalException) {
            errorInfo = cause.getMessage();
        }
        else {
            errorInfo = programName + ": unexpected exception " + cause;
        }
        for(RuntimeEvents listener : eventListeners) {
            listener.componentError(componentName, comp.getClass().getName(), contextName);
        }
    }
    
    /**
     * Drops the component from both its context's list and the lookup map, so later status queries
     * and property calls no longer find it.
     */
    public void componentRemoved(Component comp, Context context) {
        synchronized(this) {
            ComponentInfo info = componentMap.get(comp);
            contextMap.get(context).removeComponentInfo(info);
            componentMap.remove(comp);
        }
        String contextName = context.getName();
        String componentName = context.getComponentName(comp);
        log.debug(">>> EVENT >>> componentRemoved: " + componentName);
        for(RuntimeEvents listener : eventListeners) {
            listener.componentRemoved(componentName, comp.getClass().getName(), contextName);
        }
    }
    
    public synchronized void setStartingContext(Context context) {
        startingContext = context;
    }
    
    /**
     * A null context stands for whichever context is starting; the main thread is interrupted only
     * while some context start is in progress.
     */
    private synchronized void interruptStartingContext(Context context) {
        if (startingContext != null && (context == startingContext || context == null)) {
            log.debug("interruptStartingContext: interrupting main thread");
            mainThread.interrupt();
        }
    }
    
    /**
     * Decides whether newPkg replaces oldPkg as the preferred package: always when oldPkg is null;
     * an ACTIVE package beats a non-ACTIVE one; a REMOVED package beats INSTALLING, INSTALLED or
     * ERROR; an ACTIVE extension package beats an ACTIVE original. Otherwise the earlier choice
     * stays, e.g. of two ACTIVE originals the first one seen.
     */
    private boolean packageHasPrecedence(PackageInfo newPkg, PackageInfo oldPkg) {
        return (oldPkg == null ||
                (newPkg.getStatus() == PackageStatus.ACTIVE && oldPkg.getStatus() != PackageStatus.ACTIVE) ||
                (newPkg.getStatus() == PackageStatus.REMOVED &&
                  (oldPkg.getStatus() != PackageStatus.ACTIVE && oldPkg.getStatus() != PackageStatus.REMOVED)) ||
                (newPkg.getStatus() == PackageStatus.ACTIVE && !newPkg.isOriginal() &&
                 oldPkg.getStatus() == PackageStatus.ACTIVE && oldPkg.isOriginal()));
    }

    /**
     * Cancels a staged install: deletes the .jmpkg.jmnew file, drops the package from packageList,
     * then handles each module. INSTALLED modules no other package lists lose their .jmnew file
     * and entry; ACTIVE modules no ACTIVE, INSTALLED or INSTALLING package needs get a .jmdel
     * marker. Module failures are marked ERROR and reported together once every module was tried.
     * Callers hold packageListLock.
     */
    private void removeInstalledPackage(PackageInfo pkgInfo) throws RuntimeActionException {
        String pkgName = pkgInfo.getName();
        synchronized(pkgInfo) {
            File packageFile = new File(libExtDir, pkgName + ".jmpkg.jmnew");
            if (!packageFile.isFile()) {
                log.debug("removeInstalledPackage: no package file " + packageFile);
                pkgInfo.setStatus(PackageStatus.ERROR);
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
            }
            if (!packageFile.delete()) {
                log.debug("removeInstalledPackage: unable to delete package file " + packageFile);
                pkgInfo.setStatus(PackageStatus.ERROR);
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_DELETE_ERROR);
            }
            // Removed from the list before the module checks, so isModuleNeeded no longer counts
            // this package.
            packageList.remove(pkgInfo);
            boolean moduleError = false;
            synchronized(moduleListLock) {
                ArrayList<ModuleInfo> moduleList = pkgInfo.getModules();
                for(int i = 0; i < moduleList.size(); i++) {
                    ModuleInfo modInfo = moduleList.get(i);
                    synchronized(modInfo) {
                        if (modInfo.getStatus() == ModuleStatus.INSTALLED && !isModuleNeeded(modInfo)) {
                            File moduleFile = new File(libExtDir, modInfo.getName() + ".jmnew");
                            if (moduleFile.isFile()) {
                                log.debug("removeInstalledPackage: deleting module file " + moduleFile);
                                if (moduleFile.delete()) {
                                    this.moduleList.remove(modInfo);
                                }
                                else {
                                    log.debug("removeInstalledPackage: unable to delete module file " + moduleFile);
                                    modInfo.setStatus(ModuleStatus.ERROR);
                                    moduleError = true;
                                }
                            }
                            else {
                                log.debug("removeInstalledPackage: no module file " + moduleFile);
                                modInfo.setStatus(ModuleStatus.ERROR);
                                moduleError = true;
                            }
                        }
                        else if (modInfo.getStatus() == ModuleStatus.ACTIVE && !isModuleNeeded(modInfo, PackageStatus.ACTIVE) &&
                                 !isModuleNeeded(modInfo, PackageStatus.INSTALLED) && !isModuleNeeded(modInfo, PackageStatus.INSTALLING)) {
                            File moduleFile = new File(libExtDir, modInfo.getName() + ".jmdel");
                            log.debug("removeInstalledPackage: creating module removal marker file " + moduleFile);
                            boolean fileCreated = false;
                            try {
                                fileCreated = moduleFile.createNewFile();
                            }
                            catch (IOException ex) {
                                // ignore
                            };
                            if (fileCreated) {
                                modInfo.setStatus(ModuleStatus.REMOVED);
                            }
                            else {
                                log.debug("removeInstalledPackage: unable to create module removal marker file " + moduleFile);
                                modInfo.setStatus(ModuleStatus.ERROR);
                                moduleError = true;
                            }
                        }
                    }
                }
            }
            if (moduleError) {
                throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
            }
        }
    }

    /**
     * Marks an active package for removal by creating name.jmpkg.jmdel; each of its modules that
     * no ACTIVE, INSTALLED or INSTALLING package needs gets a .jmdel marker too. createNewFile
     * returns false when a marker already exists, which counts as a failure. MISSING placeholders
     * are skipped, and the package stays in packageList as REMOVED.
     */
    private void removeActivePackage(PackageInfo pkgInfo, boolean disableUpdates) throws RuntimeActionException {
        String pkgName = pkgInfo.getName();
        if (disableUpdates) {
            addUpdateDisabled(pkgName);
        }
        synchronized(pkgInfo) {
            File packageFile = new File(libExtDir, pkgName + ".jmpkg.jmdel");
            log.debug("removeActivePackage: creating package removal marker file " + packageFile);
            boolean fileCreated = false;
            try {
                fileCreated = packageFile.createNewFile();
            }
            catch (IOException ex) {
                // ignore
            };
            if (!fileCreated) {
                log.debug("removeActivePackage: unable to create package removal marker file " + packageFile);
                pkgInfo.setStatus(PackageStatus.ERROR);
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_CREATE_ERROR);
            }
            // Set before the module loop so this package no longer counts as needing its own
            // modules.
            pkgInfo.setStatus(PackageStatus.REMOVED);
            ArrayList<ModuleInfo> moduleList = pkgInfo.getModules();
            boolean moduleError = false;
            for(int i = 0; i < moduleList.size(); i++) {
                ModuleInfo modInfo = moduleList.get(i);
                if (modInfo.getStatus() == ModuleStatus.MISSING) {
                    continue;
                }
                synchronized(modInfo) {
                    if (!isModuleNeeded(modInfo, PackageStatus.ACTIVE) && !isModuleNeeded(modInfo, PackageStatus.INSTALLED) &&
                            !isModuleNeeded(modInfo, PackageStatus.INSTALLING)) {
                        File moduleFile = new File(libExtDir, modInfo.getName() + ".jmdel");
                        log.debug("removeActivePackage: creating module removal marker file " + moduleFile);
                        boolean filesCreated = false;
                        try {
                            filesCreated = moduleFile.createNewFile();
                        }
                        catch (IOException ex) {
                            // ignore
                        };
                        if (filesCreated) {
                            modInfo.setStatus(ModuleStatus.REMOVED);
                        }
                        else {
                            log.debug("removeActivePackage: unable to create module removal marker file " + moduleFile);
                            modInfo.setStatus(ModuleStatus.ERROR);
                            moduleError = true;
                        }
                    }
                }
            }
            if (moduleError) {
                throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
            }
        }
    }
    
    /**
     * Restores a REMOVED package by deleting its .jmpkg.jmdel marker and its modules' .jmdel
     * markers, refusing while another non-removed extension package of the same key is listed.
     * Only modules marked REMOVED are touched, and each failure is marked ERROR and reported once
     * at the end.
     */
    private void undoRemovedPackage(PackageInfo pkgInfo) throws RuntimeActionException {
        // make sure there is no active duplicate of this package
        String packageKey = getPackageKey(pkgInfo.getName());
        log.debug("undoRemovedPackage: packageKey=" + packageKey);
        for(int i = 0; i < packageList.size(); i++) {
            PackageInfo prevInfo = getPackageInfo(i);
            if (prevInfo.getStatus() != PackageStatus.REMOVED) {
                String prevName = prevInfo.getName();
                log.debug("undoRemovedPackage: pkgName=" + prevName);
                String prevKey = getPackageKey(prevName);
                log.debug("undoRemovedPackage: pkgKey=" + prevKey);
                if (prevKey.equals(packageKey) && !prevInfo.isOriginal()) {
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_REMOVAL_REQUIRED, new Object[]{prevName});
                }
            }
        }
        synchronized(pkgInfo) {
            File packageFile = new File(libExtDir, pkgInfo.getName() + ".jmpkg.jmdel");
            if (!packageFile.isFile()) {
                log.debug("undoRemovedPackage: no package removal marker file " + packageFile);
                pkgInfo.setStatus(PackageStatus.ERROR);
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
            }
            if (!packageFile.delete()) {
                log.debug("undoRemovedPackage: unable to delete package removal marker file " + packageFile);
                pkgInfo.setStatus(PackageStatus.ERROR);
                throw new RuntimeActionException(RuntimeActionException.PACKAGE_MARKER_DELETE_ERROR);
            }
            pkgInfo.setStatus(PackageStatus.ACTIVE);
            boolean moduleError = false;
            synchronized(moduleListLock) {
                ArrayList<ModuleInfo> moduleList = pkgInfo.getModules();
                for(int i = 0; i < moduleList.size(); i++) {
                    ModuleInfo modInfo = moduleList.get(i);
                    synchronized(modInfo) {
                        if (modInfo.getStatus() == ModuleStatus.REMOVED) {
                            File moduleFile = new File(libExtDir, modInfo.getName() + ".jmdel");
                            if (moduleFile.isFile()) {
                                log.debug("undoRemovedPackage: deleting module removal marker file " + moduleFile);
                                if (moduleFile.delete()) {
                                    File newModuleFile = new File(libExtDir, modInfo.getName());
                                    // File.equals compares paths, so the module returns to
                                    // INACTIVE only if the inactive list holds exactly
                                    // libExtDir/name; otherwise it becomes ACTIVE.
                                    if (this.inactiveModules.contains(newModuleFile)) {
                                        modInfo.setStatus(ModuleStatus.INACTIVE);
                                    }
                                    else {
                                        modInfo.setStatus(ModuleStatus.ACTIVE);
                                    }
                                }
                                else {
                                    log.debug("undoRemovedPackage: unable to delete module removal marker file " + moduleFile);
                                    modInfo.setStatus(ModuleStatus.ERROR);
                                    moduleError = true;
                                }
                            }
                            else {
                                log.debug("undoRemovedPackage: no module removal marker file " + moduleFile);
                                modInfo.setStatus(ModuleStatus.ERROR);
                                moduleError = true;
                            }
                        }
                    }
                }
            }
            if (moduleError) {
                throw new RuntimeActionException(RuntimeActionException.MODULE_MARKER_DELETE_ERROR);
            }
        }
    }

    /**
     * True when any listed package, whatever its status, references this exact ModuleInfo object.
     */
    private boolean isModuleNeeded(ModuleInfo modInfo) {
        for(int i = 0; i < packageList.size(); i++) {
            if (packageList.get(i).hasModuleInfo(modInfo)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same identity test limited to packages in the given status; callers combine ACTIVE,
     * INSTALLED and INSTALLING so REMOVED packages never keep a module.
     */
    private boolean isModuleNeeded(ModuleInfo modInfo, PackageStatus status) {
        for(int i = 0; i < packageList.size(); i++) {
            PackageInfo pkgInfo = packageList.get(i);
            if (pkgInfo.getStatus() == status && pkgInfo.hasModuleInfo(modInfo)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Fetches one URL into libExtDir as baseFileName.jmnew.jmtemp and returns that file. The
     * response must be HTTP 200 with a positive Content-Length, and exactly that many bytes are
     * copied. Any failure deletes the partial file; if that deletion fails, packageName is marked
     * ERROR, with a placeholder entry added when it is not listed. Each failure has its own
     * RuntimeActionException code.
     */
    private File downloadFile(String unencodedFileUrl, String baseFileName, String packageName)
            throws RuntimeActionException
    {
        File downloadFile = null;
        String downloadName = baseFileName + ".jmnew.jmtemp";
        URL fileUrl = null;
        HttpURLConnection urlConnect = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        File targetFile = null;
        int outStreamStatus = 0;

        log.debug("downloadFile: opening input stream for download URL (unencoded) " + unencodedFileUrl);
        {
            try {
                // The scheme is the URL's own, so a package location given as https is fetched
                // over TLS with its certificate checked.
                int schemeEnd = unencodedFileUrl.indexOf(':');
                URI fileUri = new URI(unencodedFileUrl.substring(0, schemeEnd), unencodedFileUrl.substring(schemeEnd + 1), null);
                String encodedFileUrl = fileUri.toASCIIString();
                URI encodedFileUri = new URI(encodedFileUrl);
                fileUrl = encodedFileUri.toURL();
            }
            catch (Exception ex) {
                throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_INVALID, new Object[]{baseFileName});
            }
        }
        log.debug("downloadFile: encoded download URL is " + fileUrl);

        try {
            urlConnect = (HttpURLConnection)fileUrl.openConnection();
            // The request identifies itself as programName/programVersion.
            urlConnect.setRequestProperty("User-Agent", programName + "/" + programVersion);
            urlConnect.connect();
            int statusCode = urlConnect.getResponseCode();
            // Any status other than 200 is reported as DOWNLOAD_URL_NOT_FOUND, the same code as a
            // connection failure.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                log.debug("Error response from download URL " + unencodedFileUrl + ": " + statusCode);
                throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_NOT_FOUND, new Object[]{baseFileName});
            }
        }
        catch (IOException ex) {
            log.debug("Error connecting to download URL " + unencodedFileUrl + ": " + ex);
            throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_URL_NOT_FOUND, new Object[]{baseFileName});
        }

        int resourceLength = urlConnect.getContentLength();
        log.debug("downloadFile: resource length is " + resourceLength);
        // An unknown length (-1) or an empty body is refused, since the copy loop needs the exact
        // size.
        if (resourceLength <= 0) {
            throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_LENGTH_ERROR);
        }
        try {
            inStream = urlConnect.getInputStream();
            inStream = new BufferedInputStream(inStream);
        }
        catch (IOException ex) {
            if (inStream != null) {
                try {
                    inStream.close();
                }
                catch (IOException ex1) {
                    // ignore exceptions from here
                }
            }
            log.debug("Error opening input stream for download URL " + unencodedFileUrl + ": " + ex);
            throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_OPEN_ERROR);
        }

        // The staged file goes into libExtDir for packages and modules alike; an existing file of
        // that name is overwritten by FileOutputStream.
        targetFile = new File(libExtDir, downloadName);
        try {
            try {
                log.debug("downloadFile: opening output stream for new download file " + downloadName);
                outStream = new FileOutputStream(targetFile);
                outStream = new BufferedOutputStream(outStream);
            }
            catch (IOException ex) {
                if (outStream != null) {
                    try {
                        outStream.close();
                    }
                    catch (IOException ex1) {
                        // ignore exceptions from here
                    }
                }
                log.debug("Error opening output stream for new download file " + downloadName + ": " + ex);
                try {
                    inStream.close();
                }
                catch (IOException ex1) {
                    // ignore exceptions from here
                }
                throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_CREATE_ERROR);
            }

            try {
                byte[] buf = new byte[BUFSIZE];
                long totalBytes = 0;
                int bytesRead;
                long maxRead;
                // Each read asks for at most what is left, e.g. a 20000-byte file is read in
                // requests of 8000, 8000 and 4000 bytes, so nothing past the declared length is
                // consumed.
                while(totalBytes < resourceLength) {
                    maxRead = buf.length;
                    if (totalBytes + buf.length > resourceLength) {
                        maxRead = resourceLength - totalBytes;
                    }
                    bytesRead = inStream.read(buf, 0, (int)maxRead);
                    // a nonzero status while writing marks a write failure rather than a read failure
                    outStreamStatus = bytesRead;
                    if (bytesRead == -1) {
                        break;
                    }
                    if (totalBytes == 0) {
                        log.debug("downloadFile: read " + bytesRead + " bytes from download URL " + unencodedFileUrl);
                    }
                    outStream.write(buf, 0, bytesRead);
                    totalBytes += bytesRead;
                    // Back to zero once the chunk is written, so an IOException from the next read
                    // is told apart from a write failure.
                    outStreamStatus = 0;
                }
                // A stream that ends early leaves fewer bytes than Content-Length and is reported
                // as DOWNLOAD_INCOMPLETE.
                if (totalBytes != resourceLength) {
                    log.debug("downloadFile: end of input data after writing " + totalBytes + " bytes to new download file " + downloadName);
                    outStreamStatus = -1;
                    throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_INCOMPLETE);
                }
                else {
                    log.debug("downloadFile: completed writing " + resourceLength + " bytes to new download file " + downloadName);
                }
            }
            catch (IOException ex) {
                if (outStreamStatus == 0) {
                    log.debug("Error reading input stream for download URL " + unencodedFileUrl + ": " + ex);
                    outStreamStatus = -1;
                    throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_READ_ERROR);
                }
                else {
                    log.debug("Error writing output stream for new download file " + downloadName + ": " + ex);
                    throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_WRITE_ERROR);
                }
            }
            finally {
                try {
                    outStream.close();
                }
                catch (IOException ex) {
                    // Close failures are reported only when nothing failed before, since throwing
                    // here would replace the earlier exception; setting the status nonzero makes
                    // the outer finally delete the file.
                    if (outStreamStatus == 0) {
                        log.debug("Error closing output stream for new download file " + downloadName + ": " + ex);
                        outStreamStatus = BUFSIZE;
                        throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_FILE_CLOSE_ERROR);
                    }
                }
                finally {
                    try {
                        inStream.close();
                    }
                    catch (IOException ex) {
                        if (outStreamStatus == 0) {
                            log.debug("Error closing input stream for download URL " + unencodedFileUrl + ": " + ex);
                            outStreamStatus = -1;
                            throw new RuntimeActionException(RuntimeActionException.DOWNLOAD_DATA_CLOSE_ERROR);
                        }
                    }
                }
            }
        }
        finally {
            // outStreamStatus stays zero only after a complete copy and closes without error, so
            // it alone decides between deleting the file and returning it.
            if (outStreamStatus != 0) {
                if (targetFile.isFile()) {
                    log.debug("downloadFile: deleting incomplete target file " + downloadName);
                    if (!targetFile.delete()) {
                        log.debug("downloadFile: unable to delete incomplete target file " + downloadName);
                        synchronized(packageListLock) {
                            PackageInfo pkgInfo = getPackageInfo(packageName);
                            if (pkgInfo != null) {
                                pkgInfo.setStatus(PackageStatus.ERROR);
                            }
                            else {
                                pkgInfo = new PackageInfo(packageName, null, false, PackageStatus.ERROR);
                                packageList.add(pkgInfo);
                                Collections.sort(packageList);
                            }
                        }
                    }
                }
            }
            else {
                downloadFile = targetFile;
            }
        }
        return downloadFile;
    } 

    /**
     * Splits .modules on commas and trims each name; an empty entry between two commas is kept,
     * and a missing property gives an empty list.
     */
    private ArrayList<String> getPackageModules(Properties props) {
        ArrayList<String> moduleList = new ArrayList<>();
        String moduleNames = props.getProperty(".modules");
        if (moduleNames != null) {
            int i0 = 0;
            while(i0 < moduleNames.length()) {
                int i1 = moduleNames.indexOf(',', i0);
                if (i1 == -1) {
                    i1 = moduleNames.length();
                }
                moduleList.add(moduleNames.substring(i0, i1).trim());
                i0 = i1 + 1;
            }
        }
        return moduleList;
    }

    /**
     * Reads a package file as Java properties, mapping open and read failures to
     * PACKAGE_OPEN_ERROR and PACKAGE_READ_ERROR; the reader is closed either way.
     */
    private Properties getPackageProperties(File packageFile) throws RuntimeActionException {
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(packageFile);
        }
        catch (IOException ex) {
            log.debug("Error opening package file " + packageFile.getName() + ": " + ex);
            throw new RuntimeActionException(RuntimeActionException.PACKAGE_OPEN_ERROR);
        }
        BufferedReader inStream = new BufferedReader(new InputStreamReader(fileStream));
        Properties packageProps = new Properties();
        try {
            packageProps.load(inStream);
        }
        catch (IOException ex) {
            log.debug("Error reading package file " + packageFile.getName() + ": " + ex);
            throw new RuntimeActionException(RuntimeActionException.PACKAGE_READ_ERROR);
        }
        finally {
            try {
                inStream.close();
            }
            catch (IOException ex) {
                // ignore errors
            }
        }
        return packageProps;
    }

    /**
     * Keeps everything up to and including the last hyphen and appends *, e.g. base-2.0 gives
     * base-*, and a name without a hyphen gives just *. Matching on this key lets different
     * versions of one package be compared.
     */
    private static String getPackageKey(String packageName) {
        return packageName.substring(0, packageName.lastIndexOf('-') + 1) + '*';
    }

    /**
     * Returns the text after the last hyphen when it holds only digits and dots, else null; e.g.
     * base-2.0.1 gives 2.0.1 and base-beta gives null, as does a name starting or ending with the
     * hyphen.
     */
    private static String getPackageVersion(String packageName) {
        String packageVersion = null;
        int i0 = packageName.lastIndexOf('-');
        if (i0 > 0 && i0 < packageName.length() - 1) {
            packageVersion = packageName.substring(i0 + 1, packageName.length());
            for(int i = 0; i < packageVersion.length(); i++) {
                char c = packageVersion.charAt(i);
                if ( !('0' <= c && c <= '9') && c != '.') {
                    packageVersion = null;
                    break;
                }
            }
        }
        return packageVersion;
    }

    /**
     * Maps a {xx} operator to a compareVersion test of packageVersion against compVersion; any
     * other operator throws ACTION_ERROR.
     */
    private boolean comparePackageVersion(String packageVersion, String compVersion, String compType)
            throws RuntimeActionException
    {
        if ("{lt}".equals(compType)) {
            return compareVersion(packageVersion, compVersion) < 0;
        }
        else if ("{le}".equals(compType)) {
            return compareVersion(packageVersion, compVersion) <= 0;
        }
        else if ("{eq}".equals(compType)) {
            return compareVersion(packageVersion, compVersion) == 0;
        }
        else if ("{ge}".equals(compType)) {
            return compareVersion(packageVersion, compVersion) >= 0;
        }
        else if ("{gt}".equals(compType)) {
            return compareVersion(packageVersion, compVersion) > 0;
        }
        else {
            throw new RuntimeActionException("Package comparison failure for " + packageVersion + " and " + compVersion +
                    ": " + compType, RuntimeActionException.ACTION_ERROR);
        }
    }

    /**
     * Module counterpart of getPackageKey: the version and the four-character extension are
     * dropped, the rest lowercased, and a trailing platform tag emptied. E.g. Natv(x86)-1.0.jar
     * gives natv()-* and lib-1.2.jar gives lib-*; null when the name has no valid version.
     */
    private static String getModuleKey(String moduleName) {
        String moduleKey = null;
        String moduleVersion = getModuleVersion(moduleName);
        if (moduleVersion != null) {
            String moduleExt = moduleName.substring(moduleName.length() - 4).toLowerCase();
            moduleKey = moduleName.substring(0, moduleName.lastIndexOf('-')).toLowerCase();
            if (moduleKey.charAt(moduleKey.length() - 1) == ')') {
                int i0 = moduleKey.lastIndexOf('(');
                if (i0 > 0 && i0 < moduleKey.length() - 2) {
                    moduleKey = moduleKey.substring(0, i0) + "()";
                }
            }
            moduleKey += "-*";
        }
        return moduleKey;
    }


    /**
     * Takes the text between the last hyphen and a four-character extension, e.g. lib-1.2.jar
     * gives 1.2; null unless that text is non-empty and holds only digits and dots.
     */
    private static String getModuleVersion(String moduleName) {
        String moduleVersion = null;
        int i0 = moduleName.lastIndexOf('-');
        if (i0 > 0 && i0 < moduleName.length() - 5) {
            moduleVersion = moduleName.substring(i0 + 1, moduleName.length() - 4);
            for(int i = 0; i < moduleVersion.length(); i++) {
                char c = moduleVersion.charAt(i);
                if ( !('0' <= c && c <= '9') && c != '.') {
                    moduleVersion = null;
                    break;
                }
            }
        }
        return moduleVersion;
    }

    /**
     * Compares dot-separated numeric parts left to right and returns the difference of the first
     * unequal pair, not just its sign; e.g. 1.10 against 1.9 gives 1, and 2.0 against 2.3 gives
     * -3. When all shared parts are equal the longer version is greater, so 1.2 against 1.2.0
     * gives -1. Empty parts count as 0; non-numeric ones throw ACTION_ERROR.
     */
    private static int compareVersion(String versionA, String versionB)
            throws RuntimeActionException
    {
        int i0 = 0;
        int j0 = 0;
        for(;;) {
            int i1 = versionA.indexOf('.', i0);
            if (i1 == -1) {
                i1 = versionA.length();
            }
            int j1 = versionB.indexOf('.', j0);
            if (j1 == -1) {
                j1 = versionB.length();
            }
            String comp1 = versionA.substring(i0, i1);
            String comp2 = versionB.substring(j0, j1);
            int value1 = 0;
            int value2 = 0;
            try {
                if (!"".equals(comp1)) {
                    value1 = (new Integer(comp1)).intValue();
                }
                if (!"".equals(comp2)) {
                    value2 = (new Integer(comp2)).intValue();
                }
            }
            catch (NumberFormatException ex) {
                throw new RuntimeActionException("Version comparison failure for " + versionA + " and " + versionB, RuntimeActionException.ACTION_ERROR);
            }
            if (value1 != value2) {
                return value1 - value2;
            }
            else {
                if (i1 == versionA.length()) {
                    if (j1 == versionB.length()) {
                        return 0;
                    }
                    else {
                        return -1;
                    }
                }
                else {
                    if (j1 == versionB.length()) {
                        return 1;
                    }
                    else {
                        i0 = i1 + 1;
                        j0 = j1 + 1;
                    }
                }
            }
        }
    }

    /**
     * Keeps the first error; later calls change nothing while one is set.
     */
    private void setLaunchError(String error) {
        if (launchError == null) {
            launchError = error;
        }
    }

    private File getModuleFile(ArrayList<File> modList, String moduleName, int start) {
        for(int i = start; i < modList.size(); i++) {
            File file = modList.get(i);
            if (moduleName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Looks up a module by name, preferring an entry whose original flag matches the package's;
     * extension packages may then fall back to an entry of either origin. An abstract name such as
     * natv()-1.0.jar is compared with each entry's abstract form, which also lets
     * getAbstractModuleName record the platform.
     */
    private ModuleInfo findModuleInfo(String moduleName, boolean original) {
        boolean searchAbstract = isAbstractModuleName(moduleName);
        for(int i = 0; i < moduleList.size(); i++) {
            ModuleInfo modInfo = moduleList.get(i);
            String checkModName = modInfo.getName();
            if ((moduleName.equals(searchAbstract ? getAbstractModuleName(checkModName) : checkModName)) &&
                    original == modInfo.isOriginal()) {
                return modInfo;
            }
        }
        if (!original) {
            for(int i = 0; i < this.moduleList.size(); i++) {
                ModuleInfo modInfo = moduleList.get(i);
                String checkModName = modInfo.getName();
                if (moduleName.equals(searchAbstract ? getAbstractModuleName(checkModName) : checkModName)) {
                    return modInfo;
                }
            }
        }
        return null;
    }

    /**
     * Empties the platform tag before the last hyphen, e.g. natv(x86)-1.0.jar gives
     * natv()-1.0.jar. The first tag seen becomes platform, a permitted newer variant may replace
     * it, and an incompatible tag sets a launch error. Names without such a tag come back
     * unchanged.
     */
    private String getAbstractModuleName(String moduleName) {
        int n1 = moduleName.lastIndexOf('-');
        if (n1 > 2 && moduleName.charAt(n1 - 1) == ')') {
            int n2 = moduleName.lastIndexOf('(', n1 - 2);
            if (n2 > 0 && n2 < n1 - 2) {
                String modPlatform = moduleName.substring(n2 + 1, n1 - 1).toLowerCase();
                if (platform == null) {
                    platform = modPlatform;
                }
                if (isPlatformUpdate(platform, modPlatform)) {
                    platform = modPlatform;
                }
                if (!isPlatformCompatible(platform, modPlatform)) {
                    setLaunchError("Runtime platform conflict: " + platform + " / " + modPlatform);
                }
                return moduleName.substring(0, n2 + 1) + moduleName.substring(n1 - 1);
            }
        }
        return moduleName;
    }

    /**
     * Only on the host recognised by the check below can the recorded platform move to a more
     * specific variant: linux-arm to linux-armv7 or linux-armv7hf, linux-armv7 to linux-armv7hf,
     * linux-ppc to linux-ppc500. Elsewhere it stays as first recorded.
     */
    private boolean isPlatformUpdate(String currPlatform, String newPlatform) {
        if (isSynology()) {
            if ("linux-arm".equals(currPlatform)) {
                return "linux-armv7".equals(newPlatform) || "linux-armv7hf".equals(newPlatform);
            }
            else if ("linux-armv7".equals(currPlatform)) {
                return "linux-armv7hf".equals(newPlatform);
            }
            else if ("linux-ppc".equals(currPlatform)) {
                return "linux-ppc500".equals(newPlatform);
            }
        }
        return false;
    }

    /**
     * Equal tags always match; on that host a specific platform also accepts modules for the
     * generic variants it replaced, e.g. linux-armv7hf accepts linux-armv7 and linux-arm.
     * currPlatform must not be null.
     */
    private boolean isPlatformCompatible(String currPlatform, String newPlatform) {
        if (currPlatform.equals(newPlatform)) {
            return true;
        }
        else if (isSynology()) {
            if ("linux-armv7".equals(currPlatform)) {
                return "linux-arm".equals(newPlatform);
            }
            else if ("linux-armv7hf".equals(currPlatform)) {
                return "linux-armv7".equals(newPlatform) || "linux-arm".equals(newPlatform);
            }
            else if ("linux-ppc500".equals(currPlatform)) {
                return "linux-ppc".equals(newPlatform);
            }
        }
        return false;
    }

    /**
     * True when libExtDir ends with one fixed install path or holds a particular marker file; the
     * file system is checked on every call.
     */
    private boolean isSynology() {
        return libExtDir != null &&
                (libExtDir.endsWith("@appstore/MinimServer/lib") || (new File(libExtDir, "synotest")).isFile());
    }

    /**
     * Splits the root property updateDisabled on commas without trimming; a null or empty value
     * gives an empty list.
     */
    private ArrayList<String> readUpdateDisabled() {
        ArrayList<String> updateDisabledList = new ArrayList<>();
        String updateDisabledStr = getProperty(null, "updateDisabled");
        if (updateDisabledStr != null) {
            int i0 = 0;
            while(i0 < updateDisabledStr.length()) {
                int i1 = updateDisabledStr.indexOf(',', i0);
                if (i1 == -1) {
                    i1 = updateDisabledStr.length();
                }
                String disabledEntry = updateDisabledStr.substring(i0, i1);
                updateDisabledList.add(disabledEntry);
                i0 = i1 + 1;
            }
        }
        return updateDisabledList;
    }

    /**
     * Joins the list with commas and writes it back through saveProperty on the root context.
     */
    private void writeUpdateDisabled(ArrayList<String> updateDisabledList) {
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < updateDisabledList.size(); i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(updateDisabledList.get(i));
        }
        saveProperty(null, "updateDisabled", buf.toString());
    }

    /**
     * Adds the name once; an existing entry leaves the stored value untouched.
     */
    private void addUpdateDisabled(String packageName) {
        ArrayList<String> updateDisabledList = readUpdateDisabled();
        if (!updateDisabledList.contains(packageName)) {
            log.debug("addUpdateDisabled: adding " + packageName);
            updateDisabledList.add(packageName);
            writeUpdateDisabled(updateDisabledList);
        }
    }

    /**
     * Removes the first exact match and saves the shortened list; no match means no write.
     */
    private void removeUpdateDisabled(String packageName) {
        ArrayList<String> updateDisabledList = readUpdateDisabled();
        for(int i = 0; i < updateDisabledList.size(); i++) {
            String disabledEntry = updateDisabledList.get(i);
            if (packageName.equals(disabledEntry)) {
                log.debug("removeUpdateDisabled: removing " + packageName);
                updateDisabledList.remove(i);
                writeUpdateDisabled(updateDisabledList);
                break;
            }
        }
    }

    /**
     * True for names with an empty tag right before the last hyphen, e.g. natv()-1.0.jar; at least
     * one character must precede the parentheses.
     */
    private boolean isAbstractModuleName(String moduleName) {
        int n1 = moduleName.lastIndexOf('-');
        return (n1 > 2 && moduleName.charAt(n1 - 1) == ')' && moduleName.charAt(n1 - 2) == '(');
    }

    /**
     * Inverse of getAbstractModuleName: puts the recorded platform into an empty tag, e.g.
     * natv()-1.0.jar with platform x86 gives natv(x86)-1.0.jar; other names are returned as given.
     */
    private String getModuleFileName(String moduleName) {
        int n1 = moduleName.lastIndexOf('-');
        if (n1 > 2 && moduleName.charAt(n1 - 1) == ')' && moduleName.charAt(n1 - 2) == '(') {
            return moduleName.substring(0, n1 - 1) + platform + moduleName.substring(n1 - 1);
        }
        else {
            return moduleName;
        }
    }

    /**
     * Exact-name lookup in the module list; an entry in ERROR throws MODULE_ERROR instead of being
     * returned, and an unknown name gives null.
     */
    private ModuleInfo getModuleInfo(String moduleName) throws RuntimeActionException {
        for(int i = 0; i < moduleList.size(); i++) {
            ModuleInfo modInfo = moduleList.get(i);
            if (moduleName.equals(modInfo.getName())) {
                if (modInfo.getStatus() == ModuleStatus.ERROR) {
                    throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
                }
                return modInfo;
            }
        }
        return null;
    }

    private ModuleInfo getModuleInfo(int moduleIndex) throws RuntimeActionException {
        ModuleInfo modInfo = moduleList.get(moduleIndex);
        if (modInfo.getStatus() == ModuleStatus.ERROR) {
            throw new RuntimeActionException(RuntimeActionException.MODULE_ERROR);
        }
        return modInfo;
    }

    /**
     * Exact-name lookup in the package list; an entry in ERROR throws PACKAGE_ERROR instead of
     * being returned, and an unknown name gives null.
     */
    private PackageInfo getPackageInfo(String packageName) throws RuntimeActionException {
        for(int i = 0; i < packageList.size(); i++) {
            PackageInfo pkgInfo = packageList.get(i);
            if (packageName.equals(pkgInfo.getName())) {
                if (pkgInfo.getStatus() == PackageStatus.ERROR) {
                    throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
                }
                return pkgInfo;
            }
        }
        return null;
    }

    /**
     * Index form of the same check, used by list walks, so a single ERROR entry aborts the whole
     * walk.
     */
    private PackageInfo getPackageInfo(int packageIndex) throws RuntimeActionException {
        PackageInfo pkgInfo = packageList.get(packageIndex);
        if (pkgInfo.getStatus() == PackageStatus.ERROR) {
            throw new RuntimeActionException(RuntimeActionException.PACKAGE_ERROR);
        }
        return pkgInfo;
    }

    /**
     * Emits name,type,context,status for each component, all joined by commas, e.g.
     * web,WebComponent,root,Running; a null testContext covers every context.
     */
    private synchronized String getContextComponentStatusInfo(String testContext) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < contextList.size(); i++) {
            ContextInfo contextInfo = contextList.get(i);
            String contextName = contextInfo.getName();
            if (testContext == null || testContext.equals(contextName)) {
                ArrayList<ComponentInfo> list = contextInfo.getComponents();
                for(int j = 0; j < list.size(); j++) {
                    ComponentInfo compInfo = list.get(j);
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(compInfo.getName());
                    sb.append(',');
                    sb.append(compInfo.getType());
                    sb.append(',');
                    sb.append(compInfo.getContextInfo().getName());
                    sb.append(',');
                    sb.append(compInfo.getStatus().toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns name,status for the named context, or an empty string when it never started.
     */
    private synchronized String getContextStatusInfo(String testContext) {
        for(int i = 0; i < contextList.size(); i++) {
            ContextInfo contextInfo = contextList.get(i);
            String contextName = contextInfo.getName();
            if (testContext.equals(contextName)) {
                String status = contextInfo.getStatus().toString();
                return testContext + "," + status;
            }
        }
        return "";
    }

    /**
     * Returns the first component with that name across contexts as name,type,context,status, or
     * an empty string.
     */
    private synchronized String getComponentStatusInfo(String testCompName) {
        for(int i = 0; i < contextList.size(); i++) {
            ArrayList<ComponentInfo> list = contextList.get(i).getComponents();
            for(int j = 0; j < list.size(); j++) {
                ComponentInfo compInfo = list.get(j);
                String compName = compInfo.getName();
                if (testCompName.equals(compName)) {
                    String compType = compInfo.getType();
                    String status = compInfo.getStatus().toString();
                    String contextName = compInfo.getContextInfo().getName();
                    return testCompName + "," + compType + "," + contextName + "," + status;
                }
            }
        }
        return "";
    }

    /**
     * Returns context,status for the first context holding a component of that name, or an empty
     * string.
     */
    private synchronized String getComponentContextStatusInfo(String testCompName) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < contextList.size(); i++) {
            ContextInfo contextInfo = contextList.get(i);
            ArrayList<ComponentInfo> list = contextInfo.getComponents();
            for(int j = 0; j < list.size(); j++) {
                ComponentInfo compInfo = list.get(j);
                String compName = compInfo.getName();
                if (testCompName.equals(compName)) {
                    sb.append(contextInfo.getName());
                    sb.append(',');
                    String status = contextInfo.getStatus().toString();
                    sb.append(status);
                    break;
                }
            }
            if (sb.length() > 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Linear search by display name; only components whose start was reported are found, and
     * removed ones are gone.
     */
    private synchronized ComponentInfo getComponentInfo(String compName) {
        for(int i = 0; i < contextList.size(); i++) {
            ArrayList<ComponentInfo> list = contextList.get(i).getComponents();
            for(int j = 0; j < list.size(); j++) {
                ComponentInfo compInfo = list.get(j);
                if (compName.equals(compInfo.getName())) {
                    return compInfo;
                }
            }
        }
        return null;
    }

    /**
     * Blocks until a request is queued; interrupts, such as those sent by
     * interruptStartingContext, are swallowed and the wait resumes.
     */
    private Request waitForRequest() {
        synchronized(requestListLock) {
            for(;;) {
                Request request = requestList.pollFirst();
                if (request != null) {
                    return request;
                }
                try {
                    requestListLock.wait();
                }
                catch (InterruptedException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * notify wakes the single waiting main thread; requests are taken in the order they were
     * added.
     */
    private void submitRequest(Request request) {
        synchronized(requestListLock) {
            requestList.addLast(request);
            requestListLock.notify();
        }
    }
    
    /**
     * Removes the shutdown hook first, so a normal exit does not run the hook's stop and
     * runtimeExit again, then stops the root context, sets exitFlag and tells listeners. A failure
     * here ends the process with code 99.
     */
    private void exitRuntime() {
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownThread);
            rootContext.stop();
            log.debug("setting runtime exit flag");
            exitFlag = true;
            log.debug("sending runtimeExit events to all listeners");
            runtimeExit();
        }
        catch (LogErrorException | LogFatalException ex) {
            log.exit(99);
        }
        catch (Throwable ex) {
            log.printStackTrace(ex);
            log.exit(99);
        }
    }

    private void createShutdownThread() {
        // Runs when the JVM shuts down: it sets shutdown so run() gives up, prints the ending
        // message unless stopRuntime began the stop or the log reports an exit call, stops the
        // root context, and sends runtimeExit unless exitRuntime already did.
        shutdownThread = new Thread() {
            @Override
            public void run() {
                shutdown = true;
                if (!stopping) {
                    // print ending message unless System.exit() was called
                    boolean systemExit = ((LogImpl)log).isSystemExit();
                    if (!systemExit) {
                        log.println("ending " + programName);
                    }
                }
                stopRootContext();
                if (!exitFlag) {
                    exitFlag = true;
                    runtimeExit();
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }

    /**
     * Runs on the main thread after START_ALL; in quiet mode the log streams are closed once
     * listeners have been told.
     */
    private void startupComplete() {
        log.debug(">>> EVENT >>> startupComplete");
        for(RuntimeEvents listener : eventListeners) {
            listener.startupComplete();
        }
        if (log.isQuiet()) {
            // in quiet mode, close log streams once startup is complete
            ((LogImpl)log).closeStreams();
        }
    }

    private void runtimeExit() {
        log.debug(">>> EVENT >>> runtimeExit");
        for(RuntimeEvents listener : eventListeners) {
            listener.runtimeExit();
        }        
    }

    /**
     * Queue entry that is never changed after construction; context is null for START_ALL and
     * EXIT, and getContextImpl assumes a ContextImpl.
     */
    private static class Request {
        private RequestType type;
        private Context context;
        
        public Request(RequestType type) {
            this.type = type;
        }
        
        public Request(RequestType type, Context context) {
            this.type = type;
            this.context = context;
        }
        
        public RequestType getType() {
            return type;
        }
        
        public ContextImpl getContextImpl() {
            return (ContextImpl)context;
        }
    }
    
    /**
     * Status of a context or component as set by the callbacks; UNKNOWN until the first callback
     * arrives.
     */
    private static enum RuntimeStatus {
        STARTING, STARTED, RUNNING, STOPPING, STOPPED, FAILED, ERROR, UNKNOWN;
        
        @Override
        public String toString() {
            String name = name().toString();
            return name.charAt(0) + name.substring(1).toLowerCase();
        }
    }
    
    /**
     * Status record for one context plus the components started in it. getComponents returns the
     * live list, so callers walk it under the runtime's monitor, where every change to it is also
     * made.
     */
    private static class ContextInfo {
        private Context context;
        private RuntimeStatus status;
        private ArrayList<ComponentInfo> compList = new ArrayList<>();

        public ContextInfo(Context context) {
            this.context = context;
            this.status = RuntimeStatus.UNKNOWN;
        }

        public Context getContext() {
            return context;
        }

        public RuntimeStatus getStatus() {
            return status;
        }

        public void setStatus(RuntimeStatus status) {
            this.status = status;
        }

        public String getName() {
            return context.getName();
        }

        public synchronized void addComponentInfo(ComponentInfo compInfo) {
            compList.add(compInfo);
        }

        public synchronized void removeComponentInfo(ComponentInfo compInfo) {
            compList.remove(compInfo);
        }

        public synchronized ArrayList<ComponentInfo> getComponents() {
            return compList;
        }
    }

    /**
     * Status record for one component; its name is asked from the owning context on each call and
     * its type is the component's class name.
     */
    private static class ComponentInfo {
        private Component comp;
        private ContextInfo contextInfo;
        private RuntimeStatus status;

        public ComponentInfo(Component comp, ContextInfo contextInfo) {
            this.comp = comp;
            this.contextInfo = contextInfo;
            this.status = RuntimeStatus.UNKNOWN;
        }

        public Component getComponent() {
            return comp;
        }

        public ContextInfo getContextInfo() {
            return contextInfo;
        }

        public RuntimeStatus getStatus() {
            return status;
        }

        public void setStatus(RuntimeStatus status) {
            this.status = status;
        }

        public String getName() {
            return contextInfo.getContext().getComponentName(comp);
        }

        public String getType() {
            return comp.getClass().getName();
        }
    }

    /**
     * Module entry keyed by file name; origStatus keeps the status from creation, so a REMOVED
     * module can show what it was.
     */
    private static class ModuleInfo implements Comparable<ModuleInfo> {
        private String name;
        private boolean original;
        private ModuleStatus status;
        private ModuleStatus origStatus;

        public ModuleInfo(String name, boolean original, ModuleStatus status) {
            this.name = name;
            this.original = original;
            this.status = status;
            origStatus = status;
        }

        public String getName() {
            return name;
        }

        public boolean isOriginal() {
            return original;
        }

        public ModuleStatus getStatus() {
            return status;
        }

        public void setStatus(ModuleStatus status) {
            this.status = status;
        }

        /**
         * Orders by name, then a non-REMOVED entry before a REMOVED one, then a non-INACTIVE entry
         * before an INACTIVE one. Two distinct entries with the same name that these rules cannot
         * separate make it throw RuntimeException, which aborts any sort in progress.
         */
        @Override
        public int compareTo(ModuleInfo modInfo) {
            if (modInfo == null) {
                throw new NullPointerException("can't compare null");
            }
            if (equals(modInfo)) {
                return 0;
            }
            int result = name.compareTo(modInfo.name);
            if (result != 0) {
                return result;
            }
            if (status == ModuleStatus.REMOVED && modInfo.status != ModuleStatus.REMOVED) {
                return 1;
            }
            if (status != ModuleStatus.REMOVED && modInfo.status == ModuleStatus.REMOVED) {
                return -1;
            }
            if (status == ModuleStatus.INACTIVE && modInfo.status != ModuleStatus.INACTIVE) {
                return 1;
            }
            if (status != ModuleStatus.INACTIVE && modInfo.status == ModuleStatus.INACTIVE) {
                return -1;
            }
            throw new RuntimeException("midaZa internal error: ModuleInfo comparison failure for " + this + " and " + modInfo);
        }

        /**
         * E.g. lib-1.0.jar,Removed+Active+Original for an original module active at launch and now
         * marked for removal.
         */
        @Override
        public String toString() {
            return name + "," + status +
                    ((status == ModuleStatus.REMOVED && origStatus == ModuleStatus.INACTIVE) ? "+Inactive" : "") +
                    ((status == ModuleStatus.REMOVED && origStatus == ModuleStatus.ACTIVE) ? "+Active" : "") +
                    (original ? "+Original" : "");
        }
    }

    /**
     * Package entry holding its name, parsed properties, module references and, for packages read
     * at launch, requires and conflict lists; the module list is changed under the entry's own
     * monitor.
     */
    private static class PackageInfo implements Comparable<PackageInfo> {
        private String name;
        private Properties props;
        private boolean original;
        private PackageStatus status;
        private PackageStatus origStatus;
        private ArrayList<ModuleInfo> modules = new ArrayList<>();
        private ArrayList<String> requires = new ArrayList<>();
        private ArrayList<String> conflicts = new ArrayList<>();

        /**
         * props is null for the ERROR placeholder that downloadFile adds.
         */
        public PackageInfo(String name, Properties props, boolean original, PackageStatus status) {
            this.name = name;
            this.props = props;
            this.original = original;
            this.status = status;
            this.origStatus = status;
        }

        public String getName() {
            return name;
        }

        /**
         * A missing property reads as an empty string and a present one is trimmed, so callers
         * test for empty text rather than null.
         */
        public String getProperty(String propName) {
            String propValue = props.getProperty(propName);
            return (propValue != null ? propValue.trim() : "");
        }

        public void setProperty(String propName, String propValue) {
            props.setProperty(propName, propValue);
        }

        public boolean isOriginal() {
            return original;
        }

        public PackageStatus getStatus() {
            return status;
        }

        public void setStatus(PackageStatus status) {
            this.status = status;
        }

        public synchronized void addModuleInfo(ModuleInfo modInfo) {
            modules.add(modInfo);
        }
        
        public synchronized ModuleInfo getModuleInfo(String name) {
            for(int i = 0; i < modules.size(); i++) {
                ModuleInfo modInfo = modules.get(i);
                if (modInfo.getName().equals(name)) {
                    return modInfo;
                }
            }
            return null;
        }
        
        /**
         * Identity test, not a name match: two ModuleInfo objects with the same name count as
         * different modules here.
         */
        public synchronized boolean hasModuleInfo(ModuleInfo modInfo) {
            for(int i = 0; i < modules.size(); i++) {
                if (modInfo == modules.get(i)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the live list rather than a copy.
         */
        public ArrayList<ModuleInfo> getModules() {
            return modules;
        }

        public void addRequires(String packageName) {
            requires.add(packageName);
        }

        public ArrayList<String> getRequires() {
            return requires;
        }

        public void addConflict(String packageName) {
            conflicts.add(packageName);
        }

        public ArrayList<String> getConflicts() {
            return conflicts;
        }

        /**
         * Orders by name, then a non-REMOVED entry before a REMOVED one; two distinct entries with
         * the same name that are both REMOVED or both not make it throw RuntimeException.
         */
        @Override
        public int compareTo(PackageInfo pkgInfo) {
            if (pkgInfo == null) {
                throw new NullPointerException("can't compare null");
            }
            if (equals(pkgInfo)) {
                return 0;
            }
            int result = name.compareTo(pkgInfo.name);
            if (result != 0) {
                return result;
            }
            if (status == PackageStatus.REMOVED && pkgInfo.status != PackageStatus.REMOVED) {
                return 1;
            }
            if (status != PackageStatus.REMOVED && pkgInfo.status == PackageStatus.REMOVED) {
                return -1;
            }
            throw new RuntimeException("midaZa internal error: PackageInfo comparison failure");
        }

        /**
         * E.g. base-2.0,Base,Removed+Active for an extension package active at launch and now
         * marked for removal.
         */
        @Override
        public String toString() {
            return name + "," + getProperty(".name") + "," + status +
                    ((status == PackageStatus.REMOVED && origStatus == PackageStatus.ACTIVE) ? "+Active" : "") +
                    (original ? "+Original" : "");
        }
    };

    /**
     * Pairs an action with the absolute time in milliseconds at which it becomes due.
     */
    private static class TimerAction {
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
     * Runs queued actions one at a time in order. It ends when interrupted while idle, when the
     * runtime is stopping before the next action, or when an action throws; an ActionException
     * ends it silently and anything else is reported first. Actions left in the queue then never
     * run.
     */
    private class ActionThread extends Thread {
        private ArrayList<Runnable> actions = new ArrayList<>();
        
        @Override
        public void run() {
            for(;;) {
                Runnable action = null;
                if (isStopping()) {
                    break;
                }
                synchronized(this) {
                    while (actions.size() == 0) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            return;
                        }
                    }
                    action = actions.remove(0);
                }
                try {
                    action.run();
                }
                catch (ActionException ex) {
                    return;
                }
                catch (Throwable ex) {
                    log.reportException(ex);
                    return;
                }
            }
        }
        
        /**
         * notify wakes the thread if it is waiting for work.
         */
        public void addAction(Runnable action) {
            synchronized(this) {
                actions.add(action);
                notify();
            }
        }
    }
    
    /**
     * Runs timed actions in due order, sleeping until the earliest one is due, or indefinitely
     * when none is queued; it ends under the same conditions as ActionThread.
     */
    private class TimerThread extends Thread {
        private ArrayList<TimerAction> timerActions = new ArrayList<>();
        
        @Override
        public void run() {
            for(;;) {
                Runnable action = null;
                if (isStopping()) {
                    break;
                }
                synchronized(this) {
                    TimerAction timerAction = null;
                    for(;;) {
                        if (timerActions.size() > 0) {
                            // Recomputed after every wake, since an earlier action may have been
                            // placed at the head meanwhile.
                            long waitMillis = timerActions.get(0).getTimeMillis() - System.currentTimeMillis();
                            if (waitMillis <= 0) {
                                timerAction = timerActions.remove(0);
                                break;
                            }
                            try {
                                wait(waitMillis);
                            }
                            catch (InterruptedException ex) {
                                return;
                            }
                        }
                        else {
                            try {
                                wait(0);
                            }
                            catch (InterruptedException ex) {
                                return;
                            }
                        }
                    }
                    action = timerAction.getAction();
                }
                try {
                    action.run();
                }
                catch (ActionException ex) {
                    return;
                }
                catch (Throwable ex) {
                    log.reportException(ex);
                    return;
                }
            }
        }
        
        /**
         * Inserts after the last action due at or before timeMillis, so equal times keep their
         * order; e.g. for times 100 and 200 a new 150 goes between them. Only an insertion at the
         * head notifies the thread, because only then can its current wait be too long.
         */
        public void addAction(Runnable action, long timeMillis) {
            TimerAction timerAction = new TimerAction(action, timeMillis);
            synchronized(this) {
                int size = timerActions.size();
                while (size > 0) {
                    TimerAction compareAction = timerActions.get(size - 1);
                    if (timeMillis >= compareAction.getTimeMillis()) {
                        timerActions.add(size, timerAction);
                        return;
                    }
                    size--;
                }
                timerActions.add(0, timerAction);
                notify();
            }
        }
    }
}
