/*
 * Listens for peer connections and opens outgoing ones with the same handshake: a 20-byte node id
 * followed by an int channel. An incoming channel of -1 goes to PeerConnection. Other channels are
 * wrapped in a Connection tagged with the sender's id and passed to Manager.addConnection, or
 * closed when no manager is set. The constructor binds and starts the accept thread itself, and
 * close() stops that thread by closing the server socket.
 */
package com.sydalor.og.net;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.routing.NodeId;
import com.sydalor.uni.protocol.codec.PacketCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

public class ConnectionServer extends Thread {

	private static LogSink log = LogHolder.getLogger();
	private Manager manager;
	private NodeId routing;
    private ServerSocket serverSocket;
	private int port;
	private PacketCodec codec;
    private InetAddress localAddress;

	public ConnectionServer(PacketCodec codec, Manager manager, NodeId routing, InetAddress addr,
			int port) {
		this.manager = manager;
		this.routing = routing;
        this.localAddress = addr;
		this.port = port;
		this.codec = codec;
		// Binding before start() ensures that run finds a bound serverSocket; a failure exits the
		// process instead.
		bind();
		start();
	}

	public Connection createConnection(InetAddress addr, int port, NodeId routing, int ch) throws IOException {
        Socket socket = new Socket();
        // The outgoing socket is bound to the listening address on an ephemeral port, so it leaves
        // through the same interface.
        socket.bind(new InetSocketAddress(this.localAddress, 0));
		System.out.println("connect :" + addr + " " + port);
		try {
			socket.connect(new InetSocketAddress(addr, port));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Sends this node's id, then the channel; the receiving ClientHandler reads exactly 20
			// bytes for the id before it reads the int.
			out.write(this.routing.getBytes());
			out.flush();
			out.writeInt(ch);
			out.flush();
		} catch (IOException e) {
			socket.close();
			throw e;
		}

		// The returned Connection is not started, so the caller must call start(). Its routing is
		// the remote id the caller supplied.
		Connection conn = new Connection(socket, this.codec);
		conn.setRouting(routing);
		return conn;
	}

	private void bind() {
		try {
			// Port 0 is rejected rather than left for the OS to choose, and the process then
			// exits.
			if (this.port  == 0) {
	            throw new IOException("invalid port");
			}
			// Queues up to 500 pending connections on the configured local address.
			this.serverSocket = new ServerSocket(this.port, 500, this.localAddress);
			this.port = this.serverSocket.getLocalPort();
		} catch (IOException e) {
			log.log(Level.SEVERE, "couldnt bind(" + this.port + ")", e);
			System.exit(0);
		}
	}

	@Override
	public void run() {
		this.setName("ConCreater");
		Socket socket = null;
		try {
			log.info("start up server successfully");
			log.info("server address:" + serverSocket.getLocalSocketAddress()
					+ " server port:" + this.port);
			// Ends when accept throws, including after close(), and that case is also logged as
			// SEVERE.
			while ((socket = serverSocket.accept()) != null) {
				new ClientHandler(socket).start();
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "", e);
		} catch (Exception ex) {
            // nothing to do at this point.
		} finally {
			this.closeSocket(this.serverSocket);
		}
		log.info("close source server");
	}
    
    public void close() {
        this.closeSocket(serverSocket);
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
				this.setName("SocketCreater");
				if (socket != null && socket.isConnected()) {
					// The 2 s timeout covers only the handshake reads; Connection.run sets it back
					// to 0 once the connection is started.
					socket.setSoTimeout(TIMEOUT_MS);
					DataInputStream in = new DataInputStream(socket.getInputStream());

					NodeId tempNodeId = null;
					byte[] b = new byte[20];
					in.readFully(b);
					tempNodeId = new NodeId(b);

					type = in.readInt();
					if (type == -1) { // bandwidth measurement
						log.info("bandwidth measurement...");
						new PeerConnection(socket);
					} else { // 新規ソケット接続 (passive)
						if (manager != null) {
							Connection conn = new Connection(socket, codec);
							conn.setRouting(tempNodeId);
							// Ownership of the socket passes to the manager together with the
							// channel number from the handshake.
							manager.addConnection(type, conn);
						}
                        else {
                            log.warning("get request of ch." + type + ".But,cut connection because of not having ch." + type + " data");
                            closeSocket(socket);
                            log.info("LOG:" + tempNodeId + " " + type);
						}
					}
				}
			} catch (IOException e) {
				log.log(Level.WARNING, "", e);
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
