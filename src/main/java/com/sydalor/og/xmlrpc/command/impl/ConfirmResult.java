/*
 * Reply to a Confirm. It carries an int result code and, when set, the index, node ID and global
 * and private addresses of a connected node, a same-global-address flag, and a list of child IDs
 * to remove. All fields are plain get/set pairs with no checks between them.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

import java.net.InetSocketAddress;

/**
 * Defaults: resultType is RESULT_FAILED, connectedIndex is -1, the node ID and addresses are null,
 * and isSameGlobalAddr is false.
 */
public class ConfirmResult implements Command {

	private static final long serialVersionUID = 1L;
	/**
	 * RESULT_FAILED is a compile-time constant, so using it here before its declaration is legal.
	 */
	private int resultType = RESULT_FAILED;
	private int connectedIndex = -1;

	private String connectedNodeID = null;
	private boolean isSameGlobalAddr = false;
	private InetSocketAddress connectedGlobalAddr = null;
	private InetSocketAddress connectedPrivateAddr = null;
	private String[] removeChildIdList = null;

	/**
	 * setResultType accepts any int, not just these three codes.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_WAIT = 2;

	public ConfirmResult() {
	}

	public InetSocketAddress getConnectedGlobalAddr() {
		return connectedGlobalAddr;
	}

	public String getConnectedNodeID() {
		return connectedNodeID;
	}

	public InetSocketAddress getConnectedPrivateAddr() {
		return connectedPrivateAddr;
	}

	/**
	 * Returns the array that was set, not a copy, so changes by either side show through.
	 */
	public String[] getRemoveChildIdList() {
		return removeChildIdList;
	}

	/**
	 * Reads isSameGlobalAddr, which is false unless setSameGlobalAddr stores true.
	 */
	public boolean getSameGlobalAddr() {
		return isSameGlobalAddr;
	}

	public void setSameGlobalAddr(boolean isSameGlobalAddr) {
		this.isSameGlobalAddr = isSameGlobalAddr;
	}

	public int getResultType() {
		return resultType;
	}

	public void setConnectedGlobalAddr(InetSocketAddress connectedGlobalAddr) {
		this.connectedGlobalAddr = connectedGlobalAddr;
	}

	public void setConnectedNodeID(String connectedNodeID) {
		this.connectedNodeID = connectedNodeID;
	}

	public void setConnectedPrivateAddr(InetSocketAddress connectedPrivateAddr) {
		this.connectedPrivateAddr = connectedPrivateAddr;
	}

	public void setRemoveChildIdList(String[] removeChildIdList) {
		this.removeChildIdList = removeChildIdList;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public int getConnectedIndex() {
		return connectedIndex;
	}

	public void setConnectedIndex(int connectedIndex) {
		this.connectedIndex = connectedIndex;
	}
}
