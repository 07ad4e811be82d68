/*
 * Request describing a user: ID, version, connect model string, bandwidth and CPU ints, and global
 * and private socket addresses. The addresses are InetSocketAddress objects, and their classes are
 * on ObjectConverter's allow-list.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

import java.net.InetSocketAddress;

public class Register implements Command {

	private static final long serialVersionUID = 1L;
	private InetSocketAddress userGlobalAddr;
	private InetSocketAddress userPrivateAddr;
	/**
	 * Bandwidth and CPU are unchecked ints; no unit or range is enforced here.
	 */
	private int userBandWidth;
	private int userCpu;
	private String userID;
	private double version;
	/**
	 * Free-form string; no set of values is checked.
	 */
	private String userConnectModel;

	public Register() {

	}

	public int getUserBandWidth() {
		return userBandWidth;
	}

	public int getUserCpu() {
		return userCpu;
	}

	public InetSocketAddress getUserGlobalAddr() {
		return userGlobalAddr;
	}

	public String getUserID() {
		return userID;
	}

	public InetSocketAddress getUserPrivateAddr() {
		return userPrivateAddr;
	}

	public double getVersion() {
		return version;
	}

	public String getUserConnectModel() {
		return userConnectModel;
	}

	public void setUserConnectModel(String userConnectModel) {
		this.userConnectModel = userConnectModel;
	}

	public void setUserBandWidth(int userBandWidth) {
		this.userBandWidth = userBandWidth;
	}

	public void setUserCpu(int userCpu) {
		this.userCpu = userCpu;
	}

	public void setUserGlobalAddr(InetSocketAddress userGlobalAddr) {
		this.userGlobalAddr = userGlobalAddr;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUserPrivateAddr(InetSocketAddress userPrivateAddr) {
		this.userPrivateAddr = userPrivateAddr;
	}

	public void setVersion(double version) {
		this.version = version;
	}

}
