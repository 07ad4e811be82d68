/*
 * Parses and builds the service message layout: a 2-byte id, a type byte, a subtype byte and an
 * optional payload. The constructor reads that layout and build writes it.
 */
package com.sydalor.uni.protocol.service;

import com.sydalor.og.util.ByteConverter;

public class ServicePacket {
	private short id;
	private byte type;
	private byte subtype;
	byte[] payload;

	public ServicePacket(byte[] src) throws IllegalArgumentException{
		if(src.length < 4){
			throw new IllegalArgumentException();
		}
		int cursor = 0;
		this.id = ByteConverter.bytesToShortAt(src, cursor);
		cursor += 2;
		this.type = src[cursor++];
		this.subtype = src[cursor++];
		// A message of exactly 4 bytes leaves payload null rather than empty, so getPayload can
		// return null.
		if(src.length != 4){
			payload = new byte[src.length-4];
			for(int i=0;i<payload.length;i++){
				payload[i] = src[cursor++];
			}
		}
	}

	/**
	 * サービスパケットを組み立てるメソッド
	 */
	public static final byte[] build(short id,byte type,byte subtype,byte[] payload){
		// payload must not be null. An empty array gives a 4-byte message, and 3 payload bytes
		// give 7.
		byte[] src = new byte[payload.length+4];
		int cursor = 0;
		ByteConverter.shortToBytesAt(id, src, cursor);
		cursor += 2;
		src[cursor++] = type;
		src[cursor++] = subtype;
		for(int i=0;i<payload.length;i++){
			src[cursor++] = payload[i];
		}
		return src;
	}

	/**
	 * @return the id
	 */
	public short getId() {
		return id;
	}

	/**
	 * @return the type
	 */
	public byte getType() {
		return type;
	}

	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @return the subtype
	 */
	public byte getSubtype() {
		return subtype;
	}
}
