package org.midaza.core;

/**
 * ShutdownException is a runtime exception used to signal shutdown.
 */

public class ShutdownException extends RuntimeException {
}
