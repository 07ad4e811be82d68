/*
 * Builds the byte bodies of three UPnP SOAP requests: asking the gateway for its external IP
 * address, adding a port mapping, and deleting one. Each builder first turns the mode flag into a
 * service type and returns null for any value other than MODE_WAN_PPP_CONNECTION or
 * MODE_WAN_IP_CONNECTION. It then wraps one action element, whose namespace ends in that service
 * type, in a fixed SOAP envelope. The methods are static, share no mutable state and can be called
 * in any order. Nothing here sends the body.
 */
package com.sydalor.og.p2p.upnp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * UPnP SOAPメッセージを構築するためのクラス
 *
 */
class UpnpSoapBuilder {

	/**
	 * 接続するService typeを"WANIPConnection:1"に指定したことを示すためのフラグ.
	 * 内部的に使う.
	 */
	public static final int MODE_WAN_IP_CONNECTION = 1;

	/**
	 * 接続するService typeを"WANPPPConnection:1"に指定したことを示すためのフラグ.
	 * 内部的に使う.
	 */
	public static final int MODE_WAN_PPP_CONNECTION = 2;

	/**
	 * WANPPPConnectionのService Type
	 */
	private static final String PPP_SERVICE_TYPE = "WANPPPConnection:1";

	/**
	 * WANIPConnectionのService Type
	 */
	private static final String IP_SERVICE_TYPE = "WANIPConnection:1";

	/**
	 * 本アプリケーションを表す記述子
	 */
	private static final String APP_DESCRIPTION = "Sydalor";

	/**
	 * グローバルIPアドレスを問い合わせるSOAPメッセージを構築、返却する.
	 *
	 * @param mode
	 *            WANPPPConnection("WANPPPConnection:1")を指定する場合にはMODE_WAN_PPP_CONNECTIONを,
	 *            WANIPConnection("WANIPConnection:1")を指定する場合にはMODE_WAN_IP_CONNECTIONを指定する.
	 * @return リクエストのボディ
	 */
	public static final byte[] buildGetExternalIpAddressRequest(int mode) {
		// Mode 2 selects the PPP service type and mode 1 the IP one; for example, mode 1 gives the
		// namespace urn:schemas-upnp-org:service:WANIPConnection:1.
		String serviceType;
		if (mode == MODE_WAN_PPP_CONNECTION) {
			serviceType = PPP_SERVICE_TYPE;
		} else if (mode == MODE_WAN_IP_CONNECTION) {
			serviceType = IP_SERVICE_TYPE;
		} else {
			// Unlike the other two builders, an unknown mode returns null here without printing
			// anything, so callers must check for null.
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// The GetExternalIPAddress element has no child elements; only its namespace changes with
		// the mode.
		buf
				.append("<?xml version=\"1.0\"?>")
				.append(
						"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
				.append("<SOAP-ENV:Body>")
				.append(
						"<m:GetExternalIPAddress xmlns:m=\"urn:schemas-upnp-org:service:")
				.append(serviceType).append("\">").append("</").append(
						"m:GetExternalIPAddress>").append("</SOAP-ENV:Body>")
				.append("</SOAP-ENV:Envelope>");
		// getBytes() with no argument encodes with the platform default charset; the fixed markup
		// itself is ASCII.
		return buf.toString().getBytes();
	}

	/**
	 * ポートマッピングを設定するSOAPメッセージを構築、返却する.
	 *
	 * @param mode
	 *            WANPPPConnection("WANPPPConnection:1")を指定する場合にはMODE_WAN_PPP_CONNECTIONを,
	 *            WANIPConnection("WANIPConnection:1")を指定する場合にはMODE_WAN_IP_CONNECTIONを指定する.
	 * @param protocol
	 *            プロトコル("TCP"または"UDP")
	 * @param externalPort
	 *            外部ポート(1-65535)
	 * @param internalPort
	 *            内部ポート(1-65535)
	 * @param leaseDuration
	 *            マッピング継続時間(秒:0の場合は無制限)
	 * @return リクエストのボディ
	 */
	public static final byte[] buildAddPortMappingRequest(int mode,
			String protocol, int externalPort, int internalPort,
			int leaseDuration) {
		String serviceType = "";
		String description = "";
		if (mode == MODE_WAN_PPP_CONNECTION) {
			serviceType = PPP_SERVICE_TYPE;
		} else if (mode == MODE_WAN_IP_CONNECTION) {
			serviceType = IP_SERVICE_TYPE;
		} else {
			// An unsupported mode is reported on standard output and yields null.
			System.out.println("指定されたモードはサポートされていません");
			return null;
		}
		// The local host's address is sent as NewInternalClient, the internal host the gateway
		// maps the external port to.
		String myAddress = "";
		try {
			// If the local host name cannot be resolved, a message goes to standard error and the
			// method returns null, so no request is built.
			InetAddress g = InetAddress.getLocalHost();
			myAddress = g.getHostAddress();
		} catch (UnknownHostException ex) {
			System.err.println("マシンアドレスを取得できません");
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// Arguments are appended as text: externalPort 8080, protocol "TCP" and leaseDuration 0
		// give
		// <NewExternalPort>8080</NewExternalPort><NewProtocol>TCP</NewProtocol>...<NewLeaseDuration>0</NewLeaseDuration>.
		// NewRemoteHost stays empty and NewEnabled is always 1.
		buf
				.append("<?xml version=\"1.0\"?>")
				.append(
						"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
				.append("<SOAP-ENV:Body>")
				.append(
						"<m:AddPortMapping xmlns:m=\"urn:schemas-upnp-org:service:")
				.append(serviceType).append("\">").append(
						"<NewRemoteHost></NewRemoteHost>").append(
						"<NewExternalPort>").append(externalPort).append(
						"</NewExternalPort>").append("<NewProtocol>").append(
						protocol).append("</NewProtocol>").append(
						"<NewInternalPort>").append(internalPort).append(
						"</NewInternalPort>").append("<NewInternalClient>")
				.append(myAddress).append("</NewInternalClient>").append(
						"<NewEnabled>1</NewEnabled>").append(
						"<NewPortMappingDescription>").append(APP_DESCRIPTION)
				.append("</NewPortMappingDescription>").append(
						"<NewLeaseDuration>").append(leaseDuration).append(
						"</NewLeaseDuration>").append("</m:AddPortMapping>")
				.append("</SOAP-ENV:Body>").append("</SOAP-ENV:Envelope>");
		return buf.toString().getBytes();
	}

	/**
	 * ポートのマッピングを削除するSOAPメッセージを構築、返却する.
	 *
	 * @param mode
	 *            WANPPPConnection("WANPPPConnection:1")を指定する場合にはMODE_WAN_PPP_CONNECTIONを,
	 *            WANIPConnection("WANIPConnection:1")を指定する場合にはMODE_WAN_IP_CONNECTIONを指定する.
	 * @param protocol
	 *            プロトコル("TCP"または"UDP")
	 * @param externalPort
	 *            外部ポート(1-65535)
	 */
	public static final byte[] buildDeletePortMappingRequest(int mode,
			String protocol, int externalPort) {
		String serviceType = "";
		String description = "";
		if (mode == MODE_WAN_PPP_CONNECTION) {
			serviceType = PPP_SERVICE_TYPE;
		} else if (mode == MODE_WAN_IP_CONNECTION) {
			serviceType = IP_SERVICE_TYPE;
		} else {
			System.out.println("指定されたモードはサポートされていません");
			return null;
		}

		StringBuilder buf = new StringBuilder();
		// A mapping to delete is named only by the empty remote host, the external port and the
		// protocol, so these must equal the values used when it was added.
		buf
				.append("<?xml version=\"1.0\"?>")
				.append(
						"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
				.append("<SOAP-ENV:Body>")
				.append(
						"<m:DeletePortMapping xmlns:m=\"urn:schemas-upnp-org:service:")
				.append(serviceType).append("\">").append(
						"<NewRemoteHost></NewRemoteHost>").append(
						"<NewExternalPort>").append(externalPort).append(
						"</NewExternalPort>").append("<NewProtocol>").append(
						protocol).append("</NewProtocol>").append(
						"</m:DeletePortMapping>").append("</SOAP-ENV:Body>")
				.append("</SOAP-ENV:Envelope>");
		return buf.toString().getBytes();
	}
}
