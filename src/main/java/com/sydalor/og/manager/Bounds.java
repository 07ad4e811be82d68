/*
 * Event that makes Manager rebuild its node with this port and bandwidth; the no-argument form
 * passes 0 for both.
 */
package com.sydalor.og.manager;

public class Bounds extends ManagerEvent {
	private int port = 0;
	private int bandwidth = 0;
	
	/**
	 * Both values stay 0 when built this way.
	 */
	public Bounds() {}
	
	public Bounds(int port, int bandwidth){
		this.port = port;
		this.bandwidth = bandwidth;
	}
	
	public int getPort(){
		return port;
	}
	
	public int getBandwidth(){
		return bandwidth;
	}
}
