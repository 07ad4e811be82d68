/*
 * Handles the "test" script line by printing a fixed line to standard output instead of the
 * context's output stream.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

public class TestCommand implements Command {

	private static final String[] testNames = new String[] {"test"};
	
	public String[] getNames() {
		return this.testNames;
	}

	public String getUsage() {
		return "test \n";
	}

	public boolean execute(CommandContext context) throws Exception {
		System.out.println("print test");
		
		return false;
	}

}
