/*
 * Declares a launcher extension that takes a Log, supplies help text and processes options from an
 * argument list starting at an index, returning an int.
 */
package org.midaza;

import java.util.ArrayList;

public interface LauncherExtension {
	
	void init(Log log);
	
	String[] getHelpText();
	
	int processOption(ArrayList<String> argv, int start);
}
