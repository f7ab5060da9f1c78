/*
 * Exception type for launch failures, extending LogErrorException, so it stays unchecked, with the
 * same four constructors.
 */
package org.midaza;

@SuppressWarnings("serial")
public class LaunchErrorException extends LogErrorException {
	
	public LaunchErrorException() {
	}
	
	public LaunchErrorException(String message) {
		super(message);
	}
	
	public LaunchErrorException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public LaunchErrorException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * When no message was stored, as with the no-argument constructor or a null cause, this
	 * returns "error" rather than null.
	 */
	@Override
	public String getMessage() {
		String message = super.getMessage();
		if (message == null) message = "error";
		return message;
	}
}
