/*
 * Manager event holding an integer level, zero when built without one.
 */
package com.sydalor.og.manager;

public class LevelEntry extends ManagerEvent {

	private int level = 0;

	public LevelEntry() {
	}

	public LevelEntry(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
