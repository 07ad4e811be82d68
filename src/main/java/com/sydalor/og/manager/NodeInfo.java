/*
 * Mutable record of a node's route id, private and global socket addresses, network kind, slot,
 * bandwidth and CPU figures, which toString renders as a multi-line summary.
 */
package com.sydalor.og.manager;

import com.sydalor.og.routing.NodeId;

import java.net.InetSocketAddress;

public class NodeInfo {

	/**
	 * Network kinds stored in network; toString names only these three and prints no label for any
	 * other byte value.
	 */
	public static final byte UNKNOWN = 0;
	public static final byte PORT0 = 1;
	public static final byte PASS = 2;

	private InetSocketAddress privateAddress;
	private InetSocketAddress globalAddress;
	private byte network = UNKNOWN;
	private int slot;
	private int bandwidth;
	private int cpu;
	private NodeId route;

	/**
	 * The route is the only field set here; addresses stay null and the numbers stay 0 until their
	 * setters run.
	 */
	public NodeInfo(NodeId route) {
		super();
		this.route = route;
	}

	public NodeId getRoute() {
		return route;
	}

	public void setGlobalAddress(InetSocketAddress globalAddress) {
		this.globalAddress = globalAddress;
	}

	public InetSocketAddress getGlobalAddress() {
		return globalAddress;
	}

	public void setPrivateAddress(InetSocketAddress privateAddress) {
		this.privateAddress = privateAddress;
	}

	public InetSocketAddress getPrivateAddress() {
		return privateAddress;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public int getCpu() {
		return cpu;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}

	public byte getNetwork() {
		return network;
	}

	public void setNetwork(byte network) {
		this.network = network;
	}

	@Override
	public String toString() {
		String s = "Global Address:" + globalAddress + "\n";
		s += "Private Address:" + privateAddress + "\n";
		switch (network) {
		case NodeInfo.UNKNOWN:
			s += "NETWORK:UNKNOWN";
			break;
		case NodeInfo.PORT0:
			s += "NETWORK:PORT0";
			break;
		case NodeInfo.PASS:
			s += "NETWORK:PASS";
			break;
		}
		s += "\n";
		// The kbps and MHz units are only labels; the stored ints are printed exactly as given.
		s += "BW:" + bandwidth + "kbps\n";
		s += "CPU:" + cpu + "MHz";
		return s;
	}
}
