package com.sydalor.og.manager;

/**
 * Event describing a server endpoint. Label and extra are fixed at construction, while the rest
 * can change through package-private setters.
 */
public class ServerEntry extends ManagerEvent {

	private int id = -1;
	private String name = null;
	private String host = null;
	private int localPort = 0;
	private int remotePort = 0;
	private final String label;
	private final String extra;

	/**
	 * constructor
	 * 
	 * @param id
	 * @param name
	 * @param remotePort
	 * @param host
	 * @param localPort
	 * @param label
	 * @param extra
	 */
	public ServerEntry(int id, String name, int remotePort, String host, int localPort,
			String label, String extra) {
		this.id = id;
		this.name = name;
		// A port of 0 means "derive from id". The remote port becomes 50000 + id % 1000, so id
		// 1234 gives 50234 and id -1 gives 49999.
		if (remotePort != 0) {
			this.remotePort = remotePort;
		} else {
			this.remotePort = 50000 + id % 1000;
		}
		// A null host falls back to localhost.
		if (host != null) {
			this.host = host;
		} else {
			this.host = "localhost";
		}

		if (localPort != 0) {
			this.localPort = localPort;
		} else {
			// The local default is 8000 + id % 1000, so id 1234 gives 8234.
			this.localPort = 8000 + id % 1000;
		}
		this.label = label;
		this.extra = extra;
	}

	/**
	 * Unlike the full constructor, remotePort is stored as given even when 0, and host is always
	 * localhost.
	 */
	public ServerEntry(int id, String name, int remotePort, String label, String extra) {
		this.id = id;
		this.name = name;
		this.remotePort = remotePort;
		this.host = "localhost";
		this.localPort = 8000 + id % 1000;
		this.label = label;
		this.extra = extra;
	}

	/**
	 * getName
	 * 
	 * @return return name
	 */
	String getName() {
		return name;
	}

	/**
	 * setName
	 * 
	 * @param name
	 */
	void setName(String name) {
		this.name = name;
	}

	/**
	 * getId
	 * 
	 * @return int
	 */
	int getId() {
		return id;
	}

	/**
	 * setId
	 * 
	 * @param id
	 */
	void setId(int id) {
		this.id = id;
	}

	/**
	 * getHost
	 * 
	 * @return return host
	 */
	String getHost() {
		return host;
	}

	/**
	 * setHost
	 * 
	 * @param host
	 */
	void setHost(String host) {
		this.host = host;
	}

	/**
	 * getLocalPort
	 * 
	 * @return return local port
	 */
	int getLocalPort() {
		return localPort;
	}

	/**
	 * setLocalPort
	 * 
	 * @param port
	 */
	void setLocalPort(int port) {
		this.localPort = port;
	}

	/**
	 * getRemotePort
	 * 
	 * @return int
	 */
	int getRemotePort() {
		return remotePort;
	}

	/**
	 * setRemotePort
	 * 
	 * @param remotePort
	 */
	void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public String getLabel() {
		return label;
	}

	public String getExtra() {
		return extra;
	}
}
