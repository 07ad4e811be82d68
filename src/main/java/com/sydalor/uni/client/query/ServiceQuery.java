package com.sydalor.uni.client.query;

import com.sydalor.uni.client.ConnectionClient;
import com.sydalor.uni.client.NoSuchService;

import java.io.IOException;
import java.net.InetAddress;

public class ServiceQuery extends ConnectionClient {
	
	private static final int FRAME_SIZE=17;
	private static final byte DEFAULT_CODE=0;
	private InetAddress address;
	private int port2;
	private static final byte CMD_LOOKUP=0xC;
	private static final byte CMD_FETCH=0xD;

	public ServiceQuery(InetAddress ipAddress, int tcpPort) {
		super();
		this.address=ipAddress;
		this.port2=tcpPort;
	}
	public QueryResponse queryWithDetail(int hostId,InetAddress myAddress)throws IOException,NoSuchService{
		
		connect(address,port2, myAddress);
		try {
			channel.writeByte(CMD_FETCH);
			channel.writeInt(hostId);
			channel.flush();
		
			byte responseCode=stream.readByte();
			//60は成功応答
			if(responseCode!=60){
				close();
				return new QueryResponse(responseCode);
			}else{
				System.out.println("success");
			}
			QueryResponse response=new QueryResponse(responseCode);
			int dataLength=readLength();
			System.out.println("data length;"+dataLength);
			byte[] bytes=new byte[dataLength];
			stream.readFully(bytes);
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
		
		connect(address,port2, myAddress);
		try {
			channel.writeByte(CMD_LOOKUP);
			channel.writeInt(hostId);
			channel.flush();
		
			byte responseCode=stream.readByte();
			//60は成功応答
			if(responseCode!=60){
				close();
				return new QueryResponse(responseCode);
			}
			QueryResponse response=new QueryResponse(responseCode);
		
		
			byte[] bytes=new byte[readLength()];
			stream.readFully(bytes);
			String data=new String(bytes);
		
			response.setText(data);
		
			close();
		
		
			return response;
		} catch (IOException e) {
			close();
			throw e;
		}
	
		
	}
	private int readLength() throws IOException{
		int length=stream.readInt();
		if(length<0){
			close();
			throw new IOException("invalid data length: "+length);
		}
		return length;
	}
	@Override
	protected int getRequestType() {
		return FRAME_SIZE;
	}
	@Override
	protected byte getRequestSubType() {
		return DEFAULT_CODE;
	}
	@Override
	protected byte[] getRequestPayload() {
		return null;
	}

}
