/*
 * Handles the "end" script line. It prints a notice and calls resume on the ScenarioMain session,
 * which wakes runFiles so it moves on to the next script file.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

public class EndCommand implements Command {

	private static final String[] endNames = new String[] {"end"};
	
	public String[] getNames() {
		return this.endNames;
	}

	public String getUsage() {
		return "end\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		context.getOut().println("ended this file...");
		((ScenarioMain)context.getSession()).resume();
		
		return false;
	}

}
