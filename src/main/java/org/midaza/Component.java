/*
 * Declares the lifecycle hooks a component implements: init, which hands it a Log and a Context,
 * plus start and stop.
 */
package org.midaza;

public interface Component {
		
	void init(Log log, Context context);
			
	void start();
	
	void stop();
}
