/*
 * Handles the "exit" script line. It prints a notice and stops the whole JVM with status 0, so the
 * return after it is never reached.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

public class ExitCommand implements Command {

	private static final String[] exitNames = new String[] {"exit"};
	
	public String[] getNames() {
		return this.exitNames;
	}

	public String getUsage() {
		return "end\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		context.getOut().println("scenario ended ...");
		System.exit(0);
		return false;
	}

}
