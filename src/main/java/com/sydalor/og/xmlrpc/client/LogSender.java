/*
 * Sends failure log messages to a remote server as InitFailedLog commands through one shared,
 * lazily created CommandClient. init must run before sendLog. Until it does, and whenever sending
 * throws, the message only goes to the local logger as a warning, so sendLog never throws to its
 * caller.
 */
package com.sydalor.og.xmlrpc.client;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.xmlrpc.CommandClient;
import com.sydalor.og.xmlrpc.command.impl.InitFailedLog;

import java.io.IOException;

public class LogSender {
	private static LogSink logger = LogHolder.getLogger();
	public static final String CODE_000 = "000";
	public static final String CODE_001 = "001";
	public static final String CODE_002 = "002";
	public static final String CODE_003 = "003";
	public static final String CODE_004 = "004";
	public static final String CODE_005 = "005";
	public static final String CODE_006 = "006";
	public static final String CODE_007 = "007";

	public static final String CODE_100 = "100";

	private static CommandClient client;

	/**
	 * Only the first call creates the client; later calls keep it, even when they pass a different
	 * URL.
	 */
	public static void init(String url) throws IOException {
		if (client == null) {
			client = new CommandClient(url);
		}
	}

	public static void sendLog(int channelID, String userID, String logMessage) {
		if (client != null) {
			// The version field is left at 0.0; only channel, user and message are filled.
			InitFailedLog log = new InitFailedLog();
			log.setChannelID(channelID);
			log.setUserID(userID);
			log.setLogMessage(logMessage);
			try {
				client.send(log);
			} catch (Exception e) {
				logger.warning("couldnt send log message:" + logMessage);
			}
		} else {
			logger.warning("couldnt send log message:" + logMessage);
		}
	}

}
