/*
 * Unchecked exception, since it extends RuntimeException, with the four standard constructors;
 * LaunchErrorException builds on it.
 */
package org.midaza;

@SuppressWarnings("serial")
public class LogErrorException extends RuntimeException {
	
	public LogErrorException() {
	}
	
	public LogErrorException(String message) {
		super(message);
	}
	
	public LogErrorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LogErrorException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Falls back to "error" when no message was stored, e.g. after the no-argument constructor, so
	 * callers never get null here.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message == null) message = "error";
		return message;
	}
}
