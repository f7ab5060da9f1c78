/*
 * Checked exception that carries an int code alongside the usual message and cause; each
 * constructor sets the code, and getCode reads it.
 */
package org.midaza;

public class RuntimeErrorException extends Exception {
	
	/**
	 * Protected, so subclasses can read or write it directly; RuntimeActionException only sets it
	 * through the constructors, after checkCode.
	 */
	protected int code;
	
	public RuntimeErrorException(int code) {
		this.code = code;
	}
	
	public RuntimeErrorException(String message, int code) {
		super(message);
		this.code = code;
	}

	public RuntimeErrorException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public RuntimeErrorException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
