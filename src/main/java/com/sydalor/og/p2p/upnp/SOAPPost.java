/*
 * Sends one SOAP action to a router's control URL as an HTTP POST and turns the reply into a
 * string. The reply body is read fully, given an XML declaration if it lacks one, and parsed with
 * XmlDescriptionParser. It is then searched for NewExternalIPAddress to pick the return value.
 */
package com.sydalor.og.p2p.upnp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Handles the SOAP POST'ing
* with HttpConnection
*/
class SOAPPost {
	/**
	* Posts a SOAP request.
	*
	* @param controlUrl The control URL of the router.
	* @param actionUrn The SOAP action.
	* @param reqDoc The body of the SOAP message.
	*
	* @return The external IP address if the response contains one,
	* "true" if it does not, or "false"/"false1" on failure.
	*/
	public String post(String controlUrl, String actionUrn, byte[] reqDoc) {
		String returnXml = null;
		URL url = null;
		HttpURLConnection con = null;
		
		// サービスSOAPアドレスからURLオブジェクトを取得
		try {
			url = new URL(controlUrl);
		}catch (MalformedURLException e) {
			e.printStackTrace();
			// "false1" lets a caller tell a malformed URL apart from the "false" returned for
			// connection and reply failures.
			return "false1";
		}

		try {
			// URLオブジェクトからひらくHttpURLConnectionオブジェクトを取得
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setReadTimeout(3000);
			con.setRequestProperty("SOAPAction", actionUrn);
			con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			con.setRequestMethod("POST");
		}catch (ProtocolException e) {
			e.printStackTrace();
			return "false";
		}catch(IOException e){
			e.printStackTrace();
			return "false";
		}
		
		try {		
 			// Closing the output stream completes the request body before the reply is read.
 			// getInputStream throws for an HTTP error status, and the catch turns that into
 			// "false".
 			BufferedOutputStream out =new BufferedOutputStream(con.getOutputStream());
  			out.write(reqDoc);
  			out.close();
			BufferedInputStream in =new BufferedInputStream(con.getInputStream());
			Vector bufArray = new Vector();
			Vector numArray = new Vector();
			// Each read fills a fresh 1024-byte buffer, stored with its byte count, because a read
			// may return fewer bytes than the buffer holds.
			for (;;) {
				byte buf[] = new byte[1024];
				
				int num = in.read(buf);
				if (num == -1) {
					break;
				}
				bufArray.add(buf);
				numArray.add(new Integer(num));
			}

			int total = 0;
			for (Enumeration en = numArray.elements(); en.hasMoreElements(); ) {
				Integer num = (Integer) en.nextElement();
				total += num.intValue();
			}
			// The chunks are copied in order into one array sized by the summed counts: reads of
			// 1024 and 300 bytes give a 1324-byte array.
			byte rec[] = new byte[total];
			int index = 0;
			Enumeration ben = bufArray.elements();
			for (Enumeration nen = numArray.elements(); ben.hasMoreElements(); ) {
				byte buf[] = (byte[]) ben.nextElement();
				Integer num = (Integer) nen.nextElement();
				for (int i = 0; i < num.intValue(); i++) {
					rec[index++] = buf[i];
				}
			}
						
			in.close();
			con.disconnect();

			// The bytes are decoded with the platform default charset.
			returnXml = new String(rec);
			
			if (returnXml.startsWith("<?xml version=") == false) {
				returnXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + returnXml;
				// trim removes only trailing whitespace here, since the string now starts with the
				// declaration.
				returnXml = returnXml.trim();
				rec = returnXml.getBytes();
			}
																
			XmlDescriptionParser xmlParser = new XmlDescriptionParser();
			xmlParser.parseBytes(rec);
			
			Element wanElement = xmlParser.findExternalIpElement();

			// UPnPController counts this "true" as success for its port mapping calls.
			if (wanElement == null) {
				return "true";
			}
			
			Node ip = wanElement.getFirstChild();
			return ip.getNodeValue();
 			
		}catch (Exception e){
			e.printStackTrace();
			con.disconnect();
			return "false";
		}			
	}

	public static void main(String[] args) {
		UPnPController upnp = new UPnPController("http://192.168.1.1:2869/UD/?5", 1);
		upnp.getExternalIp();

		upnp.addPortMapping(UPnPController.PROTOCOL_UDP, 4532, 3245, UPnPController.DEFAULT_LEASE_DURATION);
		upnp.deletePortMapping(UPnPController.PROTOCOL_UDP, 4532);
	}
}
