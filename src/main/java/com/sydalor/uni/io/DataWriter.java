/*
 * Typed writes, implemented both as raw bytes and as RSA-encrypted, length-prefixed blocks;
 * written data may be held back until flush.
 */
package com.sydalor.uni.io;

import java.io.IOException;

public interface DataWriter {
	
	abstract void writeByte(byte b) throws IOException;
	abstract void writeDouble(double d)throws IOException;
	abstract void writeInt(int i)throws IOException;
	abstract void write(byte[] bytes)throws IOException;
	
	//１ブロックとして送信する
	abstract void writeBlock(byte[] bytes)throws IOException;
	
	abstract void flush() throws IOException;
	abstract void close();
}
