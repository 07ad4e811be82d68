/*
 * Reads the current user's proxy server from the Windows registry through SWT's Win32 bindings. It
 * opens the Internet Settings key and returns null unless ProxyEnable reads as 1; otherwise it
 * returns the ProxyServer string. Any failure, including the exception thrown when the key cannot
 * be opened, becomes null. The key handle is closed in finally.
 */
package com.sydalor.og.util;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class ProxySettings {

	private static final String INTERNET_SETTINGS_KEY
    = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    private static final String PROXY_SERVER_VALUE = "ProxyServer";

    private static final String PROXY_ENABLE_VALUE = "ProxyEnable";


public static String getProxyServer(){
	int hKey[] = new int[1];
	try {
        String subKeyName = INTERNET_SETTINGS_KEY;
        System.out.println("open proxy registry..");
        // 0x80000001 = HKEY_CURRENT_USER, 0xF003F = KEY_ALL_ACCESS
        int rc = OS.RegOpenKeyEx(0x80000001, new TCHAR(1,subKeyName,true), 0, 0xF003F, hKey);
        if (rc != 0) {
            throw new IllegalArgumentException("RegOpenKeyEx\u306e\u547c\u3073\u51fa\u3057\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
        TCHAR enable=new TCHAR(1,256);
        int[] enable_length=new int[] {256};

        // The length array is passed in as the buffer size (256) and may be updated by the call.
        OS.RegQueryValueEx(hKey[0],new TCHAR(1,PROXY_ENABLE_VALUE,true),0,null,enable,enable_length);
        // Only the low byte of the first buffer char is tested, so the value must read as exactly
        // 1.
        byte isEnable = (byte)enable.chars[0];
        if(isEnable != 1){
        	return null;
        }
        TCHAR value=new TCHAR(1,256);
        int[] value_length=new int[] {256};
        
        if (OS.RegQueryValueEx(hKey[0],new TCHAR(1,PROXY_SERVER_VALUE,true),0,null,value,value_length) != 0) {
        	return null;
        }
        		
		// strlen stops at the first NUL, so the terminator is left out of the returned string.
		return value.toString(0, value.strlen());
    } catch (Exception ex) {
        return null;
    } finally {
        // hKey[0] stays 0 when the open failed, so only an opened key is closed.
        if (hKey[0] != 0) {
            OS.RegCloseKey(hKey[0]);
        }
    }
	
}

}
