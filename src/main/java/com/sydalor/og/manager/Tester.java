/*
 * Load check that starts 300 threads, each probing the service host's address through
 * AddressProbe. A success prints the address; a failure raises a shared static counter and prints
 * the running total.
 */
package com.sydalor.og.manager;

import com.sydalor.og.Config;
import com.sydalor.uni.client.NoSuchService;
import com.sydalor.uni.client.probe.AddressProbe;

import java.io.IOException;
import java.net.InetAddress;

/**
 * テストクラス。
 *
 */
public class Tester implements Runnable {
	private static int failureCount = 0;

	Tester(){}

	public void startThreads(){
		for(int i=0; i<300; ++i){
			new Thread(new Tester()).start();
		}
		System.out.println("起動終了");
	}

	public void run() {
		AddressProbe ap = new AddressProbe();

		try {
			InetAddress address = ap.lookupAddress( InetAddress.getByName("service1.streaming.example"), Config.currentPort, InetAddress.getLocalHost() );
			System.out.println("success:" + address);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchService e) {
			e.printStackTrace();
		}
		// Locking on the class keeps each increment and print of the shared counter from
		// interleaving.
		synchronized (Tester.class) {
			System.out.println("***********************;failed:" + ++failureCount);
		}

	}

	public static void main(String[] args){
		new Tester().startThreads();
	}
}
