/*
 * Stand-in for the check server that the node's probes ask (the "uni" protocol on
 * Config.currentPort, 3690). Reads the 7-byte request (type, subtype, two payload bytes), answers
 * the plain stream type (1), then per request type: the caller's address as seen here (0x03), a
 * connection back to the caller on the port it sends (0x02), the time the caller's data took
 * (0x01), the caller's address as a one-entry list (0x10). Other types are refused (0).
 *
 *   CheckServer [PORT]
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CheckServer implements Runnable {

	private Socket socket;

	CheckServer(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			int type = in.readInt();
			in.readByte();
			in.readShort();
			byte[] caller = socket.getInetAddress().getAddress();
			System.out.println("request " + type + " from " + socket.getRemoteSocketAddress());
			if (type == 0x03) {
				out.writeByte(1);
				out.write(caller);
			} else if (type == 0x02) {
				out.writeByte(1);
				out.flush();
				int port = in.readInt();
				System.out.println("connect back to " + socket.getInetAddress() + ":" + port + " " + connectBack(port));
			} else if (type == 0x01) {
				out.writeByte(1);
				out.flush();
				long start = System.currentTimeMillis();
				while (in.readByte() != 0x01) {
				}
				out.writeDouble(System.currentTimeMillis() - start);
			} else if (type == 0x10) {
				out.writeByte(1);
				out.writeByte(1);
				out.write(caller);
			} else {
				out.writeByte(0);
			}
			out.flush();
		} catch (IOException e) {
			System.out.println("request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/** A few tries are made, in case the caller's listener is not up yet. */
	private boolean connectBack(int port) {
		for (int i = 0; i < 20; i++) {
			try {
				Socket back = new Socket();
				back.connect(new InetSocketAddress(socket.getInetAddress(), port), 1000);
				back.close();
				return true;
			} catch (IOException e) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					return false;
				}
			}
		}
		return false;
	}

	/** Listens on port and answers each request on its own thread. */
	public static ServerSocket start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 500);
		Thread t = new Thread("CheckServer") {
			public void run() {
				try {
					while (true) {
						new Thread(new CheckServer(server.accept())).start();
					}
				} catch (IOException closed) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		System.out.println("check server on port " + server.getLocalPort());
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 3690);
		Thread.currentThread().join();
	}
}
