/*
 * Handles the "start" script line. It resets the ScenarioMain start time to now, so later schedule
 * delays count from this moment plus the one-second offset.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

public class StartCommand implements Command {

	private static final String[] startNames = new String[] {"start"};
	
	public String[] getNames() {
		return this.startNames;
	}

	public String getUsage() {
		return "start\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		System.out.println("SHEDULE START!!");
		((ScenarioMain)context.getSession()).markStartTime();
		
		return false;
	}

}
