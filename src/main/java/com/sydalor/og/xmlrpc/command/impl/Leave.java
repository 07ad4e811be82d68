/*
 * Request with the same four fields as Confirm: a child ID array, user ID, version and channel ID.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class Leave implements Command {

	private static final long serialVersionUID = 1L;
	private String[] childIDList;
	private String userID;
	private double version;
	private int channelID;

	public Leave() {
	}

	/**
	 * The array is stored and returned by reference; setting it again replaces it wholesale.
	 */
	public String[] getChildIDList() {
		return childIDList;
	}

	public String getUserID() {
		return userID;
	}

	public double getVersion() {
		return version;
	}

	public void setChildIDList(String[] childIDList) {
		this.childIDList = childIDList;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setVersion(double version) {
		this.version = version;
	}

	public int getChannelID() {
		return channelID;
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}
}
