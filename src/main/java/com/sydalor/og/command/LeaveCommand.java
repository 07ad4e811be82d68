/*
 * Asks each node named by the first argument to leave a channel. ShellServer.parseNodeIds gives
 * the ids, and each id is looked up in the shell's node map. Every node found has a CountEntry for
 * the channel id queued. Ids with no node are reported and skipped.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.CountEntry;
import com.sydalor.og.manager.Manager;
import java.io.PrintStream;
import java.util.Map;

public class LeaveCommand implements Command {
	private static final String[] names = { "leave" };
	
    public String[] getNames() {
        return names;
    }

    public String getUsage() {
        return "leave <node name> <ch name>";
    }
	
	public boolean execute(CommandContext ctx) throws Exception {
		PrintStream      out   = ctx.getOut();
		final ShellServer shell = (ShellServer )ctx.getSession();
		String[] args  = ctx.getArgs();
		final Map   nodes = shell.getNodes();
		int   chId;
		int[]       ids;
		if ( args == null || args.length < 1 ) {
			out.println("Illegal Arguments!!");
			return false;
		}
		if ( (ids = shell.parseNodeIds(args[0],out)) == null ){
			out.println("Illegal Arguments!!");
			return false;
		}
		// With only one argument, args[1] throws, and the catch returns false without a message,
		// the same as a channel id that is not a number.
		try {
			chId = Integer.parseInt(args[1]);
		} catch (Exception e){
			return false;
		}
		
		for ( int i = 0; i < ids.length; i++ ) {
			Manager node = (Manager )nodes.get(ids[i]);
			if (node == null){
				out.println("\""+ids[i]+"\" is not found");
			} else{
				node.enqueue(new CountEntry(chId));
				out.println("\""+ids[i]+"\" leave channel("+ chId +") successfully");
			}
		}		
		return false;
	}

}
