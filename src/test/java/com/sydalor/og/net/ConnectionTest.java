/*
 * Checks Connection over a real loopback TCP pair. One side sends a 3-byte packet and a 20000-byte
 * packet, and the other side's packet listener must get each one whole, readable as a
 * ServicePacket with its subtype and payload. Closing the sender must then fire the receiver's
 * status listener exactly once. A second test expects an AES codec built from a 5-byte key to
 * throw IllegalStateException when it encodes.
 */
package com.sydalor.og.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sydalor.og.LabHosts;
import com.sydalor.og.routing.NodeId;
import com.sydalor.uni.protocol.codec.CodecFactory;
import com.sydalor.uni.protocol.codec.KeyMaterial;
import com.sydalor.uni.protocol.codec.PacketCodec;
import com.sydalor.uni.protocol.service.ServicePacket;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ConnectionTest {

	@Test
	public void packetsArriveWholeAndCloseReachesThePeer() throws Exception {
		PacketCodec codec = CodecFactory.createWithDefaultKey("RAW");
		// Port 0 lets the system pick a free port. The accept below can return at once because the
		// client socket on the next line has already connected and waits in the backlog.
		ServerSocket server = new ServerSocket(0);
		Connection sender = new Connection(new Socket("127.0.0.1", server.getLocalPort()), codec);
		Connection receiver = new Connection(server.accept(), codec);
		server.close();
		receiver.setRouting(new NodeId("peer"));
		final List packets = new ArrayList();
		final List closed = new ArrayList();
		receiver.addListener(new ConnectionListener() {
			public void onPacket(Connection c, byte[] data) {
				// This callback and the waiting check both lock packets, since the list is filled
				// by the connection and read from the test thread.
				synchronized (packets) {
					packets.add(data);
				}
			}
		});
		receiver.addStatusListener(new ConnectionStatusListener() {
			public void onStatus(Connection c, int status) {
				closed.add(c);
			}
		});
		receiver.start();
		sender.start();

		byte[] big = new byte[20000];
		// Only the last byte is nonzero, so a payload cut short or joined wrongly at its end fails
		// the array comparison.
		big[19999] = 42;
		// The second argument comes back as the ServicePacket subtype, as the assertion on 5 below
		// shows.
		sender.sendPacket(new byte[] {1, 2, 3}, (byte) 5);
		sender.sendPacket(big, (byte) 1);
		LabHosts.waitFor("two packets", 10, new Callable() {
			public Object call() {
				synchronized (packets) {
					return packets.size() == 2;
				}
			}
		});
		ServicePacket first = new ServicePacket((byte[]) packets.get(0));
		assertEquals(5, first.getSubtype());
		assertArrayEquals(new byte[] {1, 2, 3}, first.getPayload());
		assertArrayEquals(big, new ServicePacket((byte[]) packets.get(1)).getPayload());

		sender.close(true);
		LabHosts.waitFor("the close at the peer", 10, new Callable() {
			public Object call() {
				return closed.size() == 1;
			}
		});
		// The status callback is handed the receiving connection, not the sender that closed.
		assertEquals(receiver, closed.get(0));
	}

	@Test(expected = IllegalStateException.class)
	public void anAesCodecThatCannotEncryptSendsNoPlainText() throws Exception {
		// A 5-byte key matches none of the AES key lengths (16, 24 or 32 bytes), which is what
		// makes encoding fail here.
		PacketCodec codec = CodecFactory.create("AES", new KeyMaterial(new byte[5]));
		codec.encode("plain text".getBytes());
	}
}
