/*
 * Works out how this node can be reached and builds its NodeInfo: private and global socket
 * addresses, reachability (PASS or PORT0), bandwidth, slot and CPU speed. setup is the entry
 * point; in the flagD and simulation modes it fills fixed values from the local host. Otherwise it
 * resolves supporter and bandwidth hosts, then starts one GlobalAddressChecker thread per bind
 * address to learn the public address. Next it runs a NetworkChecker thread (UPnP mapping plus an
 * inbound port probe) alongside bandwidth measurement and waits for it through a shared
 * CheckResult. Most failures send an error code through reportError and make setup return null,
 * while a failed CPU reading only leaves -1.
 */
package com.sydalor.og.manager;

import com.sydalor.og.Config;
import com.sydalor.og.Messages;
import com.sydalor.og.gui.BalloonTray;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.net.PeerConnection;
import com.sydalor.og.p2p.upnp.UPnPController;
import com.sydalor.og.p2p.upnp.UPnPFactory;
import com.sydalor.og.routing.NodeId;
import com.sydalor.og.util.AvailableNWGetter;
import com.sydalor.og.util.PreferenceKeys;
import com.sydalor.og.util.PreferenceStore;
import com.sydalor.og.util.hw.CPUInfo;
import com.sydalor.og.xmlrpc.client.LogSender;
import com.sydalor.uni.client.NoSuchService;
import com.sydalor.uni.client.probe.PortProbe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class NetworkInitializer {

	private LogSink logger = LogHolder.getLogger();
	
	/**
	 * First public address found by a GlobalAddressChecker thread, paired with the bind address
	 * that reached it; setup resets it to null before starting the checkers and reads it while
	 * holding their lock.
	 */
	private AddressPair globalAddressResult = null;
	/**
	 * Count of GlobalAddressChecker threads that have ended, success or not; it is incremented
	 * under the shared lock, and setup waits until it equals the number of bind addresses.
	 */
	private volatile int finishedCount = 0;
	private AvailableNWGetter nwGetter;
	
	NetworkInitializer(AvailableNWGetter nwGetter) {
		this.nwGetter = nwGetter;
		
	}
	
	/**
	 * A port of 0 means pick a free port and a bandwidth of 0 means measure it; any other value is
	 * used as given. userType is only forwarded to error reports. Returns null on any failure
	 * before the CPU step.
	 */
	public NodeInfo setup(NodeId nodeId, int port, int bandwidth, int userType) {
		if (Config.alertOn) {
			BalloonTray.notifyInfo(Messages.infoInit);
		}
		NodeInfo nodeInfo = new NodeInfo(nodeId);
		// Fixed profile with no probing: local host address for both private and global, zero
		// bandwidth and PORT0 reachability.
		if (Config.flagD) {
			InetAddress local = null;
			try {
				local = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
			}
			int exPort;
			if (port == 0) {
				exPort = findFreePort(local);
			} else {
				exPort = port;
			}
			nodeInfo.setPrivateAddress(new InetSocketAddress(local, exPort));
			nodeInfo.setGlobalAddress(new InetSocketAddress(local, exPort));
			nodeInfo.setBandwidth(0);
			nodeInfo.setSlot(10000);
			nodeInfo.setCpu(3000);
			nodeInfo.setNetwork(NodeInfo.PORT0);
			return nodeInfo;
		}
		
		// Same as the flagD branch except that the caller's bandwidth is kept and the node is
		// marked PASS.
		if (Config.simulationMode) {
			InetAddress local = null;
			try {
				local = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
			}
			
			int exPort;
			if (port == 0) {
				exPort = findFreePort(local);
			} else {
				exPort = port;
			}

			nodeInfo.setPrivateAddress(new InetSocketAddress(local, exPort));
			nodeInfo.setGlobalAddress(new InetSocketAddress(local, exPort));
			
			nodeInfo.setBandwidth(bandwidth);
			nodeInfo.setSlot(10000);
			nodeInfo.setCpu(3000);
			nodeInfo.setNetwork(NodeInfo.PASS);
			return nodeInfo;
		}
		
		CheckResult networkCheck = new CheckResult();
		InetAddress[] bindAddresses = null;
		
		if (Config.useNicAddresses) {
			bindAddresses = nwGetter.getAddresses();
		} else {
			try {
				bindAddresses = new InetAddress[1];
				bindAddresses[0] = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		// Without a bind address no checker can run, so setup stops with CODE_000.
		if (bindAddresses == null || bindAddresses.length == 0) {
			logger.info("couldnt recognize network interface");
			reportError(userType, nodeId.toString(), LogSender.CODE_000);
			return null;
		}
		InetSocketAddress[] supporters = null;
		
		// Every supporter is contacted on this one port, whichever host list supplies the names.
		int checkPort = Config.currentPort;
		
		try {
			
			if (Config.simulationMode) {
				supporters = new InetSocketAddress[Config.treeServerAddresses.length];
				for (int i = 0; i < supporters.length; i++) {
					supporters[i] = new InetSocketAddress(
							InetAddress.getByName(Config.treeServerAddresses[i]), checkPort);
				}
			} else {
				supporters = new InetSocketAddress[Config.currentServiceHosts.length];
				for (int i = 0; i < supporters.length; i++) {
					supporters[i] = new InetSocketAddress(
							InetAddress.getByName(Config.currentServiceHosts[i]), checkPort);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.severe("failed to init ...");
			reportError(userType, nodeId.toString(), LogSender.CODE_001);
			return null;
		}
		InetAddress[] bandwidthServers = null;
		try {
			
			bandwidthServers = new InetAddress[Config.currentBwHosts.length];
			for (int i = 0; i < bandwidthServers.length; i++) {
				bandwidthServers[i] = InetAddress.getByName(Config.currentBwHosts[i]);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.severe("failed to init ...");
			reportError(userType, nodeId.toString(), LogSender.CODE_004);
			return null;
		}
		
		// The shared fields are reset before any checker starts so that a result or count left by
		// an earlier setup call cannot end the wait early.
		Object lock = new Object();
		globalAddressResult = null;
		finishedCount = 0;
		
		GlobalAddressChecker[] gaChecker = new GlobalAddressChecker[bindAddresses.length];
		for (int i = 0; i < bindAddresses.length; i++) {
			gaChecker[i] = new GlobalAddressChecker(lock, supporters, bindAddresses[i]);
			gaChecker[i].start();
		}

		AddressPair globalAddress = null;
		// The loop ends by break as soon as a result is present, or when every checker has
		// finished without one, leaving globalAddress null. A checker stores its result before the
		// notify in its finally block, so a waiter woken by that notify sees it.
		synchronized (lock) {
			// wait until one checker found an address or all checkers have finished
			while (globalAddressResult != null || finishedCount < bindAddresses.length) {
				
				if (globalAddressResult == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				} else {
					// get address
					globalAddress = globalAddressResult;
					break;
				}
			}
		}

		// Once an answer is taken, the checkers still running are interrupted; their later writes
		// are no longer read.
		for (int i = 0; i < gaChecker.length; i++) {
			gaChecker[i].stop();
		}

		if (globalAddress == null) {
			logger.severe("failed to init...") ;
			reportError(userType, nodeId.toString(), LogSender.CODE_001);
			return null;
		}
			
		logger.info("use local address:" + globalAddress.localAddress);
		InetAddress global = globalAddress.globalAddress;
		InetAddress myNode = null;
		int exPort = 0;
		// The free port is searched on the bind address that reached the public address, so the
		// private address and port match the interface in use.
		if (port == 0) {
			exPort = findFreePort(globalAddress.localAddress);
			if (exPort == -1) {
				logger.info("couldnt get empty port");
				reportError(userType, nodeId.toString(), LogSender.CODE_005);
				return null;
			}
		} else {
			exPort = port;
		}
		myNode = globalAddress.localAddress;
		nodeInfo.setPrivateAddress(new InetSocketAddress(myNode, exPort));
		
		// NetworkChecker reads the private address, so it must start only after setPrivateAddress;
		// it then runs in parallel with the bandwidth measurement below.
		NetworkChecker network = new NetworkChecker(networkCheck, nodeInfo, supporters);
		network.start();

		
		// check global address
		if (global == null) {
			network.stop();
			reportError(userType, nodeId.toString(), LogSender.CODE_001);
			return null;
		}
		
		// bandwidth
		// normal mode or forceMode
		int bandwidthSpeed = -1;

		// Bandwidth 0 triggers measurement against the bandwidth servers, with the public address
		// as cache key; a forced value also sets the slot to the same number.
		if (bandwidth == 0) {
			bandwidthSpeed = measureBandwidth(bandwidthServers, nodeInfo, global);
		} else {
			bandwidthSpeed = bandwidth;
			nodeInfo.setSlot(bandwidth);
			nodeInfo.setBandwidth(bandwidth);
			logger.info("set DownBandwidth:" + bandwidthSpeed);
			logger.info("set UpBandwidth:" + bandwidthSpeed);
		}
		if (bandwidthSpeed == -1) {
			logger.info("couldnt measure bandwidth");
			network.stop();
			reportError(userType, nodeId.toString(), LogSender.CODE_004);
			return null;
		}
		nodeInfo.setBandwidth(bandwidthSpeed);
		
		// done is tested and set under this same monitor, so if the checker already finished there
		// is no wait, and its notify cannot be lost between the test and the wait.
		synchronized (networkCheck) {
			if (!networkCheck.done) {
				try {
					networkCheck.wait();
				} catch (InterruptedException e) {
					
				}
			}
		}
		if (!networkCheck.success) {
			
			reportError(userType, nodeId.toString(), LogSender.CODE_002);
			return null;
		}
		// The public port is the UPnP external port when a mapping succeeded, otherwise the
		// private port.
		nodeInfo.setGlobalAddress(new InetSocketAddress(global, networkCheck.port));
		
		// Only nodes with more than 10000 bandwidth that accepted an inbound probe register their
		// port with a supporter.
		if (nodeInfo.getBandwidth() > 10000 && nodeInfo.getNetwork() == NodeInfo.PASS) {
			logger.info("register supporter server");
			registerWithSupporters(bandwidthServers, nodeInfo);
		}
		
		
		int cpuSpeed = getCpuSpeed();
		nodeInfo.setCpu(cpuSpeed);
		
		return nodeInfo;
	}
	
	
	/**
	 * Asks supporters in array order and returns the first address one reports; an IOException
	 * from any but the last is skipped, the last one is rethrown to the outer handler. Null on
	 * total failure or an empty array.
	 */
	private InetAddress findGlobalAddress(InetSocketAddress[] supporters, InetAddress bindAddress) {
		com.sydalor.uni.client.probe.AddressProbe addressProbe = new com.sydalor.uni.client.probe.AddressProbe();
	    try {
	    	for (int i = 0; i < supporters.length; i++) {
	    		try {
	    			InetAddress globalAddress =
	    				addressProbe.lookupAddress(supporters[i].getAddress(), supporters[i].getPort(), bindAddress);
	    			return globalAddress; 
	    		} catch (IOException e) {
	    			if (i == supporters.length - 1) throw e;
	    		}
	    	}
	    } catch (IOException ioe) {
	      logger.severe("failed to init ... reason: couldnt get global ip address");
	    } catch (NoSuchService nse) {
	      logger.severe("failed to init ... reason: couldnt get global ip address");
	    }
		return null;
	}
	
	/**
	 * Returns the port saved in user preferences if present, otherwise probes ten random ports on
	 * the bind address. The result is written back to preferences outside simulation mode, so
	 * later runs reuse it. Any exception, such as a non-numeric saved value, gives -1.
	 */
	private int findFreePort(InetAddress bind) {
		int exPort = -1;
		try {
			exPort = Integer.parseInt(PreferenceStore.getUserPref(PreferenceKeys.PPORT_KEY, "-1"));
			
			if (exPort == -1) {
				for(int i = 0; i < 10; i++) {
					// Range 1025 to 41024: Math.random() is below 1.0, so the largest value is
					// 1025 + 39999.
					int port = 1025 + (int)(Math.random() * 40000.0D);
					try {
						ServerSocket server = new ServerSocket(port, 500, bind);
						server.close();
						// The loop doesn't stop at the first success, so the last of the ten ports
						// that bound is kept; if none bound, exPort stays -1.
						exPort = port;
					} catch (IOException e) {
						
					}
				}
			}
			
			if (!Config.simulationMode) {
				PreferenceStore.putUserPref(PreferenceKeys.PPORT_KEY, String.valueOf(exPort));
			}
		} catch (Exception e1) {
			return -1;
		}
		
		return exPort;
    }
	
	
	/**
	 * Tries each bandwidth server in turn on Config.treePort and stops after the first that
	 * accepts the registration of the public port; failures are only logged.
	 */
	private void registerWithSupporters(InetAddress[] supporters, NodeInfo nodeInfo) {
		for (int i = 0; i < supporters.length; i++) {
			PeerConnection client = null;
			System.out.println(supporters[i]);
			try {
				client = new PeerConnection(supporters[i], Config.treePort,
						                             nodeInfo.getPrivateAddress().getAddress());
				client.registerPort(nodeInfo.getGlobalAddress().getPort(), true);
				break;
			} catch (IOException e) {
				logger.info("couldnt access suppoter sever:" + supporters[i]);
			}
		}
	}
	
	/**
	 * Uses cached up and down values keyed by the bind address when they are recent enough,
	 * otherwise measures against a peer handed out by a server, falling back to the server itself.
	 * Returns the upload figure, also stored in nodeInfo, or -1 on an unexpected exception.
	 */
	private int measureBandwidth(InetAddress[] supporters, NodeInfo nodeInfo,  InetAddress bind) {
		try {
			long time = 0;
			int downFrom = -1;
			int upTo = -1;
			if (!Config.simulationMode) {
				time = Long.parseLong(
					PreferenceStore.getUserPref("time:" + bind, "-1"));
				// 259200000 ms is 72 hours. With no saved time the default -1 makes the difference
				// larger than that, so the cache is skipped.
				if (System.currentTimeMillis() - time > 259200000L) {
					upTo = -1;
				} else {
					upTo = Integer.parseInt(PreferenceStore.getUserPref("up:" + bind, "-1"));
					downFrom = Integer.parseInt(PreferenceStore.getUserPref("down:" + bind, "-1"));
				}
				// A cached upload counts only if both values exist and the cached download exceeds
				// Config.maxChannels; otherwise upTo is reset to -1 to force measuring.
				if ((upTo != -1) && (downFrom != -1)) {
					if (downFrom > Config.maxChannels) {
						logger.info("BW:user Cache " + bind + "  upBw:" + upTo + "kbps " + "downBw:" + downFrom+ "kbps");
						nodeInfo.setBandwidth(upTo);
					} else {
						upTo = -1;
					}
				}
			}
			// Both -1 and a cached upload below 1000 lead to a new measurement.
			if (upTo < 1000) {
				for (int i = 0; i <supporters.length; i++) {
					try {
						InetSocketAddress[] peer = null;
						PeerConnection client = null;
						try {
							client = new PeerConnection(supporters[i], Config.treePort, nodeInfo.getPrivateAddress().getAddress());
							peer = client.getPeers(1, false);
						} catch (IOException e) {
							logger.info("couldnt access supporter server:" + supporters[i]);
							client = null;
						}
						if ((peer != null) && (peer.length > 0)) {
							for (int j = 0; j < peer.length; j++) {
								try {
									logger.info("try to measure bandwidth from supporter:" + peer[j]);
									PeerConnection peerCon = new PeerConnection(peer[j].getAddress(), peer[j].getPort(),
											nodeInfo.getPrivateAddress().getAddress());
									upTo = measureBandwidthOver(peerCon, nodeInfo);
									break;
								} catch (IOException ee)  {
									logger.info("failed to measure bandwidth from supporter:" + peer[j]);
									// A peer that could not be measured is reported to the server
									// for removal before the next peer is tried.
									client.requestDeletePeer(peer[j], false);
								}
							}
						}
						if (client != null) {
							client.requestClose();
						}
						
						// Only when no peer gave a figure is the server itself measured; after
						// that attempt the loop ends. If that attempt throws, the next server is
						// tried.
						if (upTo < 0) {
							// from bandwidth server
							logger.info("try to measure bandwidth from server");
							PeerConnection peerCon = new PeerConnection(supporters[i], Config.treePort, 
									nodeInfo.getPrivateAddress().getAddress());
							upTo = measureBandwidthOver(peerCon, nodeInfo);

							if (Config.alertOn && upTo < 0) {
								BalloonTray.showMessage(Messages.alertLowNetwork);
							}
							break;
						}
					} catch (IOException e) {
						e.printStackTrace();
						logger.info("couldnt measure bandwidth:" + e + " address:" + supporters[i]);
					}
				}
			}
			
			nodeInfo.setBandwidth(upTo);
			return upTo;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Download is measured before upload; the download figure becomes the slot, the upload figure
	 * the bandwidth and the return value. Both are truncated to int.
	 */
	private int measureBandwidthOver(PeerConnection peer, NodeInfo nodeInfo) throws IOException{
		int downBw = (int)peer.measureDownloadSpeed(false);
		logger.info("success to measure down bandwidth. DOWN BW: " + downBw + "kbps");
		int upBw = (int)peer.measureUploadSpeed(true);
		logger.info("success to measure up bandwidth. UP BW: " + upBw + "kbps");
		
		nodeInfo.setSlot(downBw);
		nodeInfo.setBandwidth(upBw);
		return upBw;
	}
	

	/**
	 * 1500 in simulation mode, otherwise the native reading; -1 if the native library cannot be
	 * linked.
	 */
	private int getCpuSpeed() {
		if (Config.simulationMode) {
			return 1500;
		}
		try {
			return CPUInfo.getCPUSpeed();

		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			logger.warning("couldnt measure CPU.");
		}
		return -1;
	}
	
	/**
	 * Sends the error code with the user type and node id; nothing is sent in simulation mode.
	 */
	private void reportError(int userType, String id, String code) {
		if (Config.simulationMode) {
			return;
		}
		
		LogSender.sendLog(userType, id, code);
	}
	
	
	/**
	 * Handoff between setup and NetworkChecker: port and success are written by the checker before
	 * done is set under this object's monitor.
	 */
	private class CheckResult {
		int port;
		boolean done = false;
		boolean success = false;
	}
	private class AddressPair {
		InetAddress globalAddress;
		InetAddress localAddress;
		AddressPair(InetAddress global, InetAddress local) {
			this.globalAddress = global;
			this.localAddress = local;
		}
	}
	/**
	 * Looks up the public address as seen from one bind address on its own thread and reports back
	 * through the outer class's shared fields and lock.
	 */
	private class GlobalAddressChecker implements Runnable {
		Thread worker;
		InetSocketAddress[] supporters;
		InetAddress localAddress;
		Object lock;
		
		GlobalAddressChecker(Object lock, InetSocketAddress[] supporters, InetAddress localAddress) {
			this.lock = lock;
			this.supporters = supporters;
			this.localAddress = localAddress;
		}
		
		public void start() {
			if (worker == null) {
				worker = new Thread(this);
				worker.setName("GIP Checker");
				worker.start();
			}
		}
		
		public void stop() {
			if (worker != null) {
				worker.interrupt();
			}
			worker = null;
		}
		
		public void run() {
			try {
				
				System.out.println("#################### check :" + localAddress + " #####################");
				InetAddress address = findGlobalAddress(supporters, localAddress);
				if (address != null) {
					globalAddressResult = new AddressPair(address, localAddress);
				}
			} catch (Exception e) {
			} finally {
				// Runs even when the lookup throws, so finishedCount always rises and setup cannot
				// wait forever on a dead checker.
				synchronized (lock) {
					lock.notify();
					finishedCount++;
				}
			}
		}
	}
	/**
	 * Decides reachability on its own thread: maps a port by UPnP when the private address is
	 * site-local, then asks supporters whether an inbound connection to that port gets through.
	 */
	private class NetworkChecker implements Runnable {
		private Thread worker;
		private NodeInfo nodeInfo;
		private CheckResult result;
		private InetSocketAddress[] supporters;
		
		NetworkChecker(CheckResult result, NodeInfo nodeInfo, InetSocketAddress[] supporters) {
			this.supporters = supporters;
			this.result = result;
			this.nodeInfo = nodeInfo;
		}
		
		public void start() {
            if (worker == null) {
               worker = new Thread(this);
               worker.setName("NetworkChecker");
               worker.start();
            }
         }
        
         public void stop() {
            if (worker != null) {
            	worker.interrupt();
               worker = null;
            }
         }
        
         public void run() {
        	 logger.info("check network...");
        	 try {
        		 int externalPort = 0;
	        		 
        		if (this.nodeInfo.getPrivateAddress().getAddress().isSiteLocalAddress()) {
        			// try open port by upnp
        			UPnPController upnp = UPnPFactory.getController();
        			if (upnp != null) {
        				logger.info("try to open NAT by UPNP ..");
		        		// Up to three external ports are tried, all mapped to the private port;
		        		// with private port 7000 that is 7000, 7001 and 7002.
		        		for (int i = 0; i < 3; i++) {
		    				int exPort = this.nodeInfo.getPrivateAddress().getPort() + i;
		    				if (upnp.addPortMapping(UPnPController.PROTOCOL_TCP, exPort, this.nodeInfo.getPrivateAddress().getPort(), 0)) {
		    					logger.info("open port by UPNP. exPort" + exPort + " innerPort:" + this.nodeInfo.getPrivateAddress().getPort());
		    					externalPort = exPort;
		    					break;
		    				} else {
		    					logger.info("failed open port..");
		    				}
		    			}
        			}
        		}

        		// Without a mapping the private port itself is probed and later used as the public
        		// port.
        		if (externalPort == 0) {
        			// couldnt open port
        			externalPort = this.nodeInfo.getPrivateAddress().getPort();
        		}
        		this.result.port =  externalPort;
        		
        		
        		PortProbe portProbe = new PortProbe();
        	    try {
        	    	// Supporters are tried in order; the first that answers sets PASS or PORT0 and
        	    	// ends the loop, and only the last one's IOException is rethrown.
        	    	for (int i = 0; i < supporters.length; i++) {
		        		try {
		        	    	boolean isPass = portProbe.awaitInboundConnection(supporters[i].getAddress(), supporters[i].getPort(),
		                            this.nodeInfo.getPrivateAddress().getPort(), externalPort,
		        											this.nodeInfo.getPrivateAddress().getAddress());
		        	    	
		        	    	if (isPass) {
		        	    		logger.info("NETWORK is PASS");
		        	    		this.nodeInfo.setNetwork(NodeInfo.PASS);
		        	    	} else {
		        	    		logger.info("NETWORK is PORT0");
		        	    		this.nodeInfo.setNetwork(NodeInfo.PORT0);
		        	    	}
		        	    	break;
		        	    	
		        		} catch (IOException e) {
		        			if (i == supporters.length - 1) throw e;
		        		}
        	    	}
        		} catch (IOException e) {
        			logger.severe("failed to init ... reason: failed to check my network");
        			// Returning here leaves success false, and the finally block still marks done
        			// so setup stops waiting.
        			return;
        		} catch (NoSuchService e) {
        			logger.severe("failed to init ... reason: failed to check my network");
        			return;
        		}
        		
        	    this.result.port = externalPort;
        		this.result.success = true;
        	 } catch (Exception e) {
        		 this.result.success = false;
        	 } finally {
        		synchronized (this.result) {
        			this.result.done = true;
        			this.result.notify();
        		}
        	}
         }
	}
}
