/*
 * Reads values from a stream of RSA blocks, each a four-byte length followed by that many
 * ciphertext bytes, decrypted with the local private key. Every read call consumes exactly one
 * block and checks the decrypted size. Reads must therefore match the peer's RsaOutputStream
 * writes one for one: readInt after writeInt, and readFully after a write of an array of the same
 * length.
 */
package com.sydalor.uni.io;

import com.sydalor.og.util.ByteConverter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaInputStream implements DataReader {
	private DataInputStream input;
	
	private Cipher cipher;
	
	private int maxBlockLength;

	/**
	 * RSA暗号用の入力ストリームを開く ローカルの秘密鍵でリモートの公開鍵で暗号化されたデータをデコードすることができる
	 */
	RsaInputStream(InputStream is, RSAPrivateKey privateKey)  {
		
		// Rounds the modulus size up to whole bytes, which is the fixed size of every ciphertext
		// block. A 1024-bit key gives (1024+7)/8 = 128, so decryptBlock refuses any length above
		// 128.
		this.maxBlockLength=(privateKey.getModulus().bitLength()+7)/8;
		
		try {
			this.cipher=Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE,privateKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		input=new DataInputStream(new BufferedInputStream(is));
		
	}

	public byte readByte() throws IOException{
		byte[] b=decryptBlock();
		if(b.length==1){
			return b[0];
		}else{
			throw new IOException("couldnt decode");
		}
	}
	public double readDouble()throws IOException{
	    byte[] b=decryptBlock();
	    if(b.length==8){
	    	return ByteConverter.bytesToDouble(b);
	    }
	    throw new IOException("couldnt decode");
	}
	public int readInt()throws IOException{
		byte[] b=decryptBlock();
	    if(b.length==4){
	    	return ByteConverter.bytesToInt(b);
	    }
	    throw new IOException("couldnt decode");
	}
	/**
	 * Copies the block into the start of bytes and returns its length; a block longer than the
	 * array is refused, not split.
	 */
	public int read(byte[] bytes)throws IOException{ //丸められて小さくなったってこと
		byte[] b=decryptBlock();
		if(bytes.length>=b.length){
			for(int i=0;i<b.length;i++){
				bytes[i]=b[i];
			}
			return b.length;
		}else{
			throw new IOException("couldnt decode");
		}
	}
	public void readFully(byte[] bytes)throws IOException{
		byte[] b=decryptBlock();
		if(bytes.length==b.length){
			for(int i=0;i<bytes.length;i++){
				bytes[i]=b[i];
			}
		}else{
			throw new IOException("couldnt decode");
		}
	}
	
	public void close(){
		if(this.input!=null){
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * inputから１ブロック読み込んで暗号をといて返す。
	 */
	private byte[] decryptBlock()throws IOException{
		// Lengths outside 0..maxBlockLength are refused before allocating, and padding or size
		// errors from the cipher come back as IOException.
		int length=input.readInt();
		if(length<0||length>maxBlockLength){
			throw new IOException("couldnt decode");
		}
		byte[] b=new byte[length];
		input.readFully(b);
		try {
			return cipher.doFinal(b);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw new IOException("couldnt decode");
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw new IOException("couldnt decode");
		}
	}
	
}
