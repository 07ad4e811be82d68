/*
 * Runs the script files named on the command line one after another. For each file it starts a
 * ShellRunnable thread that executes lines with the listed command classes, then waits on this
 * object until an "end" line calls resume. The commands share the named client connections kept
 * here. They also share a Timer whose times count from startTime, which the start command resets,
 * plus a fixed offset.
 */
package com.sydalor.og.scenario;

import com.sydalor.og.command.ShellRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ScenarioMain {

	private static final long TIME_UNIT = 1000L;
	
	private ShellRunnable scriptReader;
	private static Class[] commandClasses = new Class[] {
		SendCommand.class,
		ConnectCommand.class,
		ScheduleCommand.class,
		StartCommand.class,
		WaitCommand.class,
		TestCommand.class,
		EndCommand.class,
		LogCommand.class,
		ExitCommand.class
	}; //共通
	
	private Map connections;
	private Timer timer;
	private long startTime;
	/**
	 * One second is added to every scheduled time. For example, after start at time S, "schedule
	 * 2000 ..." fires at S + 3000 ms.
	 */
	private long offset = TIME_UNIT; //１ｓの猶予を与える
	
	protected ScenarioMain() {
		this.connections = new HashMap();
		this.timer = new Timer();
		this.startTime = new Date().getTime();
	}
	
	private void runFiles(String[] files) {
		for (int i = 0; i < files.length; i++) {
			try {
				synchronized (this) {
					// Read under the lock, so an early "end" cannot notify before this waits.
					this.readScript(files[i]);
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void resume() {
		synchronized (this) {
			this.notify();
		}
	}
	
	private void readScript(String fileName) throws IOException {
		System.out.println("start reading " + fileName + " ...");
		File f = new File(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		// This replaces scriptReader, so scheduled tasks left from earlier files run their
		// commands through the newest reader.
		this.scriptReader = new ShellRunnable(reader, System.out, commandClasses, this, false);
		new Thread(this.scriptReader).start(); 
	}
	
	/**
	 * Synchronized with getConnection, since connect lines and scheduled sends run on different
	 * threads.
	 */
	protected synchronized boolean addConnection(String name, ClientConnection c) {
		if (this.connections.containsKey(name)) {
			return false;
		} else {
			this.connections.put(name, c);
			return true;
		}
	}
	
	protected void scheduleAt(TimerTask task, long time) {
		System.out.println("schedule for " + (new Date(time + this.startTime + this.offset)));
		//指定時間 + offset後に呼ばれるように補正をかける
		this.timer.schedule(task, new Date(time + this.startTime + this.offset));
	}
	
	/**
	 * The task first runs at the offset-adjusted time and then repeats every period ms.
	 */
	protected void scheduleRepeating(TimerTask task, long time, long period) {
		this.timer.schedule(task, new Date(time + this.startTime + this.offset), period);
	}
	
	protected void markStartTime() {
		this.startTime = new Date().getTime();
		System.out.println("START TIME:" + (new Date()));
	}
	
	protected synchronized ClientConnection getConnection(String key) {
		return (ClientConnection) this.connections.get(key);
	}
	
	protected ShellRunnable getScriptReader() {
		return this.scriptReader;
	}
	
	public static void main(String[] args) {
		new ScenarioMain().runFiles(args);
	}
}
