package com.sydalor.og.manager;

public class Bounds extends ManagerEvent {
	private int lower = 0;
	private int upper = 0;
	
	/**
	 * Both bounds stay 0 when built this way.
	 */
	public Bounds() {}
	
	public Bounds(int lower, int upper){
		this.lower = lower;
		this.upper = upper;
	}
	
	public int getLower(){
		return lower;
	}
	
	public int getUpper(){
		return upper;
	}
}
