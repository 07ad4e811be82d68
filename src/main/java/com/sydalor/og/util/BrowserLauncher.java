/*
 * Hands the URL to the desktop's browser through java.awt.Desktop, turning any failure, a
 * malformed URI included, into an IOException.
 */
package com.sydalor.og.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in this system's browser.
 */
public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			throw new IOException("couldnt open browser: " + e);
		}
	}
}
