/*
 * Reply holding one boolean result, which stays false until setResultType is called.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class AliveResult implements Command {

	private static final long serialVersionUID = 1L;
	private boolean resultType;

	public AliveResult() {
	}

	public boolean getResultType() {
		return resultType;
	}

	public void setResultType(boolean resultType) {
		this.resultType = resultType;
	}
}
