/*
 * A background thread wakes every 3 seconds and compares wall-clock time with its previous wakeup.
 * A gap over 15 seconds, as when the process or machine was suspended, is logged as severe and
 * causes a LevelEntry to be queued to the Manager. start replaces any running thread, and stop
 * ends the loop.
 */
package com.sydalor.og.util;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.LevelEntry;
import com.sydalor.og.manager.Manager;

public class SleepChecker implements Runnable {
	private LogSink log;

	private Thread thread;

	private Manager manager;
	
	private long lastPollTime;
	private long lastCheckTime;

	private final static int SLEEP_INTERVAL_MS = 3000;
	/**
	 * With 3000 ms sleeps, a gap over 15000 ms means the thread was held about 12 s beyond its
	 * sleep.
	 */
	private final static int HALT_THRESHOLD_MS = 15000;

	

	public SleepChecker(Manager m){
		log = LogHolder.getLogger();
		manager = m;
	}
	
	public void start() {
		if (thread != null)
			stop();
		thread = new Thread(this);
		thread.setName("SleepChecker");
		thread.start();
	}

	public void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public void run() {
		try {
			log.info("start SleepChecker");
			lastPollTime = System.currentTimeMillis();
			lastCheckTime = System.currentTimeMillis();
			// stop sets thread to null and interrupts it. Either ends the loop; the interrupt does
			// so by throwing out of sleep into the catch.
			while (thread == Thread.currentThread()) {
				Thread.sleep(SLEEP_INTERVAL_MS);
			
				lastCheckTime = System.currentTimeMillis();
				long now = System.currentTimeMillis();
				// Example: resumed after a 20000 ms suspend, now - lastPollTime is about 20000,
				// which is over 15000, so one LevelEntry is queued.
				if ( (now - lastPollTime ) > HALT_THRESHOLD_MS){
					log.severe("detect halt mode.. start to shutdown:"+(now - lastPollTime));
					LevelEntry entry = new LevelEntry();
					manager.enqueue(entry);
				}
				lastPollTime = System.currentTimeMillis();
			
				long now2 = System.currentTimeMillis();
				// Measures only the time since lastCheckTime was set earlier in this same pass,
				// which includes the first check and any enqueue.
				if ( (now2 - lastCheckTime ) > HALT_THRESHOLD_MS){
					log.severe("detect halt mode.. start to shutdown:"+(now2 - lastCheckTime));
					LevelEntry entry = new LevelEntry();
					manager.enqueue(entry);
				}
				lastCheckTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			log.info("close network checker");
		}
	}
}
