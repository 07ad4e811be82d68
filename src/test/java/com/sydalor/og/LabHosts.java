package com.sydalor.og;

import com.sydalor.og.net.BWConnectionServer;
import com.sydalor.og.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.CheckServer;
import standin.Encoder;
import standin.ServiceServer;

/**
 * The hosts a node talks to, started once per test JVM on loopback (the stand-ins from stubs/ and
 * the project's own BWConnectionServer), with Config pointed at them.
 */
public class LabHosts {

	public static ServiceServer service;
	public static Encoder encoder;
	public static ByteArrayOutputStream sent = new ByteArrayOutputStream();
	public static int servicePort;
	private static boolean started;

	public static synchronized void start() throws IOException {
		// PreferenceStore opens its nodes only if it loads outside simulation mode.
		PreferenceStore.getUserPref("userNif", "");
		Config.useNicAddresses = false;
		Config.alertOn = false;
		Config.bufferTime = 2;
		if (started) {
			return;
		}
		started = true;
		servicePort = freePort();
		service = new ServiceServer(servicePort);
		service.start();
		Config.serviceUrls = new String[] {"http://127.0.0.1:" + servicePort};
		Config.currentServiceHosts = new String[] {"127.0.0.1"};
		Config.currentPort = CheckServer.start(0).getLocalPort();
		Config.currentBwHosts = new String[] {"127.0.0.1"};
		Config.treePort = freePort();
		new BWConnectionServer(InetAddress.getByName("127.0.0.1"), Config.treePort).start();
		encoder = new Encoder(0, sent, 1);
		encoder.start();
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Polls the condition every 100 ms until it holds; fails after the given seconds. */
	public static void waitFor(String what, int seconds, Callable condition) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Where needle stands in haystack, or -1. */
	public static int indexOf(byte[] haystack, byte[] needle) {
		outer: for (int i = 0; i + needle.length <= haystack.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
