/*
 * Connects with request type 0x10 and reads a one-byte count followed by that many four-byte IPv4
 * addresses. The connection is closed once reading ends.
 */
package com.sydalor.uni.client.probe;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;

import java.io.IOException;
import java.net.InetAddress;

public class AddressListProbe extends ConnectionClient {
	private static final int PROTO_ADDRESS_LIST = 0x10;
	private static final byte LIST_NONE = 0x00;
	
	public InetAddress[] listAddresses(InetAddress target, int targetPort, InetAddress localIF) throws IOException, NoSuchService {
		this.connect(target, targetPort, localIF);
		
		InetAddress[] a = null;
		try {
			
			this.socket.setSoTimeout(1000);
			
			// The count byte is signed, so only 1 to 127 yields an array; 0, or any byte from 0x80
			// up, returns null. For example, a count of 2 reads 8 more bytes.
			byte size = this.reader.readByte();
			if ( size > 0 ) {
				a = new InetAddress[size];
				for ( int $=0; $<a.length; $++ ) {
					byte[] buff = new byte[4];
					this.reader.readFully(buff);
					a[$] = InetAddress.getByAddress(buff);
				}		
				return a;
			}	
		} catch (IOException e) {
			throw e;
		} finally {
			this.close();
		}
		return a;
	}

	@Override
	protected int getRequestType() {
		return PROTO_ADDRESS_LIST;
	}

	@Override
	protected byte getRequestSubType() {
		return LIST_NONE;
	}

	@Override
	protected byte[] getRequestPayload() {
		return null;
	}
}
