/*
 * Connects with request type 0x01 and streams zero-filled 1024-byte blocks to the server for 250
 * ms. It then sends a single 0x01 byte, flushes, and returns the double the server replies with.
 */
package com.sydalor.uni.client.probe;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;

import java.io.IOException;
import java.net.InetAddress;

public class LatencyProbe extends ConnectionClient {
	
	private static final int PROTO_LATENCY = 0x01;
	private static final byte LATENCY_NONE = 0x00;
	
	private static final int DURATION_MS = 250;

	public double measureLatency(InetAddress target, int targetPort, InetAddress source) throws IOException, NoSuchService {
		this.connect(target, targetPort, source);
		
		try {
			this.socket.setSoTimeout(1000);
			byte[] b = new byte[1024];
			long start = System.currentTimeMillis();
			// The loop is bounded by elapsed time rather than by a byte count, so the amount sent
			// depends on how fast writes complete.
			while ( System.currentTimeMillis() - start < DURATION_MS ) {
				this.writer.write(b);
			}

			b = new byte[1];
			b[0] = 0x01;
			this.writer.write(b);
			this.writer.flush();

			return this.reader.readDouble();
		} catch (IOException e) {
			throw e;
		} finally {
			this.close();
		}	
	}

	@Override
	protected int getRequestType() {
		return PROTO_LATENCY;
	}

	@Override
	protected byte getRequestSubType() {
		return LATENCY_NONE;
	}

	@Override
	protected byte[] getRequestPayload() {
		return null;
	}
}
