/*
 * Frames codec output as a packet. encode puts a 7-byte header in front of the subclass's
 * encodeBody result, and decode strips that header and passes the rest to decodeBody. Subclasses
 * supply the body transform, a one-byte type id written into the header, a name, and key handling.
 */
package com.sydalor.uni.protocol.codec;

import com.sydalor.og.util.ByteConverter;

/**
 * パケットのエンコードとデコードを担当するコーデックです。
 *　コーデックは特定の暗号化アルゴリズムに依存した処理を行します。また、パケットのヘッダ情報に使われるコーデック識別子(1byte)を提供します。
 *
 * @see CodecFactory
 *
 */
public abstract class PacketCodec {
	private final byte[] magic = new byte[]{'U','G'};			//ユニバーサル通信パケット用マジックバイト

	/**
	 * 与えられたデータをパケットとしてエンコードします
	 *
	 * @param original もとのデータ
	 * @return パケットデータ
	 */
	public byte[] encode(byte[] original){
		byte[] bytes = this.encodeBody(original);
		// The header is 2 magic bytes, 1 type id byte and a 4-byte length. For example, a 16-byte
		// body gives a 23-byte packet.
		byte[] packet = new byte[bytes.length+7];
		int cursor = 0;
		for(int i=0;i<this.magic.length;i++){
			packet[cursor++] = magic[i];
		}
		packet[cursor++] = this.getTypeId();
		// The length written is that of the whole packet including the header, 23 in the example
		// above, not the body length.
		ByteConverter.intToBytesAt(packet.length, packet, cursor);
		cursor += 4;
		for(int i=0;i<bytes.length;i++){
			packet[cursor++] = bytes[i];
		}
		return packet;
	}

	/**
	 * エンコードされたデータをデコードしたものを取得します
	 *
	 * @param packet パケットデータ
	 * @return デコードされたデータ
	 */
	public byte[] decode(byte[] packet){
		// The header is skipped without reading the magic, id or length. A packet under 7 bytes
		// makes the array size negative and throws NegativeArraySizeException.
		byte[] body = new byte[packet.length-7];		//7バイトはヘッダ分(MAGIC+CODECID+pLENGTH分)
		int cursor = 7;
		for(int i=0;i<body.length;i++){
			body[i] = packet[cursor++];
		}
		return this.decodeBody(body);
	}


	/**
	 * 与えられたデータを暗号化処理等を行い、エンコードして目的のデータを返します。
	 */
	protected abstract byte[] encodeBody(byte[] src);

	/**
	 * 与えられたデータをデコードして目的のデータを返します。
	 */
	protected abstract byte[] decodeBody(byte[] src);

	/**
	 * このコーデックを識別するIDを取得します。
	 * IDはファクトリで登録されるリストに従い、１バイトでユニークに指定されるものです。
	 */
	public abstract byte getTypeId();

	/**
	 * このコーデックの名前を返します
	 */
	public abstract String getName();

	/**
	 * このコーデックのデフォルトのキー情報を取得します。
	 */
	public abstract KeyMaterial getDefaultKey();

	/**
	 * このコーデックで使われる暗号鍵情報を指定します。
	 *
	 * @param key 暗号鍵情報
	 */
	public abstract void setKey(KeyMaterial key);
}
