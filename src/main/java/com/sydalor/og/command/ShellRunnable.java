package com.sydalor.og.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Reads command lines and runs the Command whose names hold the first word, with the rest as its
 * arguments. Every line is answered with "Ready." on a line of its own; a command that returns
 * true ends the session.
 */
public class ShellRunnable implements Runnable {

	private BufferedReader in;
	private PrintStream out;
	private Command[] commands;
	private Object session;
	private boolean verbose;
	/**
	 * Set by CommandServer for the sessions it accepts; null for a script reader.
	 */
	CommandServer node;

	public ShellRunnable(BufferedReader in, PrintStream out, Class[] commandClasses,
			Object session, boolean verbose) {
		this.in = in;
		this.out = out;
		this.session = session;
		this.verbose = verbose;
		commands = new Command[commandClasses.length];
		for (int i = 0; i < commandClasses.length; i++) {
			try {
				commands[i] = (Command) commandClasses[i].getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot create " + commandClasses[i], e);
			}
		}
	}

	public void run() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (executeCommand(line)) {
					break;
				}
			}
		} catch (IOException e) {
			if (verbose) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs one line. Called from the reading thread and from ScheduleCommand's timer threads.
	 * @return true when the command ends the session
	 */
	public boolean executeCommand(String line) {
		boolean end = false;
		String[] words = line.trim().split("\\s+");
		if (words[0].length() != 0) {
			Command command = findCommand(words[0]);
			if (command == null) {
				out.println(words[0] + " is unknown command");
			} else {
				String[] args = new String[words.length - 1];
				System.arraycopy(words, 1, args, 0, args.length);
				try {
					end = command.execute(new CommandContext(node, session, out, null, args, verbose));
				} catch (Exception e) {
					out.println("error in " + words[0] + ": " + e);
				}
			}
		}
		out.println("Ready.");
		out.flush();
		return end;
	}

	private Command findCommand(String word) {
		for (int i = 0; i < commands.length; i++) {
			String[] names = commands[i].getNames();
			for (int j = 0; j < names.length; j++) {
				if (names[j].equals(word)) {
					return commands[i];
				}
			}
		}
		return null;
	}
}
