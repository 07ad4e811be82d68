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
	
	private int connectionType = CONNECTION_IP;

	private SOAPPost soapPost;

	private String controlUrl;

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

	public String getExternalIp() {
		String reqDoc = null;
		byte[] rec = null;
		if (connectionType == 1){
			reqDoc = IP_GET_EXTERNAL_IP_ACTION;
			rec = UpnpSoapBuilder.buildGetExternalIpAddressRequest(CONNECTION_IP);
		}
		else {
			reqDoc = PPP_GET_EXTERNAL_IP_ACTION;
			rec = UpnpSoapBuilder.buildGetExternalIpAddressRequest(CONNECTION_PPP);
		}
		String ret = soapPost.post(controlUrl, reqDoc , rec);
		return ret;
	}
	
	public boolean addPortMapping(int protocol, int extPort, int inPort, int leaseDuration) {
		
		String reqDoc = null;
		byte[] rec = null;
		String strProtocol = null;
		
		if(protocol == PROTOCOL_TCP) {
			strProtocol = TCP_NAME;
		} else if(protocol == PROTOCOL_UDP) {
			strProtocol = UDP_NAME;
		} else {
			return false;
		}
		
		
		if (connectionType == 1) { // CONNECTION_IP
			reqDoc = IP_ADD_MAPPING_ACTION;
			rec = UpnpSoapBuilder.buildAddPortMappingRequest(CONNECTION_IP, strProtocol, extPort, inPort, leaseDuration);
		} else { //CONNECTION_PPP
			reqDoc = PPP_ADD_MAPPING_ACTION;
			rec = UpnpSoapBuilder.buildAddPortMappingRequest(CONNECTION_PPP, strProtocol, extPort, inPort, leaseDuration);
		}

		String ret = soapPost.post(controlUrl, reqDoc, rec);
		if (ret.equals("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean deletePortMapping(int protocol, int extPort) {
		String reqDoc = null;
		String strProtocol = null;
		byte rec[] = null;
		
		if(protocol == PROTOCOL_TCP) {
			strProtocol = TCP_NAME;
		} else if(protocol == PROTOCOL_UDP) {
			strProtocol = UDP_NAME;
		} else {
			return false;
		}
		
		
		if (connectionType == 1){ // CONNECTION_IP
			reqDoc = IP_DELETE_MAPPING_ACTION;
			rec = UpnpSoapBuilder.buildDeletePortMappingRequest(CONNECTION_IP, strProtocol, extPort);
		} else { //CONNECTION_PPP
			reqDoc = PPP_DELETE_MAPPING_ACTION;
			rec = UpnpSoapBuilder.buildDeletePortMappingRequest(CONNECTION_PPP, strProtocol, extPort);
		}
		String ret = soapPost.post(controlUrl, reqDoc, rec);
		
		if (ret.equals("true")) {
			return true;
		}
		
		return false;
	}
}
