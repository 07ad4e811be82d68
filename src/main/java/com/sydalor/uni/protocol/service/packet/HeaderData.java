/*
 * Splits a file-header payload into a leading 4-byte sequence number and the protocol-specific
 * bytes that follow. prependSequence builds the same layout.
 */
package com.sydalor.uni.protocol.service.packet;

import com.sydalor.og.util.ByteConverter;

public class HeaderData {
	public static final byte TYPE = 0x03;
//	0x03	ファイルヘッダ
//	各プロトコルに準じる

	private int sequence;
	private byte[] payload;		//各プロトコルに依存するリクエトスデータ

	public HeaderData(byte[] payload) {
		// At least 16 bytes are required although only 4 are read, so the remaining payload is at
		// least 12 bytes. Data from prependSequence with fewer than 12 input bytes is rejected
		// here.
		if(payload.length < 16 ){
			throw new IllegalArgumentException();
		}
		int cursor = 0;
		this.sequence = ByteConverter.bytesToIntAt(payload, cursor);
		cursor += 4;
		this.payload = new byte[payload.length-4];
		for(int i=0;i<this.payload.length;i++){
			this.payload[i] = payload[cursor++];
		}
	}

	public static final byte[] prependSequence(byte[] payload,int seq){
		byte[] data = new byte[payload.length+4];
		int cursor = 0;
		ByteConverter.intToBytesAt(seq,data,cursor);
		cursor += 4;
		for(int i=0;i<payload.length;i++){
			data[cursor++] = payload[i];
		}
		return data;
	}

	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Prepending sequence 8 to 100 bytes gives 104 bytes, which parse back and print 8.
	 */
	public static void main(String[] args){
		byte[] src = new byte[100];
		for(int i=0;i<src.length;i++){
			src[i] = (byte)i;
		}

		byte[] encoded = HeaderData.prependSequence(src, 8);
		HeaderData hdata = new HeaderData(encoded);
		System.out.println(hdata.getSequence());
	}
}
