/*
 * Device-side accessors for four values: context status, component status and property updates as
 * Strings, plus the log data length as a long. Each setter returns a boolean.
 */
package org.midaza.ohnet;

interface IDvProviderMidazaOrgMonitor1 {
	public boolean setPropertyAllContextStatus(String aValue);
	public String getPropertyAllContextStatus();
	public boolean setPropertyAllComponentStatus(String aValue);
	public String getPropertyAllComponentStatus();
	public boolean setPropertyPropertyUpdates(String aValue);
	public String getPropertyPropertyUpdates();
	public boolean setPropertyLogDataLength(long aValue);
	public long getPropertyLogDataLength();
}
