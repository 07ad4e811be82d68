/*
 * Sends one of two lookup commands for a host id over the inherited connection and reads back a
 * status byte and optional text. Each query method calls connect before using the inherited writer
 * and reader. It then writes a one-byte command and the four-byte host id, flushes, and reads the
 * status. A non-success status ends the exchange with a QueryResponse that has no text. Success is
 * followed by a four-byte length, checked by readLength, and that many bytes of text. Once
 * connected, each path calls close before returning or rethrowing.
 */
package com.sydalor.uni.client.query;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;
import com.sydalor.uni.messages.ErrorMessages;

import java.io.IOException;
import java.net.InetAddress;

public class ServiceQuery extends ConnectionClient {
	
	private static final int PROTO_SERVICE_QUERY=17;
	private static final byte QUERY_NONE=0;
	private InetAddress address;
	private int targetPort;
	private static final byte CMD_LOOKUP=0xC;
	private static final byte CMD_FETCH=0xD;

	public ServiceQuery(InetAddress ipAddress, int tcpPort) {
		super();
		this.address=ipAddress;
		this.targetPort=tcpPort;
	}
	/**
	 * Differs from queryRaw only in the command byte and the progress lines it prints; both parse
	 * the reply the same way.
	 */
	public QueryResponse queryWithDetail(int hostId,InetAddress myAddress)throws IOException,NoSuchService{
		
		connect(address,targetPort, myAddress);
		try {
			writer.writeByte(CMD_FETCH);
			writer.writeInt(hostId);
			writer.flush();
		
			byte responseCode=reader.readByte();
			//60は成功応答
			if(responseCode!=ErrorMessages.SUCCESS){
				close();
				return new QueryResponse(responseCode);
			}else{
				System.out.println("success");
			}
			QueryResponse response=new QueryResponse(responseCode);
			int dataLength=readLength();
			System.out.println("data length;"+dataLength);
			byte[] bytes=new byte[dataLength];
			reader.readFully(bytes);
			// Bytes become text with the platform default charset, so non-ASCII replies depend on
			// the JVM's default encoding.
			String data=new String(bytes);
		
			response.setText(data);
		
			close();
		
		
			return response;
		} catch (IOException e) {
			close();
			throw e;
		}
		
		
	}
	public QueryResponse queryRaw(int hostId,InetAddress myAddress)throws IOException,NoSuchService{
		
		connect(address,targetPort, myAddress);
		try {
			writer.writeByte(CMD_LOOKUP);
			writer.writeInt(hostId);
			writer.flush();
		
			byte responseCode=reader.readByte();
			//60は成功応答
			if(responseCode!=ErrorMessages.SUCCESS){
				close();
				return new QueryResponse(responseCode);
			}
			QueryResponse response=new QueryResponse(responseCode);
		
		
			byte[] bytes=new byte[readLength()];
			reader.readFully(bytes);
			String data=new String(bytes);
		
			response.setText(data);
		
			close();
		
		
			return response;
		} catch (IOException e) {
			close();
			throw e;
		}
	
		
	}
	/**
	 * A negative length, such as -1, is refused with an IOException before any array is allocated.
	 */
	private int readLength() throws IOException{
		int length=reader.readInt();
		if(length<0){
			close();
			throw new IOException("invalid data length: "+length);
		}
		return length;
	}
	@Override
	protected int getRequestType() {
		return PROTO_SERVICE_QUERY;
	}
	@Override
	protected byte getRequestSubType() {
		return QUERY_NONE;
	}
	@Override
	protected byte[] getRequestPayload() {
		return null;
	}

}
