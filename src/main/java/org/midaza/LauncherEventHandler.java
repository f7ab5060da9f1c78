/*
 * Declares hooks a launcher calls: init with a Log, filtering help text and single options in an
 * argument list, a call once options end, and supplying a RuntimeEvents listener.
 */
package org.midaza;

import java.util.ArrayList;

public interface LauncherEventHandler {
	
	void init(Log log);
	
	String[] filterHelpText(String[] info);
	
	void filterOption(ArrayList<String> argv, int index);
	
	void endOptions(ArrayList<String> argv);
	
	RuntimeEvents getRuntimeEventListener();
}
