/*
 * Reports the channel as alive to the ChannelManager's tree client, then sleeps 600000 ms (10
 * minutes), on its own thread between start and stop.
 */
package com.sydalor.og.manager;

/**
 * １０分おきに所属チャンネルを通知するクラス
 *
 */
public class PeriodicReporter implements Runnable {
	private Thread thread;
	private ChannelManager manager;
	private int channel;
	
	public PeriodicReporter(int channel, ChannelManager m){
		manager = m;
		this.channel = channel;
	}
	
	public synchronized void start(){
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized void stop(){
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
	}
	
	public void run(){
		try{
			while(thread == Thread.currentThread()){
				// A failed report is only printed, and the next one goes out as usual.
				try{
					manager.getTreeClient().alive(channel);
				}catch(Exception e){
					e.printStackTrace();
				}
				// Sleeping after each report sends the first report at once; stop's interrupt
				// breaks this sleep and ends the thread.
				Thread.sleep(600000L);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
