/*
 * Holds a 20-byte node identifier, either given directly or taken as the SHA-1 digest of a string,
 * and caches a hash code at construction. Equality compares the bytes one by one, toString renders
 * them as lowercase hex, and fromHexString parses hex text back into bytes.
 */
package com.sydalor.og.routing;

public class NodeId {

	/**
	 * ノードIDがとるべき値の長さ(バイト単位)
	 */
	private static final int ID_LENGTH = 20;

	/**
	 * ノードIDを表すバイト配列
	 */
	private byte[] bytes;

	/**
	 * ハッシュ値
	 */
	private int hash;

	/**
	 * ノードIDを表すバイト配列を受け取るコンストラクタ
	 *
	 * @param bytes
	 *            ノードIDを表すバイト配列
	 */
	public NodeId(byte[] bytes) {
		if (bytes == null || bytes.length != ID_LENGTH) {
			throw new IllegalArgumentException();
		} else {
			// The caller's array is kept, not copied, and getBytes returns that same array, so it
			// must stay unmodified or the cached hash no longer matches.
			this.bytes = bytes;
			computeHash();
		}
	}

	/**
	 * 文字列を受け取り、その SHA1 チェックサムをノードIDとするコンストラクタ
	 *
	 * @param idString
	 *            ノードIDの元になる文字列
	 */
	public NodeId(String idString) {
		if (idString == null) {
			throw new IllegalArgumentException();
		} else {
			// A SHA-1 digest is 20 bytes long, the same as ID_LENGTH.
			bytes = SHA1.computeDigest(idString.getBytes());
			computeHash();
		}
	}

	/**
	 * ノードIDのバイト表現を取り出す
	 *
	 * @return ノードIDのバイト表現
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * ノードIDからハッシュ値を計算する
	 */
	private void computeHash() {
		int result = 0;
		int shift = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Each byte is sign-extended to int before shifting, and the shift cycles 0, 8, 16,
			// 24, 0; for example, bytes 0x01, 0x02 followed by zeros give 0x01 ^ 0x0200 = 0x0201.
			result ^= bytes[i] << shift;
			shift += 8;
			if (shift > 24)
				shift = 0;
		}
		hash = result;
	}

	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		return hash;
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof NodeId))
			return false;

		NodeId objNode = (NodeId) obj;

		if (objNode.bytes.length != bytes.length)
			return false;

		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != objNode.bytes[i])
				return false;
		}

		return true;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0..255, and a leading zero keeps each byte at two characters, so 0x0a
			// becomes "0a".
			int bi = 0xff & bytes[i];
			if (bi < 0x10)
				b.append("0");
			b.append(Integer.toHexString(bi));
		}
		return b.toString();
	}

	/**
	 * 自身のバイト表現を与えられた配列に書き込む
	 *
	 * @param buff
	 *            バイト配列
	 * @param offset
	 *            書き込みを開始するオフセット
	 */
	public void copyTo(byte[] buff, int offset) {
		int pos = offset;
		for (int i = 0; i < bytes.length; i++) {
			buff[pos++] = bytes[i];
		}
	}

	/**
	 * 16進文字列の先頭 len バイト分をバイト配列に変換する
	 */
	public static byte[] fromHexString(String nodeId, int len) {
		if (nodeId.length() < len * 2) {
			throw new IllegalArgumentException("Given ID is too short: "
					+ nodeId);
		}
		byte[] buff = new byte[len];
		// Pairs are read from the last one backwards into matching slots, so order is kept: "0a1b"
		// with len 2 gives {0x0a, 0x1b}. Text past len * 2 is ignored, and non-hex text makes
		// parseInt throw.
		int posSrc = (len - 1) * 2;
		for (int i = 0; i < len; i++) {
			int intVal = Integer.parseInt(nodeId.substring(posSrc, posSrc + 2),
					16) & 0xff;
			buff[len - 1 - i] = (byte) intVal;
			posSrc -= 2;
		}
		return buff;
	}

}
