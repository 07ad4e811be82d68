/*
 * Holds the shell's command classes and the table of nodes, keyed by Integer id and mapped to
 * Manager objects, which commands read through getNodes. The constructor builds a CommandServer
 * over the command classes, passing itself; commands reach it by casting context.getSession() to
 * ShellServer. parseNodeIds turns a node argument into the id array that ChurnCommand, InitCommand
 * and StreamCommand loop over.
 */
package com.sydalor.og.command;

import com.sydalor.og.Config;

import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShellServer {

	private CommandServer server;
	
	private ShellRunnable runnable;
	
	private static final Class[] commandClasses = {
		HaltCommand.class,
		JoinCommand.class,
		AddCommand.class,
		ExitCommand.class,
		StatusCommand.class,
		LeaveCommand.class,
		StreamCommand.class,
		ChurnCommand.class,
		InitCommand.class,
		HelpCommand.class
	};
	
	private Map nodes;
	
	public ShellServer(int port){
		server = new CommandServer(commandClasses,this,port);
		// ConcurrentHashMap rejects null keys and null values.
		nodes = new ConcurrentHashMap();
	}
	
	public void start(){
		if(server!=null)
			server.start();
		else if(runnable!=null)
			new Thread(runnable).start();
		return;
	}

	public Map getNodes(){
		return nodes;
	}

	public int[] parseNodeIds(String arg, PrintStream out){
		// The first hyphen is taken as the range separator, so a leading minus such as "-3" leaves
		// an empty head and is reported as an illegal name.
		int hyphenIndex = arg.indexOf("-");
		try{
			if(hyphenIndex!=-1){
				// 連続指定:N-M
				String tmpHead = arg.substring(0,hyphenIndex);
				String tmpTail = arg.substring(hyphenIndex+1,arg.length());
				int head = Integer.parseInt(tmpHead);
				int tail = Integer.parseInt(tmpTail);
				// Computed in long so that "0-2147483647" gives 2147483648 and is rejected instead
				// of overflowing. "3-7" gives 5 ids, {3,4,5,6,7}, and "5-4" gives an empty array.
				// "5-3" gives -1, so the allocation below throws and the catch reports an illegal
				// name.
				long count = (long)tail-head+1;
				if(count>Config.maxNodes){
					out.println("node range is too large. max: "+Config.maxNodes);
					return null;
				}
				int[] head2tail = new int[(int)count];
				for(int i=0;i<head2tail.length;i++){
					head2tail[i]=head++;	
				}
				return head2tail;
			}else{
				// 個別指定:    N
				int val= Integer.parseInt(arg);
				int[] one = new int[1];
				one[0] = val;
				return one; 
			}
		}catch(Exception e){
			out.println("node name is illegal. name must be Integer");
			return null;
		}
	}
	
	public int[] getNodeIds(){
		Set keys = nodes.keySet();
		// The toArray cast works because every key is an Integer; the ids come back in the map's
		// iteration order, not sorted.
		Integer[] keys2 = (Integer[])keys.toArray(new Integer[0]);
		int[] keys3 = new int[keys2.length];
		for(int i=0;i<keys2.length;i++){
			keys3[i] = keys2[i].intValue();
		}
		return keys3;
	}

}
