/*
 * Checked exception that connect throws when the server replies with the refused code.
 */
package com.sydalor.uni.client;

public class NoSuchService extends Exception {

	private static final long serialVersionUID = 1L;

}
