/*
 * Manager event carrying a single string value, which may be null and may be replaced.
 */
package com.sydalor.og.manager;

public class StringEntry extends ManagerEvent {

	private String value = null;

	public StringEntry(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
