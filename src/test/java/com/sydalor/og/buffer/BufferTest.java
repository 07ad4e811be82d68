/*
 * Tests of the buffer package: how SlideBuffer groups packets at marked ones and serves per-child
 * cursors, how StreamingServer answers a player with the header it was given, and how HeaderReader
 * fails on a stream cut short. packet() builds the wrapped packets that the first two tests write.
 */
package com.sydalor.og.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalor.og.LabHosts;
import com.sydalor.og.util.ByteConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import standin.MediaPlayer;

public class BufferTest {

	/** A packet as PacketWriter wraps it; marked ones start with "$D". */
	private static byte[] packet(int sequence, long timestamp, boolean marked) {
		// Builds a 16-byte prefix and 10 payload bytes: the sequence sits at offset 4 and the
		// timestamp at offset 8, and byte 18 holds the sequence's low byte so that packets differ.
		byte[] raw = new byte[16 + 10];
		ByteConverter.intToBytesAt(sequence, raw, 4);
		ByteConverter.longToBytesAt(timestamp, raw, 8);
		raw[16] = (byte) (marked ? '$' : 'x');
		raw[17] = (byte) (marked ? 'D' : 'x');
		raw[18] = (byte) sequence;
		return raw;
	}

	@Test
	public void slideBufferGroupsAtMarkedPacketsAndServesCursors() {
		SlideBuffer buffer = new SlideBuffer(2);
		long t = System.currentTimeMillis();
		// A write before any marked packet returns -1, so packet 99 starts no group.
		assertEquals(-1, buffer.write(packet(99, t - 100, false)));
		byte[][] packets = new byte[7][];
		for (int i = 0; i < packets.length; i++) {
			// a marked packet every 1100 ms of stream time opens the next group
			packets[i] = packet(100 + i, t + i * 550, i % 2 == 0);
			if (i == 4) {
				// While packet 104 is written the buffer still reports buffering; after the last
				// write it no longer does.
				assertTrue(buffer.isBuffering());
			}
			assertEquals(100 + i, buffer.write(packets[i]));
		}
		assertFalse(buffer.isBuffering());
		// the oldest group is dropped: stored groups stay at the prebuffer count
		assertEquals(2, buffer.getStreamCount());

		// a child that holds 101 reads on from 102, group by group
		buffer.connect("child", 101);
		// Each call returns the next packet after the cursor; the null between 103 and 104 falls
		// where the group opened by 102 ends, and the next call starts the group opened by 104.
		assertArrayEquals(packets[2], buffer.getStreams("child")[0]);
		assertArrayEquals(packets[3], buffer.getStreams("child")[0]);
		assertNull(buffer.getStreams("child"));
		assertArrayEquals(packets[4], buffer.getStreams("child")[0]);
		// A name that never connected gets null.
		assertNull(buffer.getStreams("unknown"));
	}

	@Test
	public void streamingServerAnswersAPlayerAsAnEncoderDoes() throws Exception {
		int port = LabHosts.freePort();
		SlideBuffer buffer = new SlideBuffer(1);
		StreamingServer server = new StreamingServer(buffer, port);
		// The header begins with "$H", as a player's stream does.
		byte[] header = {'$', 'H', 7, 8, 9, 1, 1};
		server.setHeader(header);
		server.start();
		try {
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			MediaPlayer sink = new MediaPlayer(got);
			EncoderClient player = new EncoderClient("127.0.0.1", port);
			player.setDaemon(true);
			player.addSink(sink);
			player.start();
			// the player's header ends where its first "$D" packet begins
			for (int i = 0; i < 300 && got.size() == 0; i++) {
				buffer.write(packet(i, System.currentTimeMillis(), true));
				Thread.sleep(100);
			}
			// Only the first header.length bytes are compared, since packets follow the header.
			assertArrayEquals(header, Arrays.copyOf(got.toByteArray(), header.length));
		} finally {
			server.stop();
		}
		assertFalse(server.isRunning());
	}

	@Test(timeout = 20000)
	public void headerReaderFailsWhenTheStreamEndsBeforeTheHeaderDoes() throws Exception {
		HeaderReader reader = new HeaderReader();
		// One input never starts a header, and one starts a "$H" header and ends early; readHeader
		// and saveHeader must both throw IOException on each, and the timeout catches a read that
		// blocks instead.
		byte[][] cut = {{'x', 'y'}, {'$', 'H', 7, 1, 1}};
		for (int i = 0; i < cut.length; i++) {
			try {
				reader.readHeader(new ByteArrayInputStream(cut[i]));
				fail();
			} catch (IOException expected) {
			}
			try {
				reader.saveHeader(new ByteArrayInputStream(cut[i]), "header.bin");
				fail();
			} catch (IOException expected) {
			}
		}
	}
}
