/*
 * Receives each decoded packet except CLOSE on a Connection's reader thread.
 */
package com.sydalor.og.net;

public interface ConnectionListener {

	public abstract void onPacket(Connection conn, byte[] packet);

}
