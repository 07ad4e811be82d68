/*
 * Encrypts and decrypts packet bodies with AES through a javax.crypto Cipher. setKey stores the
 * key material and rebuilds the key spec and cipher, so it must run before encode or decode.
 * CodecFactory does this for every instance it returns. Each body call re-initializes the one
 * shared cipher in the needed mode before doFinal.
 */
package com.sydalor.uni.protocol.codec.aes;

import com.sydalor.uni.protocol.codec.KeyMaterial;
import com.sydalor.uni.protocol.codec.PacketCodec;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCodec extends PacketCodec {

	private static final byte ID = (byte)1;		//カスタムID  1 : AESコーデック
	private static final String NAME = "AES";
	private static KeyMaterial defaultKey;			//デフォルトの暗号鍵
	static {
		// Sixteen bytes makes a 128-bit AES key for SecretKeySpec.
		defaultKey = new KeyMaterial(new byte[16]);	//16バイトのプレースホルダー鍵
	}

	private KeyMaterial key;
	private SecretKeySpec keySpec;
	private Cipher cipher;


	public AesCodec() {
		super();
	}

	protected void initCipher(){
		// SecretKeySpec rejects null or empty key data with IllegalArgumentException, so
		// KeyMaterial without data cannot be used here.
		this.keySpec = new SecretKeySpec(key.getData(), "AES");

		try {
			// Only "AES" is given, so the mode and padding come from the provider's defaults. If
			// the lookup fails, the trace is printed and cipher keeps its previous value.
			this.cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected synchronized byte[] encodeBody(byte[] src) {
		try {
			cipher.init(Cipher.ENCRYPT_MODE, this.keySpec);
			src = cipher.doFinal(src);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (BadPaddingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalStateException(e);
		}
		return src;
	}

	@Override
	protected synchronized byte[] decodeBody(byte[] src) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, this.keySpec);
			src = cipher.doFinal(src);
			return src;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
			System.err.println("BAD PADDING EXCEPTION:"+src.length);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return null;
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
		this.key = key;
		this.initCipher();
		
	}

}
