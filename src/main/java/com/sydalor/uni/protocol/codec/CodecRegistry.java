/*
 * Holds the shared, already keyed codec instances built by CodecFactory.createRegistry. It sends
 * each incoming packet to the codec whose id sits in the packet header.
 */
package com.sydalor.uni.protocol.codec;

import java.security.NoSuchProviderException;
import java.util.Map;

/**
 * パケットコーデックを管理します。
 * これによって、通信に利用するコーデックの切り替えや、コーデックのキーの設定が行えます。
 * データのデコードもこれが担当します。
 *
 */
public class CodecRegistry {
	private Map codecsById;
	private Map codecsByName;
	
	public byte[] decode(byte[] src) throws  IllegalArgumentException, NoSuchProviderException{
		// Eight bytes is the 7-byte header written by PacketCodec.encode plus at least one body
		// byte.
		if(src == null || src.length < 8){
			throw new IllegalArgumentException("デコードデータが不正です");
		}
		byte c = src[2];
		PacketCodec codec = (PacketCodec) this.codecsById.get(c);
		if(codec == null){
			throw new NoSuchProviderException("デコードできるプロバイダーがありません。ID["+src[2]+"]");
		}
		return codec.decode(src);
	}
	

	
	public void initCodec(String codecName,KeyMaterial key) throws NoSuchProviderException{
		PacketCodec codec = (PacketCodec) this.codecsByName.get(codecName);
		if(codec == null){
			throw new NoSuchProviderException();
		}
		
		// This changes the key on the shared instance, so later decode calls for that codec's id
		// use the new key.
		codec.setKey(key);
	}



	/**
	 * Package-private. Both maps must be set, as createRegistry does, before decode or initCodec
	 * is used.
	 */
	void setCodecsById(Map codecsById) {
		this.codecsById = codecsById;
	}

	void setCodecsByName(Map codecsByName) {
		this.codecsByName = codecsByName;
	}
	
}
