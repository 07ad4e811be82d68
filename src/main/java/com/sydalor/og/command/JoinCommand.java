/*
 * Queues a join request for one channel on each node named by the first argument.
 * ShellServer.parseNodeIds turns the name into ids, and each id is looked up in the shell's node
 * map. Every node found gets a Quad with the channel id, wm port and bandwidth. Ids with no node
 * are reported and skipped.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.Quad;
import java.io.PrintStream;
import java.util.Map;

public class JoinCommand implements Command {
	private static final String[] names = { "join" };
	
    public String[] getNames() {
        return names;
    }

    public String getUsage() {
        return "join <node name> <ch name> [source:<address>] [wm:<wm port>] [bw:<band width>]";
    }
	
	public boolean execute(CommandContext ctx) throws Exception {
		PrintStream      out   = ctx.getOut();
		final ShellServer shell = (ShellServer )ctx.getSession();
		String[] args  = ctx.getArgs();
		final Map   nodes = shell.getNodes();
		int         wmPort ,chId ,bw;
		int[]       ids;
		if ( args == null || args.length < 2 ) {
			out.println("Illegal Arguments!!");
			return false;
		}
		if ( (ids = shell.parseNodeIds(args[0],out)) == null ){
			out.println("Illegal Arguments!!");
			return false;
		}
		// A channel id that is not a number ends the command silently, with no message.
		try {
			chId = Integer.parseInt(args[1]);
		} catch (Exception e){
			return false;
		}
		wmPort = 0;
		bw     = 0;
		if ( args.length >= 2 ) {
			// Options after the channel id are matched by prefix. A value that does not parse
			// keeps the previous one, 0 by default, and the text after the prefix is written back
			// into the shared args array.
			for ( int i = 2; i < args.length; i++ ) {
				if ( args[i].startsWith("wm:") ) {
					try {
						args[i] = args[i].substring(3);
						wmPort = Integer.parseInt(args[i]);
					}catch(Exception e){}
				}else if ( args[i].startsWith("bw:") ) {
					try {
						args[i] = args[i].substring(3);
						bw = Integer.parseInt(args[i]);
					}catch(Exception e){}
				}
			}
		}
		
		for ( int i = 0; i < ids.length; i++ ) {
			Manager node = (Manager )nodes.get(ids[i]);
			if (node == null){
				out.println("\""+ids[i]+"\" is not found");
			} else{
				out.println("\""+ids[i]+"\" up-bound bandwidth is "+bw+"kbps");
				node.enqueue(new Quad(chId,wmPort,100,bw));
				out.println("\""+ids[i]+"\" join channel("+ chId +") successfully");
			}
		}		
		return false;
	}

}
