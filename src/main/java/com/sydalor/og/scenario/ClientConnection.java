/*
 * Opens a TCP connection to a named peer and runs a reader thread that logs each incoming line
 * with a timestamp. sendLine writes one line and then blocks until the reader thread sees a
 * "Ready." reply, so commands to one peer go out one at a time, each acknowledged before the next.
 * The two threads share the ready flag and readyLock. When the stream ends or a read fails, any
 * waiting sender is released and the connection is closed.
 */
package com.sydalor.og.scenario;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

public class ClientConnection extends Thread {

	private Socket socket;
	private String name;
	private PrintStream writer;
	private BufferedReader reader;
	/**
	 * sendLine sets this false and the reader sets it true. sendLine holds readyLock from the
	 * write until wait releases it, so the reader's notify for "Ready." cannot fire before the
	 * sender is waiting.
	 */
	private boolean ready = true;
	private Object readyLock = new Object();
	
	protected ClientConnection(String name, InetAddress address, int port) throws IOException {
		this.socket = new Socket(address, port);
		this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		this.writer = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()));
		this.name = name;
		
		this.start();
	}
	
	public void run() {
		try {
			String buf;

			while(true) {	   
				buf = reader.readLine();
				System.out.println(new Date() + "[" + this.name + "]:" + buf);

				if (buf == null) break;
				if (buf.equals("Ready.")) {
					synchronized (readyLock) {
						this.ready = true;
						readyLock.notifyAll();
					}
				}
				
			}
		} catch (Exception e) {
		} finally {
			// A sender still waiting for "Ready." is released first, since it holds the lock that
			// disconnect needs. Then the socket and both streams are closed.
			synchronized (readyLock) {
				readyLock.notifyAll();
			}
			this.disconnect();
		}
	}
	
	public synchronized void sendLine(String line) {
		try {
			synchronized (readyLock) {
				this.ready = false;
				this.writer.println(line);
				this.writer.flush();
				System.out.println("Senario->[" + this.name + "]:" + line);
				
				//"Ready."を受信するまで待つ
				if (!this.ready) readyLock.wait();
			}
		} catch (Exception e) {
			this.disconnect();
		} 
	}
	
	protected synchronized void disconnect() {
		System.out.println("["+ this.name + "] connection is cut");
		if (this.socket != null) {
			try {
				this.socket.close();
				this.socket = null;			
			} catch (IOException e) {}
		}

		if (this.writer != null) {
			this.writer.close();
			this.writer = null;
		}
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (IOException e) {}
			this.reader = null;
		}
	}	
}
