/*
 * Sets up one-way RSA-encrypted channels over a socket by exchanging a public key.
 * openSecureReader makes a fresh 1024-bit key pair. It sends the public modulus and then the
 * exponent as Base64 text, each preceded by a four-byte length, and returns an RsaInputStream that
 * holds the private key. openSecureWriter reads those two fields in the same order, rebuilds the
 * public key and returns an RsaOutputStream that encrypts with it. A link in both directions
 * therefore needs each side to open a reader while the other side opens the matching writer. main
 * runs a local round trip of keys.
 */
package com.sydalor.uni.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import java.util.Base64;

public class RSAIOFactory {

	private static final String ALGORITHM="RSA";
	private static final int MAX_KEY_LENGTH=4096;	//Base64にしたRSA 1024 bitの鍵はこれより十分短い
	/**
	 * The MIME encoder breaks its output with CRLF every 76 characters, and the MIME decoder skips
	 * them. For example, a 1024-bit modulus gives 129 bytes from toByteArray, 172 Base64
	 * characters, and 176 bytes once line breaks are added, well under MAX_KEY_LENGTH.
	 */
	private Base64.Encoder encoder=Base64.getMimeEncoder();
	private Base64.Decoder decoder=Base64.getMimeDecoder();
	
		
	/**
	 * 公開鍵暗号用の入力ストリームを開き公開鍵を送信する。
	 * RSA 1024 bit 
	 */
	public RsaInputStream openSecureReader(Socket socket) throws IOException{

    	// The timeout stays set on the socket, so it also applies to every later read, including
    	// those made by the returned reader.
    	socket.setSoTimeout(6000); //6秒の読み取りタイムアウトを設定する
    	
    	
        // 公開鍵暗号のキーを生成
        KeyPairGenerator generator = null;
		try {
			generator = KeyPairGenerator.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
        generator.initialize(1024, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();

        PublicKey publicKey = pair.getPublic();
        PrivateKey privateKey = pair.getPrivate();
        
        // This DataOutputStream is left open, since closing it would close the socket's output
        // stream and with it the socket.
        DataOutputStream out=new DataOutputStream(socket.getOutputStream());
		// サーバ側に公開鍵を送信
        //modulus からおくる
        byte[] modulus=encodeModulus((RSAKey)publicKey);
        // The framing must match openSecureWriter: a length, then bytes, for the modulus and then
        // for the exponent.
        out.writeInt(modulus.length);
        out.write(modulus);
		out.flush();
		byte[] exp=encodeExponent((RSAPublicKey)publicKey);
        out.writeInt(exp.length);
        out.write(exp);
		out.flush();
		
		//ローカルの秘密鍵で復号する入力ストリームを生成する
		
		
		return new RsaInputStream(socket.getInputStream(),(RSAPrivateKey) privateKey);
	}
	/**
	 * リモートの公開鍵を受信し暗号化出力ストリームを開く。
	 */
	public RsaOutputStream openSecureWriter(Socket socket) throws IOException{
		socket.setSoTimeout(6000); //6秒待っても相手が鍵を提示してこなかったらエラーにする
		
		DataInputStream in=new DataInputStream(socket.getInputStream());
        
        //教授した公開鍵を用いてデータの送信用のストリームを構築する。
        RSAPublicKey remotePublicKey=null;
        // Each length passes through readLength before the array is allocated, so a length of
        // 5000, for example, is refused with an IOException.
        byte[] modulus=new byte[readLength(in)];
        in.readFully(modulus);
        
        byte[] exponent=new byte[readLength(in)];
        in.readFully(exponent);
        try {
			remotePublicKey= buildPublicKey(modulus,exponent);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			throw new IOException("キーが作成できませんでした");
		}catch (IOException e){
			throw e;
		}
		return new RsaOutputStream(socket.getOutputStream(),remotePublicKey);
	}
	private int readLength(DataInputStream in) throws IOException{
		int length=in.readInt();
		if(length<0 || length>MAX_KEY_LENGTH){
			throw new IOException("invalid key length: "+length);
		}
		return length;
	}
	//fubctions only for the convination with sun.misc.BASE64 
	private byte[] encodeModulus(RSAKey k){
		return encoder.encodeToString(k.getModulus().toByteArray()).getBytes();

	}
	private byte[] encodeExponent(RSAPublicKey k){
		return encoder.encodeToString(k.getPublicExponent().toByteArray()).getBytes();
	}
	/**
	 * Reverses encodeModulus and encodeExponent. It MIME-decodes each text and reads it as a
	 * big-endian two's-complement number, so the leading zero byte from toByteArray keeps the
	 * modulus positive.
	 */
	private RSAPublicKey buildPublicKey(byte[] mod,byte[] exp)throws IOException,InvalidKeySpecException{
        KeyFactory factory = null;
		try {
			factory = KeyFactory.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

       PublicKey keyObject=factory.generatePublic(new RSAPublicKeySpec(new BigInteger(decoder.decode(new String(mod))),
    		new BigInteger(decoder.decode(new String(exp)))));
		
		return (RSAPublicKey)(keyObject);
		
		
		
	}
	
	/**
	 * Generates a key pair and passes the public key through the same encode-and-rebuild path used
	 * over the network. It then encrypts "testuser" with that key, decrypts with the private key
	 * and prints the result; any failure is only printed.
	 */
	private void selfTest(){
		// 公開鍵暗号のキーを生成
        KeyPairGenerator generator = null;
		try {
			generator = KeyPairGenerator.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        generator.initialize(1024, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();

        PublicKey publicKey = pair.getPublic();
        PrivateKey privateKey = pair.getPrivate();
        
        byte[] mod=encodeModulus((RSAKey)publicKey);
        byte[] exp=encodeExponent((RSAPublicKey)publicKey);
        RSAPublicKey re=null;
        byte[] en=null;
		try {
			re = buildPublicKey(mod,exp);
			Cipher ch=Cipher.getInstance("RSA");
			ch.init(Cipher.ENCRYPT_MODE,re);
			en=ch.doFinal("testuser".getBytes());
			ch.init(Cipher.DECRYPT_MODE,privateKey);
			String st=new String(ch.doFinal(en));
			System.out.println(st);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(NoSuchPaddingException e){
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		new RSAIOFactory().selfTest();
		
		
	}
	
	
	
}
