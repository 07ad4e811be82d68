/*
 * Writes each value as one RSA block encrypted with the remote public key: a four-byte ciphertext
 * length, then the ciphertext. data wraps out, so the length and the block go into one shared
 * buffer in order. They reach the stream only on flush or when that buffer fills. Each call makes
 * a separate block, so the receiving RsaInputStream must read with matching calls; its readInt,
 * for example, accepts only a decrypted block of exactly four bytes.
 */
package com.sydalor.uni.io;

import com.sydalor.og.util.ByteConverter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaOutputStream implements DataWriter {
	private Cipher cipher;
	//for encrypted blocks
	private BufferedOutputStream out;
	//for block lengths
	private DataOutputStream data;
	
	/**
	 * RSA暗号の出力ストリームを開く。 リモートの公開鍵でホストのデータを暗号化して送信する
	 */
	RsaOutputStream(OutputStream os, RSAPublicKey remotePublicKey) throws IOException {
		
		// An unusable remote key makes construction fail with an IOException.
		try {
			this.cipher=Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE,remotePublicKey);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new IOException("キーが作成できませんでした");
		}
		
		this.out=new BufferedOutputStream(os);
		this.data=new DataOutputStream(this.out);
		
		
	}

	public void writeByte(byte b) throws IOException{
		byte[] b1=new byte[1];
		b1[0]=b;
		this.encryptAndSend(b1);
	}
	public void writeDouble(double d)throws IOException{
		encryptAndSend(ByteConverter.doubleToBytes(d));
	}
	public void writeInt(int i)throws IOException{
		encryptAndSend(ByteConverter.intToBytes(i));
	}
	/**
	 * The whole array is encrypted as a single block; input too long for one RSA block fails with
	 * an IOException instead of being split.
	 */
	public void write(byte[] bytes)throws IOException{
		encryptAndSend(bytes);
	}
	/**
	 * 暗号データの長さを送信した後に暗号データを送信する
	 */
	private void encryptAndSend(byte[] bytes)throws IOException{
		byte[] encrypted=null;
		try {
			encrypted = cipher.doFinal(bytes);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw new IOException("couldnt encode");
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw new IOException("couldnt encode");
		}
		data.writeInt(encrypted.length);
		out.write(encrypted);
	}
	
	
	public void flush() throws IOException{
		        data.flush();
			out.flush();		
	}
	
	/**
	 * Closing data also closes out and the underlying stream; errors are printed, not thrown.
	 */
	public void close(){
		
		if(data!=null){
			try {
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(out!=null){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	public void writeBlock(byte[] bytes) throws IOException {
		encryptAndSend(bytes);
	}
	
}
