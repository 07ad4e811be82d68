/*
 * Stand-in for SWT's Windows internals (org.eclipse.swt.internal.win32.OS), which the GTK build of
 * SWT does not hold: the registry calls ProxySettings makes. This host has no registry, so every
 * key is absent, as on a Windows machine without it.
 */
package org.eclipse.swt.internal.win32;

public class OS {

	/** Windows' ERROR_FILE_NOT_FOUND. */
	public static final int ERROR_FILE_NOT_FOUND = 2;

	public static int RegOpenKeyEx(int hKey, TCHAR lpSubKey, int ulOptions, int samDesired, int[] phkResult) {
		return ERROR_FILE_NOT_FOUND;
	}

	public static int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
		return ERROR_FILE_NOT_FOUND;
	}

	public static int RegCloseKey(int hKey) {
		return ERROR_FILE_NOT_FOUND;
	}
}
