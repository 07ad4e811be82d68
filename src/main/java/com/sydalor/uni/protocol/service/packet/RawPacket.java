/*
 * Wraps protocol data unchanged: the constructor keeps the given array, and passthrough returns
 * its argument as is.
 */
package com.sydalor.uni.protocol.service.packet;

public class RawPacket {
//	0x05	生データ転送
//	プロトコルデータそのまま転送
	public static final byte TYPE = 0x05;

	private byte[] data;

	public RawPacket(byte[] payload){
		this.data = payload;
	}


	public static final byte[] passthrough(byte[] data){
		return data;
	}

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}
}
