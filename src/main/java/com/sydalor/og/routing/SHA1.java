/*
 * Computes SHA-1 digests with java.security.MessageDigest, either of a whole file read through a
 * DigestInputStream or of a byte array; NodeId's string constructor uses computeDigest.
 */
package com.sydalor.og.routing;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ファイルチェックサムをとったりするユーティリティクラス.
 *
 */
public class SHA1 {

	/** 利用するアルゴリズム */
	public static final String ALGORITHM = "SHA1";

	/**
	 * ファイルの内容を元に SHA1チェックサムを計算して返す.
	 * @param path 対象ファイルのパス
	 * @return 計算済みのチェックサム
	 * @throws IOException ファイルアクセスエラー
	 */
	public static final byte[] computeFileDigest(String path)
			throws IOException {
		DigestInputStream digestInput = null;
		try {
			// If the algorithm is unavailable, the stack trace is printed and null is returned; a
			// missing file is printed and rethrown.
			digestInput = new DigestInputStream(new BufferedInputStream(
					new FileInputStream(path)), MessageDigest
					.getInstance(ALGORITHM));
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}
		byte[] buff = new byte[1024];
		// The loop drains the file so every byte passes through the digest, and it ends when read
		// returns -1.
		while (digestInput.read(buff) > 0)
			;
		digestInput.close();
		// Closing the stream does not reset the MessageDigest, which still holds the accumulated
		// state.
		return digestInput.getMessageDigest().digest();
	}

	/**
	 * 指定されたデータから SHA1 チェックサムを計算して返す
	 * @param b チェックサムを計算するデータ
	 * @return SHA1 チェックサム
	 */
	public static final byte[] computeDigest(byte[] b) {

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return null;
		}
		return digest.digest(b);
	}

	/**
	 * 簡単なテスト用
	 * @param args 引数
	 */
	public static void main(String[] args) {
		byte[] bop = SHA1.computeDigest(new String("ik").getBytes());
		// This prints 20, the SHA-1 length, and then each digest byte as a signed value from -128
		// to 127.
		System.out.println(bop.length);

		for (int i = 0; i < bop.length; i++) {
			System.out.print((bop[i]) + " ");
		}
	}

}
