/*
 * Told the status when a routed Connection's reader thread ends, unless the close was silenced.
 */
package com.sydalor.og.net;

public interface ConnectionStatusListener {

	public abstract void onStatus(Connection conn, int status);

}
