/*
 * Reply to GetChannel carrying a version and four address and port pairs, named tree, rescue, bw
 * and check. Addresses are kept as strings and are not resolved here. Ports are plain ints with no
 * range check, and unset fields stay null or 0.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class GetChannelResult implements Command {

	private static final long serialVersionUID = 1L;
	private double version;
	/**
	 * Each address field pairs with the port field declared right after it.
	 */
	private String treeAddr;
	private int treePort;
	private String rescueAddr;
	private int rescuePort;
	private String bwAddr;
	private int bwPort;
	private String checkAddr;
	private int checkPort;

	public GetChannelResult() {
	}

	public double getVersion() {
		return version;
	}

	public void setVersion(double version) {
		this.version = version;
	}

	public String getBwAddr() {
		return bwAddr;
	}

	public void setBwAddr(String bwAddr) {
		this.bwAddr = bwAddr;
	}

	public int getBwPort() {
		return bwPort;
	}

	public void setBwPort(int bwPort) {
		this.bwPort = bwPort;
	}

	public String getCheckAddr() {
		return checkAddr;
	}

	public void setCheckAddr(String checkAddr) {
		this.checkAddr = checkAddr;
	}

	public int getCheckPort() {
		return checkPort;
	}

	public void setCheckPort(int checkPort) {
		this.checkPort = checkPort;
	}

	public String getRescueAddr() {
		return rescueAddr;
	}

	public void setRescueAddr(String rescueAddr) {
		this.rescueAddr = rescueAddr;
	}

	public int getRescuePort() {
		return rescuePort;
	}

	public void setRescuePort(int rescuePort) {
		this.rescuePort = rescuePort;
	}

	public String getTreeAddr() {
		return treeAddr;
	}

	public void setTreeAddr(String treeAddr) {
		this.treeAddr = treeAddr;
	}

	public int getTreePort() {
		return treePort;
	}

	public void setTreePort(int treePort) {
		this.treePort = treePort;
	}
}
