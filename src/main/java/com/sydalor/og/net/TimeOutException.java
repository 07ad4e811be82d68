/*
 * Checked exception that ResponseWaiter.await throws when no response arrives in time.
 */
package com.sydalor.og.net;

public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;
}
