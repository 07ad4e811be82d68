/*
 * Opens a TCP connection to a service and sends a fixed seven-byte request header built from
 * values a subclass supplies. It then reads one reply byte that decides, for each direction,
 * whether the stream is plain or comes from RSAIOFactory. Subclasses call connect first, then use
 * socket, reader and writer, and call close when done.
 */
package com.sydalor.uni.client;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.uni.io.DataReader;
import com.sydalor.uni.io.DataWriter;
import com.sydalor.uni.io.PlainInputStream;
import com.sydalor.uni.io.PlainOutputStream;
import com.sydalor.uni.io.RSAIOFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class ConnectionClient {

	protected static LogSink LOG = LogHolder.getLogger(); 
	private static final byte PROTO_REFUSED    = 0x00;
	private static final byte PROTO_PLAIN        = 0x01;
	private static final byte PROTO_SECURE_READ  = 0x02;
	private static final byte PROTO_SECURE_WRITE = 0x03;
	private static final byte PROTO_SECURE       = 0x04;
	
	private RSAIOFactory factory;
	protected Socket socket;
	protected InetAddress localAddress;
	protected int port;
  protected DataWriter writer;
	protected DataReader reader;
	
	/**
	 * Makes at most two attempts, one second apart. Any IOException during setup or the handshake
	 * closes the socket and triggers the retry. NoSuchService is not an IOException, so it leaves
	 * at once without a retry. If the sleep is interrupted, the original IOException is thrown.
	 */
	public void connect (InetAddress target, int targetPort, InetAddress localIF) throws IOException, NoSuchService {
		this.factory =  new RSAIOFactory();
		
		int retry = 0;
		while (retry < 2) {		
			try {
				this.socket = new Socket();
				if (localIF != null) this.socket.bind(new InetSocketAddress(localIF, 0));
				this.socket.connect(new InetSocketAddress(target, targetPort));
				this.socket.setSoTimeout(15000);
				
				DataInputStream is = new DataInputStream(this.socket.getInputStream());
				DataOutputStream os = new DataOutputStream(this.socket.getOutputStream());
		    
		    // Header layout is a 4-byte type, a 1-byte subtype and a 2-byte payload, so the server
		    // always receives 7 bytes.
		    os.writeInt(getRequestType());
		    os.writeByte(getRequestSubType());
		    byte[] payload = getRequestPayload();
		    
		    // A null payload, or one that is not exactly two bytes, becomes two zero bytes,
		    // keeping the header length fixed.
		    if ( payload == null || payload.length != 2 ) payload = new byte[2];
		    
		    os.write(payload, 0, payload.length);
		    os.flush();	
		    
		    
		    byte encType = is.readByte();
		    if ( encType == PROTO_REFUSED ) {
		    	this.close();
		    	throw new NoSuchService();
		    } else if ( encType == PROTO_SECURE_READ ) {
		   		this.writer = new PlainOutputStream(this.socket.getOutputStream());
		   		this.reader = this.factory.openSecureReader(socket);
		    } else if ( encType == PROTO_SECURE_WRITE ) {
		    	this.writer = this.factory.openSecureWriter(this.socket);
		    	this.reader = new PlainInputStream(this.socket.getInputStream());
		    } else if ( encType == PROTO_SECURE ) {
		    	this.writer = this.factory.openSecureWriter(this.socket);
		    	this.reader = this.factory.openSecureReader(socket);
		    } else if ( encType == PROTO_PLAIN ) {
		   		this.writer = new PlainOutputStream(this.socket.getOutputStream());
		   		this.reader = new PlainInputStream(this.socket.getInputStream());
		    } else {
		    	this.writer = new PlainOutputStream(this.socket.getOutputStream());
		    	this.reader = new PlainInputStream(this.socket.getInputStream());
		    }			
		    
				break;
			} catch (IOException e) {
				this.close();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
					throw e;
				}
				LOG.info("fail to connect:" + target + ":" + targetPort + " " + localIF);
				LOG.info("retry...");
				retry ++;
			}
		}

		// retry reaches 2 only when both attempts failed; a success breaks out with retry at 0 or
		// 1.
		if (retry == 2) {
			throw new IOException("couldnt connect:" + target + "/" + targetPort);
		}
	};

	
	/**
	 * Closes the socket first and swallows its error, then closes whichever of writer and reader
	 * were opened.
	 */
	protected void close () {
	    if ( this.socket != null ) {
	    	try { this.socket.close(); } catch (IOException ignore) { }
	    }	
	    if ( this.writer != null ) this.writer.close();
	    if ( this.reader != null ) this.reader.close();
	}
	
	protected abstract int getRequestType();
	protected abstract byte getRequestSubType();
	protected abstract byte[] getRequestPayload();
}
