/*
 * Settings event carrying down and up bandwidth, a port, a security flag, the tree and rescue
 * server hosts and ports, and an agent name. It has no setters, and every getter is
 * package-private, so only code in this package can read it.
 */
package com.sydalor.og.manager;

/**
 * 各種設定情報を含むクラス。イベントとして扱う。<br>
 *
 */
public class ChannelConfig extends ManagerEvent {
	private int downBandwidth = -1;
	private int upBandwidth = 0;
	private int port = 0;
	private boolean secure = false;
	private  String host;
	private int treePort;
	private String rescueHost;
	private String treeHost;
	private int rescuePort;
	private String name = null;
			
	/**
	 * Assigns all ten fields, so the initial values in the declarations, such as -1 for down
	 * bandwidth, never survive construction.
	 */
	public ChannelConfig(int down, int up, int port, boolean isSecure,
			String host,int treePort, String rescueHost, String treeHost, int rescuePort,
			String agentName) {
		this.downBandwidth = down;
		this.upBandwidth = up;
		this.port = port;
		this.secure = isSecure;
		this.host = host;
		this.treePort = treePort;
		this.rescueHost = rescueHost;
		this.treeHost = treeHost;
		this.rescuePort = rescuePort;
		this.name = agentName;
	}
	
	int getDownBandwidth() {
		return downBandwidth;
	}
	int getUpBandwidth() {
		return upBandwidth;
	}
	int getPort() {
		return port;
	}
	boolean isSecure() {
		return secure;
	}
	String getHost() {
		return host;
	}
	int getTreePort(){
		return treePort;
	}
	String getRescueHost(){
		return rescueHost;
	}
	String getTreeHost(){
		return treeHost;
	}
	int getRescuePort(){
		return rescuePort;
	}
	String getName(){
	    return name;
	}
}
