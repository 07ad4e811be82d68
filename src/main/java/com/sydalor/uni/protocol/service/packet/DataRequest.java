/*
 * Encodes and decodes the data-request payload: a 4-byte offset followed by a 4-byte length. The
 * constructor reads it and encode writes it.
 */
package com.sydalor.uni.protocol.service.packet;

import com.sydalor.og.util.ByteConverter;

public class DataRequest {
//	0x04	データ要求
//	[$offset][$length]
	public static final byte TYPE = 0x04;
	private int offset;
	private int length;

	public DataRequest(byte[] payload) {
		// Exactly 8 bytes are required; shorter or longer payloads are rejected with
		// IllegalArgumentException.
		if(payload.length != 8){
			throw new IllegalArgumentException();
		}
		this.offset = ByteConverter.bytesToIntAt(payload, 0);
		this.length = ByteConverter.bytesToIntAt(payload, 4);
	}

	public static final byte[] encode(int offset,int length){
		byte[] payload = new byte[8];
		int cursor = 0;
		ByteConverter.intToBytesAt(offset, payload, cursor);
		cursor += 4;
		ByteConverter.intToBytesAt(length, payload, cursor);
		return payload;
	}

	/**
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Round-trip check: encoding offset 34 and length 599, then parsing the result, prints "34
	 * 599".
	 */
	public static void main(String[] args){
		DataRequest req = new DataRequest(DataRequest.encode(34, 599));
		System.out.println(req.offset + " " + req.length);
	}


}
