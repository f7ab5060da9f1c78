/*
 * Single callback that receives a Throwable to display; Log exposes one through
 * getExceptionHandler and setExceptionHandler.
 */
package org.midaza;

public interface LogExceptionHandler {
	
	void displayException(Throwable t);
}
