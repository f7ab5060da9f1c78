/*
 * Declares the logging and console facility. It has a console reader and output stream, a log
 * directory and plain print methods. Its level methods run from trace, debug and verbose through
 * info, warning and error to fatal and abort, and it also offers raw byte writes, exit, a
 * replaceable LogExceptionHandler, level queries, and thread and heap dumps. Interface fields are
 * implicitly static and final, so nl holds the platform line separator, read once when the
 * interface is initialised.
 */
package org.midaza;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;

public interface Log {
	//runtime log methods
	
	//define line separator string
	String nl = System.getProperty("line.separator");
	
	BufferedReader getConsoleReader();
	
	PrintStream getConsoleOutput();
	
	File getLogDir();
	
	void println(String string);
	
	void println(String[] strings);
	
	void println(String prefix, String string);
	
	void println(String[] prefixes, String[] strings);
	
	void print(String string);

	void print(String prefix, String string);
	
	void printStackTrace(Throwable t);
	
	void verbose(String string);
	
	void debug(String string);
	
	void debugNoPipe(String string);
	
	void debugNoBuffer(String string);
	
	void debug(String[] strings);
	
	void debugEx(String string, Throwable t);
	
	void trace(String string);
	
	void info(String string);
	
	void warning(String string);
	
	void warningEx(String string, Throwable t);
	
	void error(String string);
	
	void errorEx(String string, Throwable t);
	
	void errorVerbose(String string);
	
	void reportError(String string);

	void reportErrorEx(String string, Throwable t);
	
	void fatal(String string);
	
	void fatalEx(String string, Throwable t);
	
	void fatalError(String string);
	
	void abort(String string);
	
	void abortEx(String string, Throwable t);
	
	/**
	 * Byte writes take an offset and a length into b, as OutputStream.write does; the Verbose,
	 * Debug and Trace variants carry their level in the name.
	 */
	void write(byte[] b, int offset, int len);
	
	void writeVerbose(byte[] b, int offset, int len);
	
	void writeDebug(byte[] b, int offset, int len);
	
	void writeTrace(byte[] b, int offset, int len);
	
	void exit(int value);
	
	void reportException(Throwable t);
	
	LogExceptionHandler getExceptionHandler();
	
	void setExceptionHandler(LogExceptionHandler handler);
	
	boolean isQuiet();
	
	boolean isVerbose();
	
	boolean isDebug();
	
	boolean isTrace();
	
	String writeThreadDump();
	
	String writeHeapDump();
}
