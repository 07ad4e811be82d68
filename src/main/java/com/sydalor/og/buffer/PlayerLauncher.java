/*
 * Starts the configured media player on a file in a new background thread. That thread first logs
 * the launch and sends status CODE_100 through LogSender to the given url and port, then hands the
 * player path and the file to execAndWait.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.Config;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.util.Exec;
import com.sydalor.og.xmlrpc.client.LogSender;

public class PlayerLauncher extends Exec implements Runnable {
	private String file;
	private LogSink log = LogHolder.getLogger();
	private String url;
	private int port;

	/**
	 * The fields are set before the thread starts, so run reads the values for this launch.
	 */
	public void launch(String file, String url, int port) {
		this.port = port;
		this.url = url;
		this.file = file;
		start3();
	}

	public void start3() {
		Thread player = new Thread(this);
		player.start();
	}
	
	public void run() {
		log.info("Execute WMPlayer: " + file);
		LogSender.sendLog(port, url, LogSender.CODE_100);
		String[] args = {Config.wmPlayerPath, file};
		try {
			// Failures from execAndWait are printed and do not reach the launching thread.
			execAndWait(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
