/*
 * Carries one int as a 4-byte payload, written by encode and read back by the constructor.
 */
package com.sydalor.uni.protocol.service.packet;

import com.sydalor.og.util.ByteConverter;

public class IntPacket {
//	0x02	[i]int値
	public static byte TYPE = 0x02;

	private int value;

	public IntPacket(byte[] payload) {
		// Any length other than 4 is rejected with IllegalArgumentException.
		if(payload.length != 4){
			throw new IllegalArgumentException();
		}

		this.value = ByteConverter.bytesToIntAt(payload, 0);
	}

	public static final byte[] encode(int value){
		byte[] payload = new byte[4];
		ByteConverter.intToBytesAt(value, payload, 0);
		return payload;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}
}
