package com.sydalor.og.util;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.StringEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class CommandReceiver implements Runnable {
	private LogSink log;

	private Thread receiverThread;

	private ServerSocket serverSocket;

	/**
	 * Shared by both threads. Both lock on it, and its monitor carries the wait/notifyAll handoff.
	 */
	private List commandQueue;

	private CommandExecutor executor;

	private Manager manager;

	private int commandCount;

	private long lastCommandTime;

	private int[] slots;
	private int[] slotStates;

	public CommandReceiver(Manager m) {
		log = LogHolder.getLogger();
		manager = m;

		slots = new int[10];
		slotStates = new int[10];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
			slotStates[i] = -1;
		}
		
		commandQueue = Collections.synchronizedList(new ArrayList());
		// A failed bind only logs, which leaves serverSocket null so that start launches nothing.
		openServer(32190);
	}

	public void start() {
		if (serverSocket != null) {
			executor = new CommandExecutor();
			executor.setName("Command Server(Exector)");
			executor.start();
			receiverThread = new Thread(this);
			receiverThread.setName("Command Server");
			receiverThread.start();
		}
	}

	public void stop() {
		if (receiverThread != null) {
			// Closing the socket in stop makes the blocked accept throw, and run then breaks out
			// because isClosed is true.
			receiverThread.interrupt();
			receiverThread = null;
		}
		if (executor != null) {
			executor.interrupt();
			executor = null;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private void openServer(int port) {
		try {
			this.serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			log.info("couldnt start up CommandReceiver");
			return;
		}
		log.info("start up CommandReceiver (port:" + port + ")");
	}

	private class CommandExecutor extends Thread {
		public void run() {
			HashMap data = new HashMap();
			while (true) {
				synchronized (commandQueue) {
					// Waits while the queue is empty or there is no manager. wait releases the
					// lock so the receiver can add, and continue rechecks after each wakeup.
					if (manager == null || commandQueue.size() <= 0){
						try {
							commandQueue.wait();
						} catch (InterruptedException e) {
							// stop() interrupts the executor, and it ends here.
							return;
						}
						continue;
					}
					String cmd = (String) commandQueue.remove(0);
					if (cmd.indexOf("cast://") == 0) {
						// hand cast:// commands to the manager
							StringEntry entry = new StringEntry(cmd);
							manager.enqueue(entry);
						
						cmd = cmd.replaceAll("cast://","");
						String last = cmd.substring(cmd.length()-1);
						if(last.trim().equals("/")){
							cmd = cmd.substring(0,cmd.length()-1);
						}
					}
					
					log.info("exec command:" + cmd);
				}
			}
		}
	}

	public void run() {
		log.info("start command receiver thread");

		while (true) {
			try {
				Socket socket = serverSocket.accept();
				InetAddress connected = socket.getInetAddress();
				if (!connected.equals(InetAddress.getLocalHost())
						&& !connected.equals(InetAddress.getByName("127.0.0.1"))) {
					log
							.warning("Remote Address is Illegal in CommandReceiver. System close this socket. Remote Address:"
									+ connected);

					socket.close();
					continue;
				}

				// readLine waits at most 5000 ms. A timeout throws into the outer catch, is
				// logged, and the loop goes on after the finally has closed the socket.
				socket.setSoTimeout(5000);

				String command;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(socket.getInputStream()));
					command = reader.readLine();
					reader.close();
				} finally {
					socket.close();
				}
				// A client that closes without a line sends no command.
				if (command == null) {
					continue;
				}

				synchronized (commandQueue) {
					commandQueue.add(command);
					commandQueue.notifyAll();
					log.info("receive Command: " + command);
				}
			} catch (Exception e) {
				if (serverSocket.isClosed()) {
					break;
				}
				log.info("ERROR in CommandReceiver:" + e.getMessage());
				log.log(Level.WARNING, "", e);
			}
		}
	}
}
