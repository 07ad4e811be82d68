package com.sydalor.og.command;

import com.sydalor.og.manager.Bounds;
import com.sydalor.og.manager.Manager;
import java.io.PrintStream;
import java.util.Map;

public class AddCommand implements Command {
	private static final String[] names = { "add" };

	public String[] getNames() {
		return names;
	}

	public String getUsage() {
		return "add <user name>\n"+
			   "<user name>: <int>[-<int>]\n"+
			   "example: add 4 , add 3-39";
	}

	public boolean execute(CommandContext ctx) throws Exception {
		PrintStream out   = ctx.getOut();
		ShellServer shell = (ShellServer)ctx.getSession();
		String[]    args  = ctx.getArgs();
		Map   nodes = shell.getNodes();
		int   port;
		int[] ids;

		if ( args == null || args.length < 1) {
			out.println("Illegal Arguments!!");
			return false;
		}
		if ( (ids = shell.parseNodeIds(args[0],out)) == null ){
			out.println("Illegal Arguments!!");
			return false;
		}
		port = 0;
		// The port is read only when there are exactly two arguments. Otherwise, or if
		// it is not a number, it stays 0.
		if ( args.length == 2 ) {
			try{
				port = Integer.parseInt(args[1]);
			} catch (Exception e ) {}
		}

		for ( int i = 0; i < ids.length; i++ ){
			Manager node = null;
			// Each id gets its own Manager. It is started before the Bounds entry is queued.
			node = new Manager();
			node.start();
			node.enqueue(new Bounds(port,0));
			
			// The id is boxed to Integer, the key type the other commands look up. A Manager
			// already stored under that id is stopped and replaced.
			Manager old = (Manager)nodes.put(ids[i],node);
			if ( old != null ) old.stop();

			out.println("add node["+ids[i]+"]");
		}
		return false;
	}

}
