/*
 * Command with no fields; only its type carries meaning to the receiver.
 */
package com.sydalor.og.xmlrpc.command;

public class UnknownCommand implements Command {

	private static final long serialVersionUID = 1L;

}
