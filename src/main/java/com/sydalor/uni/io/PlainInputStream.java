/*
 * Reads values without encryption through a DataInputStream over the given stream. readInt and
 * readDouble take four and eight big-endian bytes. readFully blocks until the array is full, or
 * throws EOFException if the stream ends first.
 */
package com.sydalor.uni.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PlainInputStream implements DataReader {
	private DataInputStream data;
	private BufferedInputStream buffered;
	
	public PlainInputStream(InputStream is)throws IOException {
		data=new DataInputStream(is);
		buffered=new BufferedInputStream(is);
	}

	public byte readByte() throws IOException{
		return data.readByte();
	}
	public double readDouble()throws IOException{
	    return data.readDouble();
	}
	public int readInt()throws IOException{
		return data.readInt();
	}
	public int read(byte[] bytes)throws IOException{ 
		return data.read(bytes);
	}
	public void readFully(byte[] bytes)throws IOException{
		data.readFully(bytes);
	}
	
	/**
	 * Errors while closing are swallowed, so close never throws; both wrappers sit on the one
	 * underlying stream.
	 */
	public void close(){
		if( data!=null){
			try {
				data.close();
			} catch (Exception e) {
				
			}
		}
		if(buffered!=null){
			try {
				buffered.close();
			} catch (Exception e) {
				
			}
		}
	}
	
}
