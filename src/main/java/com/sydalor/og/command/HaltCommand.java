/*
 * Answers to "halt" and "stop" and does nothing but return true, whereas the other commands here
 * return false.
 */
package com.sydalor.og.command;

public class HaltCommand implements Command {

	private static final String[] names = { "halt", "stop" };

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return "halt";
	}

	public boolean execute(CommandContext ctx) throws Exception {
		return true;
	}

}
