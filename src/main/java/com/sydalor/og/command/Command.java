/*
 * Contract for a shell command: its names, usage text and action.
 */
package com.sydalor.og.command;

public interface Command {
	public String[] getNames();
	
	public String getUsage();
	
	public boolean execute(CommandContext context) throws Exception;
}
