/*
 * Request with a user ID, version and channel ID, each set and read through plain accessors; unset
 * fields stay null or 0.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class Alive implements Command {

	private static final long serialVersionUID = 1L;
	private String userID;
	private double version;
	private int channelID;

	public Alive() {
	}

	public int getChannelID() {
		return channelID;
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}

	public String getUserID() {
		return userID;
	}

	public double getVersion() {
		return version;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setVersion(double version) {
		this.version = version;
	}
}
