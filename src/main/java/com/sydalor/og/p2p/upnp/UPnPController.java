/*
 * Wraps three WAN connection actions for one router control URL: get external IP, add port mapping
 * and delete port mapping. Each call picks the action URN and SOAP body for the IP or PPP service
 * from connectionType, builds the body with UpnpSoapBuilder, and posts it through a single
 * SOAPPost. The mapping calls turn SOAPPost's string into a boolean, while the external IP call
 * returns it unchanged.
 */
package com.sydalor.og.p2p.upnp;

public class UPnPController {

	private static final String IP_ADD_MAPPING_ACTION = "urn:schemas-upnp-org:service:WANIPConnection:1#AddPortMapping";
	
	private static final String IP_DELETE_MAPPING_ACTION = "urn:schemas-upnp-org:service:WANIPConnection:1#DeletePortMapping";
	
	private static final String IP_GET_EXTERNAL_IP_ACTION = "urn:schemas-upnp-org:service:WANIPConnection:1#GetExternalIPAddress";
	
	private static final String PPP_ADD_MAPPING_ACTION = "urn:schemas-upnp-org:service:WANPPPConnection:1#AddPortMapping";
	
	private static final String PPP_DELETE_MAPPING_ACTION = "urn:schemas-upnp-org:service:WANPPPConnection:1#DeletePortMapping";

	private static final String PPP_GET_EXTERNAL_IP_ACTION = "urn:schemas-upnp-org:service:WANPPPConnection:1#GetExternalIPAddress";
	/** The default lease time. */
	public static final int DEFAULT_LEASE_DURATION = 10000;
	
	/** Connection type */
	public static final int CONNECTION_IP = 1;
	
	public static final int CONNECTION_PPP = 2;

	/** TCP protocol for port mapping */
	public static final int PROTOCOL_TCP = 1;
	
	/** UDP protocol for port mapping */
	public static final int PROTOCOL_UDP = 2;

	private static final String TCP_NAME = "TCP";
	
	private static final String UDP_NAME = "UDP";
	
	/**
	 * Only CONNECTION_IP selects the IP service; any other value, not just CONNECTION_PPP, falls
	 * into the PPP branches.
	 */
	private int connectionType = CONNECTION_IP;

	private SOAPPost soapPost;

	private String controlUrl;

	/**
	 * Package-private, so code in other packages obtains an instance through
	 * UPnPFactory.getController.
	 */
	UPnPController(String controlURL, int type) {
		connectionType = type;
		controlUrl = controlURL;
		soapPost = new SOAPPost();
	}

	public void setConnectionType(int type) {
		connectionType = type;
	}

	public void setControlUrl(String url) {
		controlUrl = url;
	}

	/**
	 * Returns SOAPPost's result as is: the address text when the reply has one, otherwise "true",
	 * "false" or "false1".
	 */
	public String getExternalIp() {
		String action = null;
		byte[] request = null;
		if (connectionType == CONNECTION_IP){
			action = IP_GET_EXTERNAL_IP_ACTION;
			request = UpnpSoapBuilder.buildGetExternalIpAddressRequest(CONNECTION_IP);
		}
		else {
			action = PPP_GET_EXTERNAL_IP_ACTION;
			request = UpnpSoapBuilder.buildGetExternalIpAddressRequest(CONNECTION_PPP);
		}
		return soapPost.post(controlUrl, action , request);
	}
	
	public boolean addPortMapping(int protocol, int extPort, int inPort, int leaseDuration) {
		
		String action = null;
		byte[] request = null;
		String strProtocol = null;
		
		// An unknown protocol returns false before anything is sent.
		if(protocol == PROTOCOL_TCP) {
			strProtocol = TCP_NAME;
		} else if(protocol == PROTOCOL_UDP) {
			strProtocol = UDP_NAME;
		} else {
			return false;
		}
		
		
		if (connectionType == CONNECTION_IP) {
			action = IP_ADD_MAPPING_ACTION;
			request = UpnpSoapBuilder.buildAddPortMappingRequest(CONNECTION_IP, strProtocol, extPort, inPort, leaseDuration);
		} else { //CONNECTION_PPP
			action = PPP_ADD_MAPPING_ACTION;
			request = UpnpSoapBuilder.buildAddPortMappingRequest(CONNECTION_PPP, strProtocol, extPort, inPort, leaseDuration);
		}

		String ret = soapPost.post(controlUrl, action, request);
		// Only the exact string "true" counts as success; an address in the reply, "false" or
		// "false1" all give false.
		if (ret.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean deletePortMapping(int protocol, int extPort) {
		String action = null;
		String strProtocol = null;
		byte request[] = null;
		
		if(protocol == PROTOCOL_TCP) {
			strProtocol = TCP_NAME;
		} else if(protocol == PROTOCOL_UDP) {
			strProtocol = UDP_NAME;
		} else {
			return false;
		}
		
		
		// Same IP or PPP choice as addPortMapping; the request carries only the protocol and
		// external port.
		if (connectionType == CONNECTION_IP) {
			action = IP_DELETE_MAPPING_ACTION;
			request = UpnpSoapBuilder.buildDeletePortMappingRequest(CONNECTION_IP, strProtocol, extPort);
		} else { //CONNECTION_PPP
			action = PPP_DELETE_MAPPING_ACTION;
			request = UpnpSoapBuilder.buildDeletePortMappingRequest(CONNECTION_PPP, strProtocol, extPort);
		}
		String ret = soapPost.post(controlUrl, action, request);
		
		if (ret.equals("true")) {
			return true;
		}
		
		return false;
	}
}
