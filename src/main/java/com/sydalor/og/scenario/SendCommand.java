/*
 * Handles "send <name> <words...>". It looks up the named ClientConnection in the ScenarioMain
 * session and sends the remaining words as one line. The call blocks in sendLine until that peer
 * answers "Ready.".
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

import java.io.PrintStream;

public class SendCommand implements Command {

	private static final String[] sendNames = new String[] {"send"};	
	
	public String[] getNames() {
		return this.sendNames;
	}

	public String getUsage() {
		return "send <name> add <user name>\n"
			+ "send <name> join <node name> <ch>\n"
			+ "send <name> leave <node name> <ch>\n"
			;
	}

	public boolean execute(CommandContext context) throws Exception {
		
		PrintStream out = context.getOut();
		ScenarioMain main = (ScenarioMain) context.getSession();
		String[] args = context.getArgs();

		if (args == null || args.length < 2) {
			out.println("Illegal Arguments!!");
			return false;
		}

		String name = args[0]; //コネクション名
		ClientConnection connection = main.getConnection(name);
		
		if (connection == null) {
			out.println(name + " is invalid");
			return false;
		}
		String line = "";
		// The words are joined by single spaces with one trailing space. For example, args {emu2,
		// join, 5, 900} give "join 5 900 ".
		for (int i = 1; i < args.length; i++) {
			line += args[i] + " ";
		}
		
		connection.sendLine(line);

		return false;
	}

}
