/*
 * Handles the "log" script line. execute ignores its arguments, only prints "logging ..." and
 * returns false.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

public class LogCommand implements Command {

	private static final String[] logNames = new String[] {"log"};	
	
	public String[] getNames() {
		return this.logNames;
	}

	public String getUsage() {
		return "log <name> add <user name>\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		context.getOut().println("logging ...");
		return false;
	}

}
