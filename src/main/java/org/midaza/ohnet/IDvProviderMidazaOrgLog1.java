/*
 * Device-side accessors for three log values: data length and start as longs, and level as a
 * String. Each setter returns a boolean.
 */
package org.midaza.ohnet;

interface IDvProviderMidazaOrgLog1 {
	public boolean setPropertyLogDataLength(long aValue);
	public long getPropertyLogDataLength();
	public boolean setPropertyLogStart(long aValue);
	public long getPropertyLogStart();
	public boolean setPropertyLogLevel(String aValue);
	public String getPropertyLogLevel();
}
