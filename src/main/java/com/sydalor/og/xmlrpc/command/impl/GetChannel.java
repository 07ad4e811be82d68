/*
 * Request for a channel's data, holding the channel ID, a query byte and a version that stays 0.0
 * unless set.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class GetChannel implements Command {

	private static final long serialVersionUID = 1L;
	private int chID;
	private byte query;
	private double version;

	/**
	 * setQuery takes any byte; ChannelClient sets only these two.
	 */
	public static final byte QUERY_TYPE_1 = 1;
	public static final byte QUERY_TYPE_2 = 2;

	public GetChannel() {
	}

	public byte getQuery() {
		return query;
	}

	public void setQuery(byte query) {
		this.query = query;
	}

	public int getChID() {
		return chID;
	}

	public void setChID(int chID) {
		this.chID = chID;
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		this.version = version;
	}
}
