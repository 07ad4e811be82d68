/*
 * Connects with request type 0x03 and reads back a single four-byte IPv4 address, then closes the
 * connection.
 */
package com.sydalor.uni.client.probe;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;

import java.io.IOException;
import java.net.InetAddress;

public class AddressProbe extends ConnectionClient {
	private static final int PROTO_ADDRESS = 0x03;
	private static final byte ADDRESS_NONE = 0x00;


	public InetAddress lookupAddress(InetAddress target, int targetPort, InetAddress localIF) throws IOException, NoSuchService {
		InetAddress result = null;
		this.connect(target, targetPort, localIF);
		
		try {
			byte[] buf = new byte[4];
			this.reader.readFully(buf);
			result = InetAddress.getByAddress(buf);
		} catch (IOException e) {
			e.printStackTrace();
			this.close();
			throw e;
		} finally {
			this.close();
		}

		return result;
	}

	@Override
	protected int getRequestType() {
		return PROTO_ADDRESS;
	}

	@Override
	protected byte getRequestSubType() {
		return ADDRESS_NONE;
	}

	@Override
	protected byte[] getRequestPayload() {
		return null;
	}
}
