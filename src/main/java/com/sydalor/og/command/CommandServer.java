package com.sydalor.og.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a port; each connection gets its own ShellRunnable thread over the socket's streams,
 * sharing the session object.
 */
public class CommandServer implements Runnable {

	private Class[] commands;
	private Object session;
	private int port;
	private ServerSocket serverSocket;
	private Thread thread;

	public CommandServer(Class[] commands, Object session, int port) {
		this.commands = commands;
		this.session = session;
		this.port = port;
	}

	/**
	 * Binds the port at once, then accepts on its own (non-daemon) thread.
	 */
	public void start() {
		if (thread == null) {
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				System.out.println("couldnt bind(" + port + ") " + e);
				return;
			}
			thread = new Thread(this);
			thread.setName("CommandServer");
			thread.start();
		}
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				final ShellRunnable shell = new ShellRunnable(
						new BufferedReader(new InputStreamReader(socket.getInputStream())),
						new PrintStream(socket.getOutputStream(), true), commands, session, false);
				shell.node = this;
				new Thread(new Runnable() {
					public void run() {
						shell.run();
						try {
							socket.close();
						} catch (IOException ignore) {
						}
					}
				}, "Shell " + socket.getRemoteSocketAddress()).start();
			}
		} catch (IOException e) {
			System.out.println("command server closed: " + e);
		}
	}
}
