/*
 * Routes log messages by numeric level to standard error or a console stream, to an in-memory text
 * buffer, and to an optional UTF-8 log file, and writes crash, thread and heap dump files. Public
 * methods pass the call to private *Sync methods on the static instance log, which hold that
 * instance's monitor while writing, so all output is serialized through one lock. After releasing
 * the lock they report the buffer's new absolute end to the runtime. A message reaches the console
 * when its level is at least conLevel, and reaches the buffer and file when it is at least
 * outLevel. init must set the runtime and create the buffer, and the buffer keeps absolute
 * positions while old text is trimmed.
 */
package org.midaza.core;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogExceptionHandler;
import org.midaza.LogFatalException;

/* LogImpl methods which access the main log instance must be
 * synchronized, as must accesses to log output buffer.
 */

public final class LogImpl implements Log, Cloneable
{
    /**
     * Higher numbers are more severe, and a sink accepts a message when its level is greater than
     * or equal to that sink's threshold, so LEVEL_NONE above every message level turns a sink off.
     * INFO (12) is above WARNING (10), so a WARNING threshold accepts info messages, but the
     * default console threshold INFO rejects warnings.
     */
    private static final int LEVEL_NONE = 20;
    private static final int LEVEL_EXIT = 18;
    private static final int LEVEL_FATAL = 16;
    private static final int LEVEL_ERROR = 14;
    private static final int LEVEL_INFO = 12;
    private static final int LEVEL_WARNING = 10;
    private static final int LEVEL_VERBOSE = 8;
    private static final int LEVEL_DEBUG = 6;
    private static final int LEVEL_TRACE = 2;
    
    /**
     * The trim runs before an append once the buffer is over this size and removes one chunk per
     * append, so the buffer stays near 500000 characters plus the latest message.
     */
    private static final int MAX_LOG_DATA = 500000;  /* log buffer characters */
    private static final int LOG_DATA_REMOVE = 10000; /* log buffer removal count */
    /**
     * Milliseconds between checks that the log file still exists on disk.
     */
    private static final int FILE_CHECK_INTERVAL = 5000;
    private static final String HOTSPOT_BEAN_NAME =
        "com.sun.management:type=HotSpotDiagnostic";
    /**
     * SimpleDateFormat keeps mutable state, so every use of this shared formatter happens inside
     * synchronized (log).
     */
    private static final SimpleDateFormat milliTime = new SimpleDateFormat("HH:mm:ss.SSS ");
    /**
     * Static and volatile so any thread can read it through isSystemExit. systemExit sets it just
     * before calling System.exit.
     */
    private static volatile boolean exitFlag = false;
    
    /**
     * The instance that every output call is routed through; setters that change shared state do
     * nothing unless called on this instance.
     */
    public static LogImpl log;
    
    /**
     * Console threshold. The default shows info and above but not warnings.
     */
    private int conLevel = LEVEL_INFO;
    /**
     * Threshold for the buffer and the log file. The default keeps warnings and above, which
     * includes info.
     */
    private int outLevel = LEVEL_WARNING;
    private String prefix = "";
    private boolean quiet = false;
    /**
     * Directory used as logDir when file output is turned off.
     */
    private String configDir;
    private BufferedReader consoleReader;
    private PrintStream consoleOutput;
    /**
     * File that out currently writes to. It is non-null whenever setFile has opened out, which
     * checkLogFileExists and the write-error warnings rely on.
     */
    private File logOutput;
    /**
     * Directory that crash dump files are written to. It is null until setFile runs, and then
     * crash files are created relative to the working directory.
     */
    private File logDir;
    private PrintStream out;
    
    private RuntimeImpl runtime;       // Null on startup
    private String programName = "midaZa";
    private StringBuilder buffer;      // Tracks out log content
    /**
     * Converts buffer indexes to absolute positions: absolute position = bufferDeleted + index in
     * buffer. Positions stay stable for readers while the front of the buffer is trimmed.
     */
    private int bufferDeleted;         // Removed count from log buffer start
    /**
     * Receives the console side of the two-argument print and println forms. setConsoleOutput can
     * replace System.err here.
     */
    private PrintStream userOutput = System.err;
    /**
     * Time of the last log-file existence check, or of the last setFile open.
     */
    private long lastTimeMillis;
    private boolean verboseFlag;       // Cached version of report level flag
    private boolean debugFlag;         //   for user and log output level
    private boolean traceFlag;
    private LogExceptionHandler exceptionHandler;
    private boolean logPipe;           // Echo to System.err console
                                       //  also when capturing to log
    
    @Override public Object clone()
    {
        // The copy is shallow: level thresholds, cached flags, prefix, quiet, configDir, console
        // streams, logPipe and the exception handler reference are shared or copied as they are.
        Object o = null;
        try
        {
            // Relies on entire rest of object's data being copied
            
            o = super.clone();
            LogImpl copy = (LogImpl) o;
            
            // The file, runtime and buffer fields are cleared so the copy has none of its own. All
            // output still goes through log, so the copy's own level flags only decide which
            // verbose, debug and trace calls it passes on.
            copy.logOutput = null;
            copy.logDir = null;
            copy.out = null;
            copy.runtime = null;        // Removes runtime access from new LogImpl
            copy.programName = null;
            
            copy.buffer = null;
            copy.bufferDeleted = 0;
            copy.userOutput = null;
            copy.lastTimeMillis = 0;
        }
        catch (CloneNotSupportedException e)
        {
            // Can't happen
        }
        
        return o;
    }
    
    /**
     * Must run before messages are buffered or the runtime is notified. The default exception
     * handler installed here needs runtime to be set.
     */
    public void init(RuntimeImpl runtime, String configDir)
    {
        this.runtime = runtime;
        this.configDir = configDir;
        // An existing buffer, for example one installed with setBuffer, is kept, so its content
        // and absolute positions carry on.
        if (buffer == null) buffer = new StringBuilder();
        // Replaces any handler set earlier. The default handler stops the runtime when
        // reportException is called.
        exceptionHandler = new DefaultExceptionHandler();
    }
    
    public void setProgramName(String program)
    {
        programName = program;
    }
    
    // Public Log API
    
    public BufferedReader getConsoleReader()
    {
        return consoleReader;
    }
    
    public PrintStream getConsoleOutput()
    {
        return consoleOutput;
    }
    
    /**
     * Reads the main instance's directory, so a clone reports the same directory.
     */
    public File getLogDir()
    {
        return log.logDir;
    }
    
    /**
     * The level is INFO and the prefix comes from this instance's prefix setting, while thresholds
     * and sinks come from log.
     */
    public void println(String s) { log.printlnSync(s, LEVEL_INFO, prefixString()); }
    
    public void println(String[] lines) { log.printlnSync(lines, LEVEL_INFO, prefixString()); }
    
    /**
     * The console text goes to userOutput with no prefix and no pipe marker. The log text gets the
     * prefix. A null on either side skips that side.
     */
    public void println(String consoleLine, String logLine)
    { log.printlnSync(consoleLine, logLine, LEVEL_INFO, prefixString()); }
    
    public void println(String[] consoleLines, String[] logLines)
    { log.printlnSync(consoleLines, logLines, LEVEL_INFO, prefixString()); }
    
    public void print(String s) { log.printSync(s, LEVEL_INFO, prefixString()); }
    
    public void print(String consoleText, String logText)
    { log.printSync(consoleText, logText, LEVEL_INFO, prefixString()); }
    
    /**
     * A null message makes printStackTraceSync print the full stack to the console as well,
     * instead of one summary line.
     */
    public void printStackTrace(Throwable e)
    {
        log.printStackTraceSync(null, e, LEVEL_ERROR, prefixString());
    }
    
    /**
     * The cached flag lets the call skip taking the lock and building the prefix when neither
     * threshold would accept verbose output.
     */
    public void verbose(String s)
    {
        if (verboseFlag) log.printlnSync(s, LEVEL_VERBOSE, prefixString());
    }
    
    /**
     * Debug and trace output always carries a millisecond time and thread name prefix, whatever
     * setPrefix chose.
     */
    public void debug(String s)
    {
        if (debugFlag) log.printlnSync(s, LEVEL_DEBUG, milliThreadPrefix());
    }
    
    /**
     * When logPipe is on, the line goes only to the buffer and file and is not echoed to standard
     * error.
     */
    public void debugNoPipe(String s)
    {
        if (debugFlag) log.printlnSyncNoPipe(s, LEVEL_DEBUG, milliThreadPrefix());
    }

    /**
     * Skips the buffer, so the runtime is not notified; the line goes only to the console and the
     * file.
     */
    public void debugNoBuffer(String s)
    {
        if (debugFlag) log.printlnSyncNoBuffer(s, LEVEL_DEBUG, milliThreadPrefix());
    }

    public void debug(String[] lines)
    {
        if (debugFlag) log.printlnSync(lines, LEVEL_DEBUG, milliThreadPrefix());
    }
    
    public void debugEx(String msg, Throwable e)
    {
        if (debugFlag) log.printStackTraceSync(msg, e, LEVEL_DEBUG, milliThreadPrefix());
    }
    
    public void trace(String s)
    {
        if (traceFlag) log.printlnSync(s, LEVEL_TRACE, milliThreadPrefix());
    }
    
    public void info(String s) { log.printlnSync(s, LEVEL_INFO, prefixString()); }
    
    public void warning(String s) { log.printlnSync(s, LEVEL_WARNING, prefixString()); }
    
    public void warningEx(String s, Throwable e)
    {
        log.printStackTraceSync(s, e, LEVEL_WARNING, prefixString());
    }
    
    /**
     * Always throws after logging, so a caller's normal flow ends here. This single-line form
     * writes no crash dump.
     */
    public void error(String s)
    {
        log.printlnSync(s, LEVEL_ERROR, prefixString());
        throw new LogErrorException(s);
    }
    
    /**
     * At ERROR level the stack goes to the buffer and file, and a crash dump is written whenever
     * outLevel admits ERROR, which is true for every threshold except LEVEL_NONE.
     */
    public void errorEx(String s, Throwable e)
    {
        log.printStackTraceSync(s, e, LEVEL_ERROR, prefixString());
        throw new LogErrorException(s, e);
    }
    
    /**
     * The message is logged only if a threshold admits VERBOSE, but the exception is thrown in
     * every case.
     */
    public void errorVerbose(String s)
    {
        log.printlnSync(s, LEVEL_VERBOSE, prefixString());
        throw new LogErrorException(s);
    }
    
    /**
     * Same logging as error but without throwing.
     */
    public void reportError(String s)
    {
        log.printlnSync(s, LEVEL_ERROR, prefixString());
    }
    
    public void reportErrorEx(String msg, Throwable e)
    {
        log.printStackTraceSync(msg, e, LEVEL_ERROR, prefixString());
    }
    
    public void fatal(String s)
    {
        log.printlnSync(s, LEVEL_FATAL, prefixString());
        throw new LogFatalException(s);
    }
    
    public void fatalEx(String s, Throwable e)
    {
        log.printStackTraceSync(s, e, LEVEL_FATAL, prefixString());
        throw new LogFatalException(s, e);
    }
    
    /**
     * Logs, then writes a crash dump with the message and no stack trace, without throwing. The
     * lock keeps the dump from interleaving with other output, because the *Sync paths also write
     * dumps while holding it.
     */
    public void fatalError(String s)
    {
        log.printlnSync(s, LEVEL_FATAL, prefixString());
        synchronized (log)
        {
            log.writeCrashDump(s, null);
        }
    }
    
    /**
     * abortRuntime dereferences runtime, so abort needs init to have run. The runtime is flagged
     * and stopped before the exception propagates.
     */
    public void abort(String s)
    {
        log.printlnSync(s, LEVEL_FATAL, prefixString());
        log.abortRuntime();
        throw new LogFatalException(s);
    }
    
    public void abortEx(String s, Throwable e)
    {
        log.printStackTraceSync(s, e, LEVEL_FATAL, prefixString());
        log.abortRuntime();
        throw new LogFatalException(s, e);
    }
    
    /**
     * Raw bytes at INFO level; writeSync decides the sinks.
     */
    public void write(byte[] s, int off, int len) { log.writeSync(s, off, len, LEVEL_INFO); }
    
    public void writeVerbose(byte[] s, int off, int len)
    {
        if (verboseFlag) log.writeSync(s, off, len, LEVEL_VERBOSE);
    }
    
    public void writeDebug(byte[] s, int off, int len)
    {
        if (debugFlag) log.writeSync(s, off, len, LEVEL_DEBUG);
    }
    
    public void writeTrace(byte[] s, int off, int len)
    {
        if (traceFlag) log.writeSync(s, off, len, LEVEL_TRACE);
    }
    
    /**
     * Always exits through the main instance, so its runtime, not a clone's null one, gets
     * stopped.
     */
    public void exit(int status) { log.systemExit(status); }
    
    /**
     * Logs at ERROR level, with the stack in the log and a crash dump, then passes the exception
     * to the current handler; the default handler stops the runtime.
     */
    public void reportException(Throwable e)
    {
        reportErrorEx("Unexpected exception " + e, e);
        log.getLogExceptionHandler().displayException(e);
    }
    
    public LogExceptionHandler getExceptionHandler()
    { return log.getLogExceptionHandler(); }
    
    public void setExceptionHandler(LogExceptionHandler handler)
    { log.setLogExceptionHandler(handler); }
    
    public boolean isQuiet()
    {
        return quiet;
    }
    
    public boolean isVerbose()
    {
        return verboseFlag;
    }
    
    public boolean isDebug()
    {
        return debugFlag;
    }
    
    public boolean isTrace()
    {
        return traceFlag;
    }
    
    /**
     * Returns the name of the dump file written in the working directory, or null on failure.
     */
    public String writeThreadDump() { return log.writeThreadDumpSync(); }
    
    public String writeHeapDump() { return log.writeHeapDumpSync(); }
    
    // LogImpl API
    
    public void systemExit(int status)
    {
        // The root context is stopped first, and only when init has provided a runtime.
        if (runtime != null)
        {
            runtime.stopRootContext();
        }
        
        // Set before System.exit so code that runs during exit, such as shutdown hooks, sees
        // isSystemExit return true.
        exitFlag = true;
        System.exit(status);
    }
    
    public static boolean isSystemExit() { return exitFlag; }
    
    public void setConsoleReader(BufferedReader consoleReader)
    {
        // Ignored on clones, so only the main instance holds the console streams.
        if (this != log) return;
        this.consoleReader = consoleReader;
    }
    
    public void setConsoleOutput(PrintStream consoleOutput)
    {
        if (this != log) return;
        this.consoleOutput = consoleOutput;
        // A null stream clears consoleOutput but leaves userOutput pointing at its previous
        // target.
        if (consoleOutput != null) userOutput = consoleOutput;
    }
    
    public void closeStreams()
    {
        // Raising the console threshold first stops further console writes before the standard
        // streams are closed. Flags are recomputed from outLevel alone.
        conLevel = LEVEL_NONE; updateFlags();
        System.out.close();
        System.err.close();
    }
    
    public void stopOutput()
    {
        // With both thresholds at LEVEL_NONE, nothing reaches the console, buffer or file, crash
        // dumps from stack-trace calls stop, and all cached flags become false.
        conLevel = LEVEL_NONE;
        outLevel = LEVEL_NONE;
        updateFlags();
    }
    
    public void setQuiet(boolean enabled)
    {
        // quiet can only be switched on, and only on the main instance. It must be set before
        // setWarning, setVerbose, setDebug or setTrace to keep the console threshold unchanged.
        if (this != log) return;
        if (!enabled) return;
        quiet = enabled;
    }
    
    public void setWarning(boolean enabled)
    {
        // Only enabling has an effect. The first of setWarning, setVerbose, setDebug and setTrace
        // to change conLevel blocks the others. For example, setVerbose(true) sets conLevel to 8,
        // and a later setDebug(true) sees VERBOSE and returns. In quiet mode conLevel stays at
        // INFO, so each later call still sets outLevel and the last one wins.
        if (!enabled) return;
        if (conLevel == LEVEL_VERBOSE || conLevel == LEVEL_DEBUG || conLevel == LEVEL_TRACE)
            return;
        
        // Quiet mode leaves the console level unchanged
        if (!quiet) conLevel = LEVEL_WARNING;
        outLevel = LEVEL_WARNING; updateFlags();
    }
    
    public void setVerbose(boolean enabled)
    {
        // Returns when another finer console level was chosen first; see setWarning for the order
        // rule.
        if (!enabled) return;
        if (conLevel == LEVEL_WARNING || conLevel == LEVEL_DEBUG || conLevel == LEVEL_TRACE) return;
        
        // Quiet mode leaves the console level unchanged
        if (!quiet) conLevel = LEVEL_VERBOSE;
        outLevel = LEVEL_VERBOSE; updateFlags();
    }
    
    public void setDebug(boolean enabled)
    {
        // Returns when another finer console level was chosen first; see setWarning for the order
        // rule.
        if (!enabled) return;
        if (conLevel == LEVEL_WARNING || conLevel == LEVEL_VERBOSE || conLevel == LEVEL_TRACE)
            return;
        
        // Quiet mode leaves the console level unchanged
        if (!quiet) conLevel = LEVEL_DEBUG;
        outLevel = LEVEL_DEBUG; updateFlags();
    }
    
    public void setTrace(boolean enabled)
    {
        // Returns when another finer console level was chosen first; see setWarning for the order
        // rule.
        if (!enabled) return;
        if (conLevel == LEVEL_WARNING || conLevel == LEVEL_VERBOSE || conLevel == LEVEL_DEBUG)
            return;
        
        // Quiet mode leaves the console level unchanged
        if (!quiet) conLevel = LEVEL_TRACE;
        outLevel = LEVEL_TRACE; updateFlags();
    }
    
    public String checkFile(File file)
    {
        // A null file counts as valid, matching setFile, where null turns file output off.
        if (file == null)
        {
            return "";
        }
        
        PrintStream out;
        
        try
        {
            // The test opens the file for writing and closes it at once, so it creates the file or
            // truncates an existing one. Failure to open, including an unsupported encoding (an
            // IOException), yields the error text; success yields an empty string.
            FileOutputStream fileOut = new FileOutputStream(file);
            
            out = new PrintStream(fileOut, true, "UTF-8");
            out.close();
        }
        catch (IOException e)
        {
            return ("Log file error: " + file.getAbsolutePath());
        }
        
        return "";
    }
    
    /**
     * Synchronized on this, which is the same monitor the *Sync methods lock, because the call
     * proceeds only when this is log.
     */
    public synchronized String setFile(File file, boolean append)
    {
        if (this != log) return "Can't change log file";
        
        // The previous log stream is closed only after the new one is in place
        
        PrintStream oldOut = out;
        
        if (file != null)
        {
            // Asking for the file already in use keeps the open stream instead of truncating or
            // reopening it, unless file output was turned off by an error.
            if (file.equals(logOutput) && out != null)
            {
                return "";
            }
            
            // Restarts the existence-check interval so the newly opened file is not checked
            // immediately.
            lastTimeMillis = System.currentTimeMillis();
            
            try
            {
                FileOutputStream fileOut = new FileOutputStream(file, append);
                
                out = new PrintStream(fileOut, true, "UTF-8");
                logOutput = file;
                // Crash dumps follow the log file into its parent directory. A file with no parent
                // gives a null logDir, which resolves crash files against the working directory.
                logDir = file.getParentFile();
            }
            catch (IOException e)
            {
                // On failure the old stream is closed, and logOutput still names the previous file.
                if (oldOut != null) oldOut.close();
                out = null;
                warning("Unable to open log file: " + file.getAbsolutePath());
                
                return ("Log file error: " + file.getAbsolutePath());
            }
        }
        else
        {
            // Turning off file output when none is active changes nothing.
            if (logOutput == null)
            {
                return "";
            }
            
            // Turn off log file output
            out = null;
            logOutput = null;
            // Crash dumps fall back to the configuration directory given to init.
            logDir = new File(configDir);
        }
        
        // The previous stream is closed only after the new one has opened successfully, so a
        // failed open never leaves the object without a decision about out.
        if (oldOut != null) oldOut.close();
        
        return "";
    }
    
    public void setLogPipe(boolean enabled)
    {
        // Like setQuiet, logPipe can only be turned on, and only on the main instance.
        if (this != log) return;
        if (!enabled) return;
        logPipe = enabled;
    }
    
    // Private Log functions
    
    private void updateFlags()
    {
        // Each flag is true when either threshold admits that level. For example, conLevel INFO
        // (12) and outLevel DEBUG (6) give verbose true, debug true and trace false.
        verboseFlag = conLevel <= LEVEL_VERBOSE || outLevel <= LEVEL_VERBOSE;
        debugFlag = conLevel <= LEVEL_DEBUG || outLevel <= LEVEL_DEBUG;
        traceFlag = conLevel <= LEVEL_TRACE || outLevel <= LEVEL_TRACE;
    }
    
    private void reopenLog()
    {
        // Called when the file has disappeared. Opening without append creates the file again at
        // the same path.
        out.close();
        try
        {
            FileOutputStream fileOut = new FileOutputStream(logOutput);
            
            out = new PrintStream(fileOut, true, "UTF-8");
        }
        catch (IOException e)
        {
            // out is already closed here and is set to null next, so this warning, which re-enters
            // the logging path under the same reentrant lock, does not reach the file. File
            // logging stays off until setFile is called.
            warning("Unable to reopen log file: " + logOutput.getAbsolutePath());
            out = null;
        }
    }
    
    private void abortRuntime()
    {
        // Requires a non-null runtime, so it depends on init having run.
        runtime.setAbortFlag(true);
        runtime.stopRuntime();
    }
    
    // The "info" log level records warnings as well as information
    
    private int levelNum(String level)
    {
        // Names are case-sensitive, and null or any other name gives -1. "warning" is not
        // accepted, while "info" maps to the WARNING threshold.
        if ("info".equals(level))          return LEVEL_WARNING;
        if ("verbose".equals(level))       return LEVEL_VERBOSE;
        if ("debug".equals(level))         return LEVEL_DEBUG;
        if ("trace".equals(level))         return LEVEL_TRACE;
        
        return -1;
    }
    
    public String checkLevel(String level)
    {
        // Validates a name without changing any state. An empty result means the name is valid.
        if (levelNum(level) >= 0) return "";
        return "Incorrect log level: " + level;
    }
    
    public String setLevel(String level)
    {
        // Only the log threshold changes; the console threshold is untouched.
        int nLevel = levelNum(level);
        if (nLevel < 0) return "Incorrect log level: " + level;
        
        if (outLevel != nLevel)
        {
            outLevel = nLevel; updateFlags();
            
            // The runtime is told about the new level only when the value actually changed.
            if (runtime != null) // System still setting up if null
            {
                runtime.logUpdateLevel(level);
            }
        }
        
        return "";
    }
    
    public String getLevel()
    {
        // The inverse of levelNum. Thresholds that no name maps to, such as INFO or LEVEL_NONE
        // after stopOutput, give an empty string.
        if (outLevel == LEVEL_WARNING)     return "info";
        if (outLevel == LEVEL_VERBOSE)     return "verbose";
        if (outLevel == LEVEL_DEBUG)       return "debug";
        if (outLevel == LEVEL_TRACE)       return "trace";
        
        return "";
    }
    
    public void setPrefix(String pfx)
    {
        // The name is stored wrapped as ".name. ". prefixString turns five such names into
        // timestamps or thread names and uses any other name as literal text. For example,
        // setPrefix("app") prefixes lines with ".app. ", and an empty name means no prefix.
        if (!("".equals(pfx)))
        {
            prefix = "." + pfx + ". ";
        }
        else
        {
            prefix = "";
        }
    }
    
    private String prefixString()
    {
        // The shared formatter is used under the log lock, as every formatter use must be.
        if (".milliThread. ".equals(prefix))
        {
            synchronized (log)
            {
                return milliTime.format(new Date()) + Thread.currentThread().getName() + ": ";
            }
        }
        
        if (".thread. ".equals(prefix))
        {
            return Thread.currentThread().getName() + ": ";
        }
        
        if (".time. ".equals(prefix))
        {
            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy". Characters 11 to 19 are
            // the time plus a space, for example "12:34:56 ", and characters 0 to 19 add the
            // weekday, month and day in front.
            return (new Date().toString()).substring(11, 20);
        }
        
        if (".dateTime. ".equals(prefix))
        {
            return (new Date().toString()).substring(0, 20);
        }
        
        if (".milliTime. ".equals(prefix))
        {
            synchronized (log)
            {
                return milliTime.format(new Date());
            }
        }
        
        return prefix;
    }
    
    private String milliThreadPrefix()
    {
        // Used for every debug and trace line regardless of the configured prefix.
        synchronized (log)
        {
            return milliTime.format(new Date()) + Thread.currentThread().getName() + ": ";
        }
    }
    
    private void checkLogFileExists()
    {
        // Callers run this only while out is non-null, and logOutput is always set then.
        long now = System.currentTimeMillis();
        
        if (now > lastTimeMillis + FILE_CHECK_INTERVAL)
        {
            // The timestamp is updated before any reopen. The warning that reopenLog may log comes
            // back through printlnOut, and it then finds the interval not yet elapsed instead of
            // starting another check.
            lastTimeMillis = now;
            if (logOutput.exists()) return;
            reopenLog();
        }
    }
    
    private void printlnOut(String s)
    {
        // The caller holds the log lock. The existence check can replace or null out, so out is
        // tested after it.
        checkLogFileExists();
        
        if (out != null)
        {
            out.println(s);
            // A PrintStream never throws on write errors, so this check is the only way to notice
            // one. The stream is closed, and file logging stops until setFile is called.
            if (out.checkError())
            {
                out.close();
                // out is nulled before the warning, so the warning's own output skips the file and
                // cannot fail on it again.
                out = null;
                warning("Unable to write to log file: " + logOutput.getAbsolutePath());
            }
        }
    }
    
    private void printOut(String s)
    {
        // Same flow as printlnOut but without a line terminator.
        checkLogFileExists();
        
        if (out != null)
        {
            out.print(s);
            if (out.checkError())
            {
                out.close();
                out = null;
                warning("Unable to write to log file: " + logOutput.getAbsolutePath());
            }
        }
    }
    
    private void writeOut(byte[] buf, int off, int len)
    {
        // Same flow as printlnOut, but the bytes are written unchanged.
        checkLogFileExists();
        
        if (out != null)
        {
            out.write(buf, off, len);
            if (out.checkError())
            {
                out.close();
                out = null;
                warning("Unable to write to log file: " + logOutput.getAbsolutePath());
            }
        }
    }
    
    // Synchronized Log print operations
    
    private void printlnSync(String s, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // Console output happens when the console threshold passes, or, with logPipe on, when
            // the log threshold passes. Example: conLevel INFO, outLevel DEBUG and logPipe on send
            // a DEBUG line (6 >= 6) to standard error with a leading '*', which marks lines echoed
            // by the pipe.
            if (level >= conLevel || (logPipe && level >= outLevel))
            {
                if (logPipe) System.err.print('*');
                System.err.println(prefix + s);
            }
            
            if (level >= outLevel)
            {
                if (buffer != null)
                {
                    // Example: at 500001 characters the first 10000 are removed, leaving 490001
                    // before the append, and bufferDeleted grows by 10000 so absolute positions do
                    // not change.
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    buffer.append(prefix + s);
                    buffer.append('\n');
                    // The absolute end after the append. It stays 0 when nothing was buffered,
                    // which suppresses the runtime notification.
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) printlnOut(prefix + s);
            }
        }
        
        // The runtime is notified outside the lock, once init has set it; on a relaunch the buffer
        // of the earlier launch exists before that.
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printlnSync(String console, String logLine, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // The console side goes to userOutput with no prefix and no logPipe echo. Only the log
            // side is prefixed.
            if (console != null && level >= conLevel) userOutput.println(console);
            
            if (logLine != null && level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    buffer.append(prefix + logLine);
                    buffer.append('\n');
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) printlnOut(prefix + logLine);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printlnSync(String[] s, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // Each line is routed independently, with the same rules as the single-line form.
            for (int i = 0; i < s.length; i++)
            {
                String line = s[i];
                
                if (level >= conLevel || (logPipe && level >= outLevel))
                {
                    if (logPipe) System.err.print('*');
                    System.err.println(prefix + line);
                }
                
                if (level >= outLevel)
                {
                    if (buffer != null)
                    {
                        if (buffer.length() > MAX_LOG_DATA)
                        {
                            buffer.delete(0, LOG_DATA_REMOVE);
                            bufferDeleted += LOG_DATA_REMOVE;
                        }
                        
                        buffer.append(prefix + line);
                        buffer.append('\n');
                        // Only the final end position is kept, so the runtime is notified once for
                        // the whole array. An empty array leaves update at 0 and sends no
                        // notification.
                        if (i == s.length - 1)
                        {
                            update = buffer.length() + bufferDeleted;
                        }
                    }
                    
                    if (out != null) printlnOut(prefix + line);
                }
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printlnSync(String[] console, String[] logLines, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // Console lines go to userOutput unprefixed; each log line gets the prefix.
            if (console != null && level >= conLevel)
            {
                for (int i = 0; i < console.length; i++)
                {
                    userOutput.println(console[i]);
                }
            }
            
            if (logLines != null && level >= outLevel)
            {
                for (int i = 0; i < logLines.length; i++)
                {
                    String line = logLines[i];
                    
                    if (buffer != null)
                    {
                        if (buffer.length() > MAX_LOG_DATA)
                        {
                            buffer.delete(0, LOG_DATA_REMOVE);
                            bufferDeleted += LOG_DATA_REMOVE;
                        }
                        
                        buffer.append(prefix + line);
                        buffer.append('\n');
                        if (i == logLines.length - 1)
                        {
                            update = buffer.length() + bufferDeleted;
                        }
                    }
                    
                    if (out != null) printlnOut(prefix + line);
                }
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printSync(String s, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // The console side is written with println, while the buffer and file get the text
            // with no line terminator.
            if (level >= conLevel || (logPipe && level >= outLevel))
            {
                if (logPipe) System.err.print('*');
                System.err.println(prefix + s);
            }
            
            if (level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    buffer.append(prefix + s);
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) printOut(prefix + s);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printlnSyncNoPipe(String s, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // When logPipe is on, no console line is written even if the console threshold passes,
            // so the line only reaches the buffer and file.
            if (level >= conLevel && ! logPipe)
            {
                System.err.println(prefix + s);
            }
            
            if (level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    buffer.append(prefix + s);
                    buffer.append('\n');
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) printlnOut(prefix + s);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    /**
     * Writes no buffer content and makes no runtime notification. Only the console and file
     * receive the line.
     */
    private void printlnSyncNoBuffer(String s, int level, String prefix)
    {
        synchronized (log)
        {
            if (level >= conLevel && ! logPipe)
            {
                System.err.println(prefix + s);
            }
            
            if (level >= outLevel)
            {
                if (out != null) printlnOut(prefix + s);
            }
        }
    }
    
    private void printSync(String console, String logText, int level, String prefix)
    {
        int update = 0;
        
        synchronized (log)
        {
            // The unterminated counterpart of the two-argument println: the console text is
            // unprefixed, and the log text is prefixed and written without a newline.
            if (console != null && level >= conLevel) userOutput.print(console);
            
            if (logText != null && level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    buffer.append(prefix + logText);
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) printOut(prefix + logText);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void writeSync(byte[] s, int off, int len, int level)
    {
        int update = 0;
        
        synchronized (log)
        {
            // Raw bytes go to standard error with no pipe marker, and the console condition
            // ignores logPipe.
            if (level >= conLevel) System.err.write(s, off, len);
            
            if (level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    // The bytes are decoded with the platform default charset, and the buffer gets
                    // '\n' line endings. The file receives the original bytes unchanged.
                    buffer.append(portableString(new String(s, off, len)));
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null) writeOut(s, off, len);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private void printStackTraceSync(String msg, Throwable e, int level, String prefix)
    {
        String stack = null;
        // Builds the stack text before taking the lock, and only when it will be used: for the
        // log, or for a console that prints the full trace because there is no message. With
        // logPipe on, the first condition covers the console case.
        if (level >= outLevel || (level >= conLevel && msg == null))
        {
            stack = getStackTrace(e);
        }
        int update = 0;
        
        synchronized (log)
        {
            if (level >= conLevel || (logPipe && level >= outLevel))
            {
                if (logPipe) System.err.print('*');
                
                if (msg != null)
                {
                    String consoleMsg = prefix + msg;
                    // With a message, the console shows only that line, plus a hint about where
                    // the trace went. For example, warningEx at level 10 with outLevel 10 appends
                    // "(see log for stack trace)", and any ERROR or FATAL call points to the crash
                    // file.
                    if (level >= LEVEL_ERROR)
                    {
                        consoleMsg += " (see crash file for stack trace)"; 
                    }
                    else if (level >= outLevel)
                    {
                        consoleMsg += " (see log for stack trace)";
                    }
                    System.err.println(consoleMsg);
                }
                else
                {
                    System.err.print(prefix + stack);
                }
            }
            
            if (level >= outLevel)
            {
                if (buffer != null)
                {
                    if (buffer.length() > MAX_LOG_DATA)
                    {
                        buffer.delete(0, LOG_DATA_REMOVE);
                        bufferDeleted += LOG_DATA_REMOVE;
                    }
                    
                    if (msg != null)
                    {
                        buffer.append(prefix + msg);
                        buffer.append('\n');
                    }
                    
                    // The message line is buffered with its own newline, then the stack with
                    // normalized line endings. The stack text ends with a line terminator, and
                    // portableString keeps it.
                    buffer.append(portableString(stack));
                    update = buffer.length() + bufferDeleted;
                }
                
                if (out != null && msg != null) printlnOut(prefix + msg);
                // Checked again because printlnOut may have nulled out after a write error.
                if (out != null) printOut(stack);
                
                // Written while the lock is held, for every logged ERROR or FATAL stack-trace
                // call. The dump gets the raw stack text.
                if (level >= LEVEL_ERROR) writeCrashDump(msg, stack);
            }
        }
        
        if (update != 0 && runtime != null) runtime.logUpdate(update);
    }
    
    private String getStackTrace(Throwable e)
    {
        // Captures the trace, including causes, exactly as printStackTrace would print it.
        StringWriter at = new StringWriter();
        PrintWriter out = new PrintWriter(at);
        
        e.printStackTrace(out);
        out.close();
        
        return at.toString();
    }
    
    private String portableString(String s)
    {
        // The empty check comes first because the next line reads the last character.
        if ("".equals(s)) return "";
        
        // Normalizes line endings to '\n', keeping a final line terminator
        // if the input had one
        
        int i = s.length() - 1;
        boolean termination = s.charAt(i) == '\n' || s.charAt(i) == '\r';
        
        // readLine splits on "\n", "\r" and "\r\n" alike. For example, "a\r\nb\r\n" becomes
        // "a\nb\n" and "a\nb" stays "a\nb". A lone "\n" yields one empty line and becomes "\n".
        BufferedReader in = new BufferedReader(new StringReader(s));
        StringBuilder ret = new StringBuilder();
        
        try
        {
            s = in.readLine();
            
            while (true)
            {
                ret.append(s); s = in.readLine();
                
                if (s == null)
                {
                    in.close(); break;
                }
                
                ret.append('\n');
            }
        }
        catch (IOException e) { }     // Can't happen
        
        // readLine drops the final terminator, so it is added back only when the input had one.
        if (termination) ret.append('\n');
        
        return ret.toString();
    }
    
    private void writeCrashDump(String msg, String at)
    {
        Date now = new Date();
        
        // The file name drops the last four characters (".SSS"), so it has second resolution.
        // Dumps within the same second append to one file, while the header keeps the
        // milliseconds.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS").format(now);
        String file = programName.toLowerCase() + "-crash-"
            + time.substring(0, time.length() - 4) + ".log";
        ThreadInfo[] info = null;
        
        try
        {
            ManagementFactory.getPlatformMBeanServer();
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            // Requests locked monitors and synchronizers so writeThreadInfo can print lock
            // ownership. A JVM that cannot supply them throws, and the fallback below is used.
            info = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), true, true);
        }
        catch (Throwable e)
        {
            // Thread info unavailable; plain stack traces are written below
        }
        
        BufferedWriter out = null;
        
        try
        {
            FileOutputStream crash = new FileOutputStream(new File(logDir, file), true);
            
            // The writer uses the platform default charset, unlike the UTF-8 log file.
            out = new BufferedWriter(new OutputStreamWriter(crash));
        }
        catch (IOException e)
        {
            try
            {
                if (out != null)
                {
                    try { out.close(); }
                    catch (IOException ex) { }
                }
            }
            catch (Throwable ex)
            {
                // Callers already hold the log lock, and the warning re-enters it. A warning is a
                // single line, so it cannot start another crash dump.
                log.warning("Error opening crash dump file " + file + " - " + e);
                
                return;
            }
            
            log.warning("Error opening crash dump file " + file + " - " + e);
            
            return;
        }
        
        try
        {
            // Dump layout: header with program name and full timestamp, the message, the stack
            // trace, then every thread's state.
            out.write(log.nl);
            out.write(programName);
            out.write(" crash dump, produced at ");
            out.write(time);
            out.write(log.nl);
            
            if (msg != null)
            {
                out.write(log.nl);
                out.write(msg);
                out.write(log.nl);
            }
            
            if (at != null)
            {
                out.write(log.nl);
                out.write(at);
            }
            
            // Detailed lock-aware output when the thread bean worked. Otherwise each live thread's
            // frames come from Thread.getAllStackTraces.
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    writeThreadInfo(info[i], out);
                }
            }
            else
            {
                // Minimal stack dump when thread info is unavailable
            
                for (Map.Entry<Thread, StackTraceElement[]> entry
                        : Thread.getAllStackTraces().entrySet())
                {
                    out.write(log.nl);
                    out.write(entry.getKey().toString());
                    out.write(log.nl);
                    
                    StackTraceElement[] tr = entry.getValue();
                    
                    for (int i = 0; i < tr.length; i++)
                    {
                        out.write(' ');
                        out.write(tr[i].toString());
                        out.write(log.nl);
                    }
                }
            }
            
            // The separator ends each dump, so several dumps appended to one file in the same
            // second stay distinguishable.
            out.write(log.nl + "- - - - - - - - - - - - - - - -" + log.nl);
        }
        catch (IOException e)
        {
            // After a write error the partial file is closed and only a warning is logged. The
            // caller's flow continues.
            try { out.close(); }
            catch (IOException ex) { }
            
            log.warning("Error writing crash dump file " + file + " - " + e);
            
            return;
        }
        
        try { out.close(); }
        catch (IOException e)
        {
            log.warning("Error closing crash dump file " + file + " - " + e);
        }
    }
    
    private void writeThreadInfo(ThreadInfo threadInfo, BufferedWriter out)
        throws IOException
    {
        // Prints one thread in a jstack-like layout: a header line with name, id and state, each
        // frame, the lock being waited on under the top frame, and monitors held at each depth.
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        MonitorInfo[] monitors = threadInfo.getLockedMonitors();
        LockInfo[] synchronizers = threadInfo.getLockedSynchronizers();
        
        out.write(log.nl);
        out.write("\"" + threadInfo.getThreadName() + "\""
            + " id=" + threadInfo.getThreadId()
            + " " + threadInfo.getThreadState()
            + (threadInfo.isSuspended() ? " (suspended)" : "")
            + (threadInfo.isInNative() ? " (in native)" : ""));
        out.write(log.nl);
        
        for (int i = 0; i < stackTrace.length; i++)
        {
            out.write("\tat " + stackTrace[i]);
            out.write(log.nl);
            
            // Only the top frame shows what the thread is blocked or waiting on. Any other state
            // with lock info is labeled "waiting".
            if (i == 0 && threadInfo.getLockInfo() != null)
            {
                Thread.State ts = threadInfo.getThreadState();
                
                out.write("\t- "
                    + (ts == Thread.State.BLOCKED ? "blocked" : "waiting")
                    + " on " + threadInfo.getLockInfo());
                out.write(log.nl);
                
                if (threadInfo.getLockOwnerName() != null)
                {
                    out.write("\t- owned by \"" + threadInfo.getLockOwnerName()
                        + "\" id=" + threadInfo.getLockOwnerId());
                    out.write(log.nl);
                }
            }
            
            for (int j = 0; j < monitors.length; j++)
            {
                MonitorInfo monitor = monitors[j];
                
                // getLockedStackDepth ties each held monitor to the frame that acquired it, so
                // "locked" lines appear under that frame.
                if (monitor.getLockedStackDepth() == i)
                {
                    out.write("\t- locked " + monitor);
                    out.write(log.nl);
                }       
            }
        }
        
        // Ownable synchronizers, such as locks from java.util.concurrent, are not tied to frames
        // and are listed after the stack.
        if (synchronizers.length > 0)
        {
            out.write("\tLocked synchronizers:");
            out.write(log.nl);
            
            for (int i = 0; i < synchronizers.length; i++)
            {
                LockInfo synchronizer = synchronizers[i];
                
                out.write("\t- " + synchronizer);
                out.write(log.nl);
            }
        }
    }
    
    /**
     * Guarded by this instance's monitor. The public API always goes through log, so this is the
     * same lock the output paths use.
     */
    private synchronized LogExceptionHandler getLogExceptionHandler()
    {
        return exceptionHandler;
    }
    
    public synchronized void setLogExceptionHandler(LogExceptionHandler handler)
    {
        exceptionHandler = handler;
    }
    
    private class DefaultExceptionHandler implements LogExceptionHandler
    {
        /**
         * Stops the runtime of the instance that created the handler, which requires init to have
         * set it.
         */
        public void displayException(Throwable e)
        {
            runtime.stopRuntime();
            return;
        }
    }
    
    // Log buffer API
    
    public int getBufferStart()
    {
        // The absolute position of the first character still held in the buffer.
        synchronized (log)
        {
            return bufferDeleted;
        }
    }
    
    // Discards buffered log data before the given position
    
    public void setBufferStart(int start)
    {
        int update = 0;
        
        synchronized (log)
        {
            // Only moves forward. Example: bufferDeleted 10000 and start 15000 delete 5000
            // characters, set bufferDeleted to 15000 and report 15000 to the runtime. A start at
            // or before bufferDeleted does nothing and sends no notification.
            if (start > bufferDeleted)
            {
                buffer.delete(0, start - bufferDeleted);
                bufferDeleted = start;
                update = start;
            }
        }
        
        // The notification happens outside the lock, like logUpdate in the print paths. It needs a
        // runtime whenever data was discarded.
        if (update > 0) runtime.logUpdateStart(update);
    }
    
    public int getBufferLength()
    {
        if (buffer != null)
        {
            synchronized (log)
            {
                // The absolute end position, which is the same value the print paths report
                // through logUpdate. Without a buffer it is 0.
                return buffer.length() + bufferDeleted;
            }
        }
        
        return 0;
    }
    
    public String getBufferData(int start, int len)
    {
        if (buffer != null)
        {
            synchronized (log)
            {
                // start is absolute and len 0 means up to the end. Example with bufferDeleted
                // 10000: start 12000 and len 50 return buffer characters 2000 to 2049. Start 9990
                // and len 50 return the first 40 characters, because the 10 already discarded are
                // gone. Start 9000 and len 500 end before the buffer and return "". An end past
                // the buffer's length makes substring throw.
                int part = start - bufferDeleted; int retEnd = part + len;
                
                if (part >= 0)
                {
                    if (len == 0) return buffer.substring(part);
                    
                    return buffer.substring(part, retEnd);
                }
                
                if (len == 0) return buffer.toString();
                
                if (retEnd > 0) return buffer.substring(0, retEnd);
                
                return "";
            }
        }
        
        return "";
    }
    
    public StringBuilder getBuffer()
    {
        // Exposes the buffer so it can be installed in another instance with setBuffer, and init
        // keeps a buffer installed that way.
        return buffer;
    }
    
    public void setBuffer(StringBuilder buf)
    {
        buffer = buf;
    }
    
    // Thread dump and heap dump support
    
    private synchronized String writeThreadDumpSync()
    {
        // Synchronized on this, which is the log monitor when called through writeThreadDump.
        try
        {
            ManagementFactory.getPlatformMBeanServer();
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            
            return doWriteThreadDump(threadMXBean.getThreadInfo(
                threadMXBean.getAllThreadIds(), true, true), programName);
        }
        catch (Throwable e)
        {
            // Failures are reported only on standard error, bypassing the buffer and file, and the
            // caller gets null.
            if (logPipe) System.err.print('*');
            System.err.println("writeThreadDump error: " + e);
            e.printStackTrace();
            
            return null;
        }
    }
    
    private synchronized String writeHeapDumpSync()
    {
        try
        {
            // Works only on JVMs that provide the HotSpot diagnostic bean. Elsewhere the proxy
            // call fails and null is returned.
            HotSpotDiagnosticMXBean hotspotMBean =
                ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
            SimpleDateFormat hds = new SimpleDateFormat("yyyyMMdd-HHmmss");
            Date now = new Date();
            // A relative name, so the dump lands in the working directory. Two dumps in the same
            // second get the same name, and dumpHeap refuses an existing file, so the second call
            // returns null.
            String file = programName.toLowerCase() + "-heapdump-"
                + hds.format(now) + ".hprof";
            
            // true limits the dump to live objects.
            hotspotMBean.dumpHeap(file, true);
            
            return file;
        }
        catch (Throwable e)
        {
            if (logPipe) System.err.print('*');
            System.err.println("writeHeapDump error: " + e);
            e.printStackTrace();
            
            return null;
        }
    }
    
    private String doWriteThreadDump(ThreadInfo[] info, String programName)
    {
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // Written to the working directory, overwriting any dump from the same second because
        // append is false.
        String file = programName.toLowerCase() + "-threads-" + time + ".log";
        
        BufferedWriter out = null;
        
        try
        {
            FileOutputStream dump = new FileOutputStream(new File(file), false);
            
            out = new BufferedWriter(new OutputStreamWriter(dump));
        }
        catch (IOException e)
        {
            try
            {
                if (out != null)
                {
                    try { out.close(); } catch (IOException ex) { }
                }
            }
            catch (Throwable ex)
            {
                // null is returned only when the file could not be opened.
                return null;
            }
            
            return null;
        }
        
        try
        {
            out.write(log.nl);
            out.write(programName + " thread dump, produced at ");
            out.write(time);
            out.write(log.nl);
            
            for (int i = 0; i < info.length; i++)
            {
                writeThreadInfo(info[i], out);
            }
        }
        catch (IOException e)
        {
            try { out.close(); } catch (IOException ex) { }
            
            // A write error still returns the name, since a partial file exists.
            return file;
        }
        
        try { out.close(); } catch (IOException e) { }
        
        // Unlike crash dumps, a thread dump holds only the header and per-thread sections, with no
        // message or stack and no trailing separator.
        return file;
    }
}
