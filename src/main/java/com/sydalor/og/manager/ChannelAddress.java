/*
 * Event that makes Manager start streaming a channel fed from the given encoder address; Manager
 * passes channel, address and port to streamChannel in that order.
 */
package com.sydalor.og.manager;

import java.net.InetSocketAddress;

public class ChannelAddress extends ManagerEvent {
	private InetSocketAddress address;
	private int port;
	private int channel;
	
	public ChannelAddress(int channel, InetSocketAddress address, int port){
		this.channel = channel;
		this.address = address;
		this.port = port;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public int getChannel() {
		return channel;
	}

	public int getPort() {
		return port;
	}
	
	
}
