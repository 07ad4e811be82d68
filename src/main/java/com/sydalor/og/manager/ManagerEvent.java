/*
 * Common base type of every event that Manager's queue accepts.
 */
package com.sydalor.og.manager;

/**
 * 別スレッドから発生させて渡すイベント<br>
 * すべてこれ(もしくはそのサブクラス)が発行される。<br>
 *
 */
public abstract class ManagerEvent {

	public ManagerEvent() {}

}
