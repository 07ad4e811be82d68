/*
 * Standalone listener that accepts TCP connections and gives each one its own handler thread. The
 * handler reads a 20-byte peer id and an int type within a 2 s timeout. Type -1 passes the socket
 * to PeerConnection, and any other type closes it. Binding happens in the constructor, so the
 * accept loop only starts once start() is called on an already bound socket.
 */
package com.sydalor.og.net;

import com.sydalor.og.Config;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

public class BWConnectionServer extends Thread {

	private int port = Config.treePort;

	private LogSink log = LogHolder.getLogger();
	private ServerSocket serverSocket;

	public BWConnectionServer() {
		bind();
	}

	public BWConnectionServer(InetAddress addr, int port) {
		this.port = port;
		bindAddress(addr);
	}

	/**
	 * A bind failure is logged and exits the process with status 0, so construction never returns
	 * an unbound server.
	 */
	private void bind() {
		try {
			serverSocket = new ServerSocket(this.port);
		} catch (IOException e) {
			log.log(Level.SEVERE, "couldnt bind", e);
			System.exit(0);
		}
	}

	private void bindAddress(InetAddress addr) {
		try {
			// A backlog of 0 lets ServerSocket choose its default queue length.
			serverSocket = new ServerSocket(this.port, 0, addr);
		} catch (IOException e) {
			log.log(Level.SEVERE, "couldnt bind", e);
			System.exit(0);
		}
	}

	@Override
	public void run() {
		Socket socket = null;
		try {
			log.info("start up server successfully");
			log.info("server address:" + serverSocket.getLocalSocketAddress()
					+ " server port:" + this.port);
			// accept blocks; the loop ends only when it throws, and then the finally block closes
			// the server socket.
			while ((socket = serverSocket.accept()) != null) {
				new ClientHandler(socket).start();
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "", e);
		} finally {
			this.closeSocket(this.serverSocket);
		}
		log.info("close source server");
	}

	private void closeSocket(ServerSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.log(Level.WARNING, "", e);
			}
		}
	}

	public static void main(String[] args) {
		try {
			// With no arguments the server listens on every interface at Config.treePort; with any
			// argument the default address becomes the local host's address.
			if (args.length == 0) {
				new BWConnectionServer().start();
			} else {
				InetAddress addr = InetAddress.getLocalHost();
				int port = Config.treePort;
				for (int i = 0; i < args.length; i++) {
					if (args[i].equals("-help")) {
						printUsage();
					} else if (args[i].equals("-addr")) {
						// A flag missing its value, or a port that is not numeric, throws and
						// falls through to printUsage without starting; -help prints usage but the
						// server still starts.
						addr = InetAddress.getByName(args[++i]);
					} else if (args[i].equals("-port")) {
						port = Integer.parseInt(args[++i]);
					}
				}
				new BWConnectionServer(addr, port).start();
			}
		} catch (Exception e) {
			printUsage();
		}
	}

	private static void printUsage() {
		System.out
				.println("java BWConnectionServer [-addr <address>] [-port <port>] [-help]");
	}

	class ClientHandler extends Thread {
		private static final int TIMEOUT_MS = 2000;
		private Socket socket;
		private int type;

		protected ClientHandler(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				if (socket != null && socket.isConnected()) {
					// Two-second read timeout, so a client that never sends its header cannot hold
					// this thread.
					socket.setSoTimeout(TIMEOUT_MS);
					DataInputStream in = new DataInputStream(socket.getInputStream());

					// peer node id, read and discarded
					byte[] b = new byte[20];
					in.readFully(b);

					type = in.readInt();
					if (type == -1) { // bandwidth measurement
						log.info("bandwidth measurement...");
						new PeerConnection(socket);
					} else {
						closeSocket(socket);
					}
				}
			} catch (IOException e) {
				log.log(Level.WARNING, "", e);
				closeSocket(socket);
			} catch (Exception e) {
				e.printStackTrace();
				closeSocket(socket);
			}
		}

		private void closeSocket(Socket socket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					log.log(Level.WARNING, "", e);
				}
			}
		}
	}
	
}
