/*
 * Stand-in for Windows Media Player: it makes the same three requests to a node's StreamingServer
 * (the project's own EncoderClient) and saves the header and the data it gets to a file.
 *
 *   MediaPlayer HOST PORT OUTFILE [SECONDS]
 */
package standin;

import com.sydalor.og.buffer.DataSink;
import com.sydalor.og.buffer.EncoderClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaPlayer implements DataSink {

	private OutputStream out;
	int headers;
	long bytes;

	public MediaPlayer(OutputStream out) {
		this.out = out;
	}

	public void writeLine(String str) {
	}

	public synchronized void write(byte[] b) {
		headers++;
		write(b, 0, b.length);
	}

	public synchronized void write(byte[] b, int off, int len) {
		try {
			out.write(b, off, len);
			out.flush();
			bytes += len;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		MediaPlayer player = new MediaPlayer(new FileOutputStream(args[2]));
		EncoderClient client = new EncoderClient(args[0], Integer.parseInt(args[1]));
		client.setDaemon(true);
		client.addSink(player);
		client.start();
		Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 20));
		System.out.println("saved " + player.headers + " header(s) and " + player.bytes + " bytes to " + args[2]);
	}
}
