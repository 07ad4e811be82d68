/*
 * Holds one query's status byte from the server and, only after a successful reply, the received
 * text.
 */
package com.sydalor.uni.client.query;

public class QueryResponse {
	
	private String text;
	private byte code;

	public QueryResponse(byte code){
		
		this.code=code;
		
	}

	public byte getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public void setText(String xmlString) {
		this.text=xmlString;
	}
	
	
}
