/*
 * Marker type for every message object; being Serializable lets ObjectConverter turn any command
 * into bytes and back.
 */
package com.sydalor.og.xmlrpc.command;

import java.io.Serializable;

public interface Command extends Serializable {

}
