/*
 * Stand-in for the Windows Media Encoder that a source node pulls its live stream from over HTTP.
 * It answers the three requests EncoderClient sends with the project's own WmsResponses, then
 * streams a "$H" header ending in 0x01 0x01 and a "$D" packet every 100 ms, generated from a seed.
 * Everything it sends goes to the given file too, so a player's bytes can be compared with it.
 *
 *   Encoder PORT [SENTFILE] [SEED]
 */
package standin;

import com.sydalor.og.buffer.WmsResponses;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Encoder {

	static final int PACKET_SIZE = 1000;
	static final int PACKET_MILLIS = 100;

	private Random random;
	private byte[] header;
	private OutputStream sent;
	private List clients = new ArrayList();
	private ServerSocket server;

	public Encoder(int port, OutputStream sent, long seed) throws IOException {
		this.sent = sent;
		random = new Random(seed);
		header = new byte[600];
		header[0] = '$';
		header[1] = 'H';
		for (int i = 2; i < header.length - 2; i++) {
			header[i] = (byte) (2 + random.nextInt(254));
		}
		header[header.length - 2] = 1;
		header[header.length - 1] = 1;
		if (sent != null) {
			sent.write(header);
		}
		server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public byte[] getHeader() {
		return header;
	}

	public void start() {
		daemon("Encoder accept", new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						daemon("Encoder client", new Runnable() {
							public void run() {
								handshake(socket);
							}
						});
					}
				} catch (IOException closed) {
				}
			}
		});
		daemon("Encoder packets", new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(PACKET_MILLIS);
						send();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("encoder on port " + getPort());
	}

	public void stop() throws IOException {
		server.close();
	}

	private void handshake(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			byte[][] responses = {WmsResponses.plainResponse(), WmsResponses.pragmaResponse(), WmsResponses.streamResponse()};
			for (int i = 0; i < responses.length; i++) {
				String line;
				while ((line = in.readLine()) != null && !line.equals("")) {
				}
				out.write(responses[i]);
			}
			synchronized (this) {
				out.write(header);
				out.flush();
				clients.add(out);
			}
			System.out.println("streaming to " + socket.getRemoteSocketAddress());
		} catch (IOException e) {
			System.out.println("client failed: " + e);
		}
	}

	private synchronized void send() throws IOException {
		byte[] packet = new byte[PACKET_SIZE];
		random.nextBytes(packet);
		packet[0] = '$';
		packet[1] = 'D';
		if (sent != null) {
			sent.write(packet);
			sent.flush();
		}
		for (Iterator i = clients.iterator(); i.hasNext();) {
			OutputStream out = (OutputStream) i.next();
			try {
				out.write(packet);
				out.flush();
			} catch (IOException e) {
				i.remove();
			}
		}
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		OutputStream sent = args.length > 1 ? new FileOutputStream(args[1]) : null;
		new Encoder(Integer.parseInt(args[0]), sent, args.length > 2 ? Long.parseLong(args[2]) : 1).start();
		Thread.currentThread().join();
	}
}
