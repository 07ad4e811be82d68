/*
 * Log command holding a message, user ID, version and channel ID; LogSender fills all but the
 * version.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class InitFailedLog implements Command {

	private static final long serialVersionUID = 1L;
	private String logMessage;
	private String userID;
	private double version;
	private int channelID;

	/**
	 * Starts the message as an empty string so an unset message is not null; setLogMessage can
	 * still store null.
	 */
	public InitFailedLog() {
		logMessage = "";
	}

	public String getLogMessage() {
		return logMessage;
	}

	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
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
