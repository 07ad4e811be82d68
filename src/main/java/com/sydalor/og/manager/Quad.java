/*
 * Carries four integers; Manager reads them as channel, up bandwidth, minimum down bandwidth and
 * stream mode when joining a channel.
 */
package com.sydalor.og.manager;

/**
 * 4つの整数値を持つイベント
 *
 */
public class Quad extends ManagerEvent {
	private int first;
	private int second = 0;
	private int third = 0;
	private int fourth = 0;
	
	public Quad(int first, int second, int third, int fourth){
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
	
	int getFirst(){
		return first;
	}
	
	int getSecond(){
		return second;
	}
	
	int getThird(){
		return third;
	}
	
	int getFourth(){
		return fourth;
	}
}
