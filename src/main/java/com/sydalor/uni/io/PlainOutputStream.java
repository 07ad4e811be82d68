/*
 * Writes values without encryption to one underlying stream through two wrappers. writeByte,
 * writeInt and writeDouble go through the DataOutputStream. write and writeBlock go through the
 * BufferedOutputStream, whose bytes reach the stream only on flush, on writeBlock or when its
 * buffer fills.
 */
package com.sydalor.uni.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PlainOutputStream implements DataWriter {

	private BufferedOutputStream out;
	private DataOutputStream data;
	


	public PlainOutputStream(OutputStream os) throws IOException {
		
		this.out=new BufferedOutputStream(os);
		this.data=new DataOutputStream(os);

		
		
	}

	public void writeByte(byte b) throws IOException{
		data.writeByte(b);
	}
	public void writeDouble(double d)throws IOException{
		data.writeDouble(d);
	}
	public void writeInt(int i)throws IOException{
		data.writeInt(i);
	}
	public void write(byte[] bytes)throws IOException{
		out.write(bytes);
	}

	public void flush() throws IOException{
		out.flush();		
		data.flush();
	}
	
	/**
	 * Each field is set to null only after it closes successfully, and close errors are swallowed,
	 * so close never throws.
	 */
	public void close(){
		
		if(out!=null){
			try {
				out.close();
				out=null;
			} catch (Exception e) {
				
			}
		}
		if(data!=null){
			try {
				data.close();
				data=null;
			} catch (Exception e) {
				
			}
		}

		
	}
	public void writeBlock(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}
	
}
