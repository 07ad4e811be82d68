/*
 * Prints a fixed summary of the shell's commands to the context's output stream, ignores any
 * arguments, and returns false.
 */
package com.sydalor.og.command;

import java.io.PrintStream;

public class HelpCommand implements Command {

	private static final String[] names = { "help" };

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return "help";
	}

	public boolean execute(CommandContext ctx) throws Exception {
		PrintStream out = ctx.getOut();
		out.println("[help]");
		out.println("[add <node name>]");
		out.println("[set <node name> [-gip <global address>]"+
					  " [-pip <private address>]"+
					  " [-gport <global port>]"+
					  " [-pport] <private port>]"+
					  " [-network PASS|PORT0]]]");
		out.println("[init <node name>]");
		out.println("[status [<node name>]]");
		out.println("[join <node name> <channel id>]");
		out.println("[leave <node name> <channel id>]");
		out.println("[halt]");
		// The last line gives the node-name syntax the commands share: one integer, or two joined
		// by a hyphen.
		out.println("<user name>: <int>[-<int>]");
		return false;
	}

}
