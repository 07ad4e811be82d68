/*
 * Shell command that works on the nodes named by one id or an N-M range. For each node with a
 * registered Manager, it queues a LevelEntry(0) and then a Quad for the given channel, in that
 * order. Ids with no Manager are reported and skipped. A non-numeric channel argument returns
 * before any node is touched and prints no message. Every path returns false.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.LevelEntry;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.Quad;

import java.io.PrintStream;
import java.util.Map;

public class ChurnCommand implements Command{
	private static final String[] NAMES = {"churn"};
	
	public String[] getNames() {
		return NAMES;
	}

	public String getUsage() {
		return "churn <node name> <ch name>";
	}

	public boolean execute(CommandContext context) throws Exception {
		PrintStream out = context.getOut();
		ShellServer server = (ShellServer)context.getSession();
		String[] arguments = context.getArgs();
		Map nodes = server.getNodes();
		if(arguments==null || arguments.length<2){
			out.println("Illegal Arguments!!");
			return false;
		}
		
		int ids[] = server.parseNodeIds(arguments[0],out);
		if(ids==null){
			out.println("Illegal Arguments!!");
			return false;
		}
		int channelId=0;
		try{
			channelId = Integer.parseInt(arguments[1]);	
		}catch(Exception e){
			return false;
		}
		for(int i=0;i<ids.length;i++){
			Manager manager = (Manager)nodes.get(ids[i]);
			if(manager==null){
				out.println("\""+ids[i]+"\" is not found");
				continue;
			}else{
				LevelEntry e = new LevelEntry(0);
				manager.enqueue(e);
				Quad quad = new Quad(channelId, 0, 0,-1);
				manager.enqueue(quad);
				out.println("\""+ids[i]+"\" churn ...");
			}
			
		}
		return false;
	}
	
}
