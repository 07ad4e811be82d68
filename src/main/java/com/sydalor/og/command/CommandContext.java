/*
 * Carries everything one command run needs: the server, the session object (which the commands
 * cast to ShellServer), the output stream, the channel list, the parsed arguments and the verbose
 * flag. All six are set once in the constructor and only read afterwards.
 */
package com.sydalor.og.command;

import java.io.PrintStream;
import java.util.List;

public class CommandContext {

	private CommandServer     node;
	private Object     session;
	private PrintStream out;
	private List      channels;
	private String[]    args;
	private boolean  verbose;

	public   CommandContext(CommandServer node,
				Object session,
				PrintStream out,
						List channels,
				String[]    args,
				boolean  verbose)
	{
		this.node     = node;
		this.session  = session;
		this.out      = out;
		this.channels = channels;
		this.args     = args;
		this.verbose  = verbose;
	}

	public CommandServer getNode() {
		return node;
	}

	public Object getSession() {
		return session;
	}

	public PrintStream getOut() {
		return out;
	}

	public List getChannels(){
		return channels;
	}

	public String[] getArgs() {
		return args;
	}

	public boolean isVerbose() {
		return verbose;
	}

}
