package org.midaza;

/**
 * StopContextException is a runtime exception that a component can throw to
 * request that its context be stopped.
 */

public class StopContextException extends RuntimeException 
{
    /**
     * Requests that the context be stopped, with no detail message and no cause.
     */
    public StopContextException() {
        super();
    }

    /**
     * Constructs a <code>StopContextException</code> with the specified
     * detail message.
     *
     * @param message the detail message
     */
    public StopContextException(String message) {
        // Use this form when the reason for stopping should show up in the log or status text.
        super(message);
    }

    /**
     * Constructs a <code>StopContextException</code> with the specified detail message
     * and cause.
     *
     * <p> Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this error's detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link #getMessage()} method).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public StopContextException(String message, Throwable cause) {
        // Use this form when a component stops its context because of a caught exception, so the
        // original failure stays reachable through getCause.
        super(message, cause);
    }

    /**
     * Constructs a <code>StopContextException</code> with the specified cause and a
     * detail message of <tt>(cause==null ? null : cause.toString())</tt>
     * (which typically contains the class and detail message of <tt>cause</tt>).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link #getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public StopContextException(Throwable cause) {
        // The message is taken from cause.toString(), so a wrapped exception still gives a
        // readable reason.
        super(cause);
    }
}
