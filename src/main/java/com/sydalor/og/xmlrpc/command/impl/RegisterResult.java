/*
 * Reply with two booleans, a result flag and a relayable flag, both false until set; the relayable
 * flag is read with getRelayable, not isRelayable.
 */
package com.sydalor.og.xmlrpc.command.impl;

import com.sydalor.og.xmlrpc.command.Command;

public class RegisterResult implements Command {

	private static final long serialVersionUID = 1L;
	private boolean resultType;
	private boolean isRelayable;

	public RegisterResult() {
	}

	public boolean getRelayable() {
		return isRelayable;
	}

	public boolean getResultType() {
		return resultType;
	}

	public void setRelayable(boolean isRelayable) {
		this.isRelayable = isRelayable;
	}

	public void setResultType(boolean resultType) {
		this.resultType = resultType;
	}
}
