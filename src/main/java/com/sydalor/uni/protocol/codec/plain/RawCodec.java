/*
 * Passes packet bodies through unchanged under type id 0 and the name RAW, so packets carry only
 * the PacketCodec header around plain data.
 */
package com.sydalor.uni.protocol.codec.plain;

import com.sydalor.uni.protocol.codec.KeyMaterial;
import com.sydalor.uni.protocol.codec.PacketCodec;

public class RawCodec extends PacketCodec {

	private static final byte ID = (byte)0;		//カスタムID  0 : 実質無効なRAWコーデック
	private static final String NAME = "RAW";
	private static KeyMaterial defaultKey;			//空のキー情報

	static {
		// KeyMaterial without data works here because setKey ignores any key.
		defaultKey = new KeyMaterial();
	}

	public RawCodec() {
		super();
	}

	@Override
	protected byte[] encodeBody(byte[] src) {
		// Returns the same array; encode still copies it into the new packet.
		return src;
	}

	@Override
	protected byte[] decodeBody(byte[] src) {
		return src;
	}

	@Override
	public byte getTypeId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public KeyMaterial getDefaultKey() {
		return defaultKey;
	}

	@Override
	public void setKey(KeyMaterial key) {
		//RAWコーデックはキーを使わない
	}

}
