/*
 * Shell command that queues a Bounds, built with its no-argument constructor, on the Manager of
 * each node named by one id or an N-M range. Ids with no registered Manager are reported and
 * skipped. Only the node argument is read; any extra arguments are ignored. Every path returns
 * false.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.Bounds;
import com.sydalor.og.manager.Manager;

import java.io.PrintStream;
import java.util.Map;

public class InitCommand implements Command {

	private static final String[] NAMES = {"init"};

	public String[] getNames() {
		return NAMES;
	}

	public String getUsage() {
		return "init <node name> ";
	}

	public boolean execute(CommandContext context) throws Exception {
		PrintStream out = context.getOut();
		ShellServer server = (ShellServer) context.getSession();
		String[] arguments = context.getArgs();
		Map nodes = server.getNodes();

		if (arguments == null || arguments.length < 1) {
			out.println("Illegal Arguments!!");
			return false;
		}

		int ids[] = server.parseNodeIds(arguments[0], out);
		if (ids == null) {
			out.println("Illegal Arguments!!");
			return false;
		}

		for (int i = 0; i < ids.length; i++) {
			Manager manager = (Manager) nodes.get(ids[i]);
			if (manager == null) {
				out.println("\"" + ids[i] + "\" is not found");
				continue;
			} else {
				Bounds bounds = new Bounds();
				manager.enqueue(bounds);
				out.println("initialize \"" + ids[i] + "\"");
			}
		}
		return false;
	}

}
