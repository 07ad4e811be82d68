package com.sydalor.uni.client.probe;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class PortProbe extends ConnectionClient {
	private static final int PROTO_PORT_CHECK = 0x02;
	private static final byte PORT_NONE = 0x00;


	/**
	 * Sends operationType, then listens on the given local port for up to 5 seconds. Returns true
	 * if any inbound connection is accepted, and false on timeout.
	 */
	public boolean awaitInboundConnection(InetAddress target, int targetPort, int port, int operationType, InetAddress localIF) throws IOException, NoSuchService {
		this.connect(target, targetPort, localIF);
		try {
			this.socket.setSoTimeout(5000);

			// The listener opens before the request is flushed, so the server's connection back
			// finds it. If the port cannot be bound, the IOException leaves the method.
			ServerSocket ss = new ServerSocket(port);
			Socket ns = null;
			
			try {
				this.writer.writeInt(operationType);
				this.writer.flush();
				ss.setSoTimeout(5000);
				// The accepted socket is only closed, and nothing is read from it.
				ns = ss.accept();
				
				return true;
			} catch (SocketTimeoutException e) {
				// no inbound connection arrived in time
			} finally {
				try { if ( ss != null ) ss.close(); } catch ( IOException e ) {}
				try { if ( ns != null ) ns.close(); } catch ( IOException e ) {}
			}				
		} catch (IOException e) {
			throw e;
		} finally {
			this.close();
		}

		return false;
	}

	@Override
	protected int getRequestType() {
		return PROTO_PORT_CHECK;
	}

	@Override
	protected byte getRequestSubType() {
		return PORT_NONE;
	}

	@Override
	protected byte[] getRequestPayload() {
		return null;
	}
}
