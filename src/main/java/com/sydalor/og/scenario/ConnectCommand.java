/*
 * Handles the "connect <name> <address> <port>" script line. It resolves the address, parses the
 * port, opens a ClientConnection and registers it with the ScenarioMain session under the name.
 * Each failure prints a message, and every path returns false.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.Command;
import com.sydalor.og.command.CommandContext;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

public class ConnectCommand implements Command {

	private static final String[] connectNames = new String[] {"connect"};
	
	public ConnectCommand() {
	}

	public String[] getNames() {
		return this.connectNames;
	}

	public String getUsage() {
		return "connect <name> <address> <port>\n";
	}

	public boolean execute(CommandContext context) throws Exception {
		PrintStream out = context.getOut();
		ScenarioMain main = (ScenarioMain) context.getSession();
		String[] args = context.getArgs();

		if (args == null || args.length < 3) {
			out.println("Illegal Arguments!!");
			return false;
		}
		InetAddress address = null;
		// Arguments after the third are ignored.
		String name = args[0];
		int port = 0;
		try {
			address = InetAddress.getByName(args[1]);
		} catch (Exception e) {
			out.println("Address is invalid");
			return false;
		}
		
		try {
			port = Integer.parseInt(args[2]);
		} catch (Exception e) {
			out.println("port is invalid");
			return false;
		}

		try {
			// addConnection refuses a name that is already in the map and keeps the existing
			// connection.
			if (!main.addConnection(name, new ClientConnection(name, address, port))) {
				out.println(name + " is invalid. reason: duplicated name");
			}
		} catch (IOException e) {
			out.println("couldnt connect ... " + "[Address:" + address + ":" + port + "]");
		}
		
		return false;
	}
}
