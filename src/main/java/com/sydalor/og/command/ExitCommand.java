/*
 * Prints to standard output, not the context stream, then ends the JVM with status 0, so the
 * return is never reached.
 */
package com.sydalor.og.command;

public class ExitCommand implements Command {

	private static final String[] names = { "exit" };

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return "halt";
	}

	public boolean execute(CommandContext ctx) throws Exception {
		System.out.println("exit system from cleaner");
		System.exit(0);
		return true;
	}

}
