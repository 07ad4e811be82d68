package com.sydalor.og.xmlrpc.command;

/**
 * Handles one incoming command and returns the command to send back as its reply.
 */
public interface CommandProcessor {
	public Command process(Command command);
}
