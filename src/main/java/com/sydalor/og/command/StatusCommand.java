/*
 * Reports on the nodes in the shell's node map. With no arguments it lists every id; otherwise it
 * prints each named node's toString, or a not-found line.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.Manager;
import java.io.PrintStream;
import java.util.Map;

public class StatusCommand implements Command {
	private static final String[] names = { "status", "state" };

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return "status [<node name>] ";
	}

	public boolean execute(CommandContext ctx) throws Exception {
		PrintStream out   = ctx.getOut();
		final ShellServer shell = (ShellServer)ctx.getSession();
		String[]    args  = ctx.getArgs();
		final Map   nodes = shell.getNodes();

		if (args.length == 0) {
			final int[] ids = shell.getNodeIds();
			// Every id is followed by a comma, so ids 1 and 2 print as "[1,2,]", and no ids print
			// as "[]".
			String str = "[";
			for ( int i = 0; i < ids.length; i++ )
				str += ids[i] + ",";
			out.println(str + "]");
			return false;
		}
		{
			int[] ids = shell.parseNodeIds(args[0],out);
			if ( ids == null ){
				out.println("Illegal Arguments!!");
				return false;
			}
			for ( int i = 0; i < ids.length; i++ ) {
				// The int id is boxed to Integer for the lookup, the same key type AddCommand
				// stores under.
				Manager node = (Manager )nodes.get(ids[i]);
				if (node == null){
					out.println("\""+ids[i]+"\" is not found");
				} else	
					out.println(node);
			}
		}
	
		return false;
	}
}
