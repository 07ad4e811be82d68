/*
 * Handles "wait <time>". It blocks the thread that runs the command for the given number of
 * milliseconds, so the next script line runs only after the pause.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

import java.io.PrintStream;

public class WaitCommand implements Command {

	private static final String[] waitNames = new String[] {"wait"};
	
	public WaitCommand() {
	}

	public String[] getNames() {
		return this.waitNames;
	}

	public String getUsage() {
		return "wait <time>\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		PrintStream out = context.getOut();
		String[] args = context.getArgs();
		
		if (args == null || args.length < 1) {
			out.println("Illegal Arguments!!");
			return false;
		}
		// parseInt throws on a non-numeric time, and the exception leaves execute.
		Thread.sleep(Integer.parseInt(args[0]));
		
		return false;
	}

}
