/*
 * Unchecked exception, a direct RuntimeException subclass with the four standard constructors;
 * unlike LogErrorException it keeps the inherited getMessage, which can return null.
 */
package org.midaza;

@SuppressWarnings("serial")
public class LogFatalException extends RuntimeException {
	
	public LogFatalException() {
	}
	
	public LogFatalException(String message) {
		super(message);
	}
	
	public LogFatalException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LogFatalException(Throwable cause) {
		super(cause);
	}
}
