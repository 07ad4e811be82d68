/*
 * Typed reads, implemented both over a raw byte stream and over RSA-encrypted, length-prefixed
 * blocks.
 */
package com.sydalor.uni.io;

import java.io.IOException;

public interface DataReader {
	
	abstract byte readByte() throws IOException;
	abstract double readDouble()throws IOException;
	abstract int readInt()throws IOException;
	abstract int read(byte[] bytes)throws IOException; //丸められて小さくなったってこと
	abstract void readFully(byte[] bytes)throws IOException;
	
	abstract void close();
}
