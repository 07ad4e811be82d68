/*
 * Command without fields, whose class alone tells the receiver what arrived.
 */
package com.sydalor.og.xmlrpc.command;

public class VoidCommand implements Command {

	private static final long serialVersionUID = 1L;

}
