package org.midaza.signal;

import org.midaza.Log;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/*
 * Java interface over implementation specific signal handling classes.
 */
public class Signals {
	
	/**
	 * Ignore SIGHUP signal and log received signal.
	 */
	public static void ignoreHup(final Log log) {
		// Only one ignore may be active; the saved handler is what resetHup restores.
		if (hupSignal != null || hupHandler != null) {
			log.error("Invalid call to Signals.ignoreHup");
		} else {
			try {
				// Both constructing the signal and installing a handler can throw
				// IllegalArgumentException, e.g. where HUP is unknown or reserved by the VM.
				hupSignal = new Signal("HUP");
				// Signal.handle returns the handler being replaced, kept for resetHup.
				hupHandler = Signal.handle(hupSignal, new SignalHandler() {
					@Override
					public void handle(Signal signal) {
						log.warning("received signal " + signal);
					}
					});
			} catch (RuntimeException e) {
				log.error(e.getMessage());
			}
		}
		// Logged even when an error was reported above.
		log.verbose("SIGHUP will be ignored");
	}
	
	/**
	 * Reset effect of ignoreHup() from above.
	 */
	public static void resetHup(final Log log) {
		if (hupSignal == null || hupHandler == null) {
			log.error("Invalid call to Signals.resetHup");
		} else {
			try {
				Signal.handle(hupSignal, hupHandler);
			} catch (RuntimeException e) {
				log.error(e.getMessage());
			}
			// Cleared even if restoring failed, so ignoreHup can be called again.
			hupSignal = null;
			hupHandler = null;
		}
		log.verbose("SIGHUP will be processed");
	}

	// saved signal and handler
	private static Signal hupSignal;
	private static SignalHandler hupHandler;

}
