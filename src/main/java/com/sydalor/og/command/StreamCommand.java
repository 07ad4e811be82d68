/*
 * Shell command that points one or more nodes at an encoder. It parses the node ids and the
 * channel number, then scans the remaining key:value options. For each node with a registered
 * Manager, it queues one ChannelAddress holding the channel, the encoder address and the upload
 * bandwidth. The encoder host is resolved once, before the node loop, so every node in a range
 * gets the same address.
 */
package com.sydalor.og.command;

import com.sydalor.og.manager.ChannelAddress;
import com.sydalor.og.manager.Manager;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

public class StreamCommand implements Command{
	private static final String[] NAMES = {"stream"};
	
	public String[] getNames() {
		return NAMES;
	}

	public String getUsage() {
		return "stream <node name> <ch name> encoder:<address>[:<port>] [wm:<wm port>] [bw:<band width>]";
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
			out.println("Illegal Arguments!!");
			return false;
		}
		
		//encoder, bandwidth
		InetSocketAddress encoder = null;
		int bandSize = 0;
		
		if(arguments.length>=2){
			for(int i=2;i<arguments.length;i++){
				if(arguments[i].startsWith("encoder:")){
					try{
						arguments[i] = arguments[i].substring(8);
						int sepIndex = arguments[i].indexOf(":");
						if(sepIndex==-1)
							encoder = new InetSocketAddress(InetAddress.getByName(arguments[i]),8080);
						else
							encoder = new InetSocketAddress(InetAddress.getByName(arguments[i].substring(0,sepIndex)),
									Integer.parseInt(arguments[i].substring(sepIndex+1)));
					}catch(Exception e){}
				}else if(arguments[i].startsWith("wm:")){
					try{
						arguments[i] = arguments[i].substring(3);
						
					}catch(Exception e){}
				}else if(arguments[i].startsWith("bw:")){
					try{
						arguments[i] = arguments[i].substring(3);
						// The value must be a plain integer, e.g. "bw:512" gives 512; a bad value
						// leaves bandSize at its default of 0.
						bandSize = Integer.parseInt(arguments[i]);
					}catch(Exception e){}
				}
			}
		}
		
		for(int i=0;i<ids.length;i++){
			Manager manager = (Manager)nodes.get(ids[i]);
			if(manager==null){
				out.println("\""+ids[i]+"\" is not found");
				continue;
			}else{
				// If no encoder was parsed, nothing is enqueued and no success line is printed.
				if(encoder!=null){
					out.println("\""+ids[i]+"\" use static source address");
					out.println("\""+ids[i]+"\" up-bound bandwidth is "+bandSize+"kbps");
					ChannelAddress channelAddress = new ChannelAddress(channelId,encoder,bandSize);
					manager.enqueue(channelAddress);
					out.println("\""+ids[i]+"\" stream channel(ch."+channelId+") successfully");
				}else{
					out.println("Illegal Arguments!!");
				}
			}
		}
		
		return false;
	}
	
}
