/*
 * Stand-in for SWT's Windows internals (org.eclipse.swt.internal.win32.TCHAR): a character buffer,
 * with the members ProxySettings uses.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR {

	public char[] chars;

	public TCHAR(int codePage, int length) {
		chars = new char[length];
	}

	public TCHAR(int codePage, String string, boolean terminate) {
		chars = (terminate ? string + "\0" : string).toCharArray();
	}

	public int strlen() {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == 0) return i;
		}
		return chars.length;
	}

	public String toString(int start, int length) {
		return new String(chars, start, length);
	}
}
