/*
 * Builds and caches one UPnPController for the local router. The first call starts SSDP discovery,
 * waits for a device description location, downloads the description, and looks for a
 * WANIPConnection service, then for WANPPPConnection. The controlURL of the first match becomes
 * the controller's target. Later calls return the cached instance, while a failed attempt caches
 * nothing, so the next call repeats discovery.
 */
package com.sydalor.og.p2p.upnp;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.util.HTTPGet;

import java.io.IOException;

import org.w3c.dom.Element;

public class UPnPFactory {
	
	private static LogSink logger = LogHolder.getLogger();
	
	private static UPnPController controller;
	
	public static UPnPController getController() throws InterruptedException {
		if (controller != null) {
			return controller;
		}

		DeviceDiscovery disc = new DeviceDiscovery();
		disc.start();
		String location = null;
		
		try {
			// The loop runs once, so discovery waits at most 5000 ms, and an empty location counts
			// as not found.
			for (int i = 0; i < 1; i++) {
				location = disc.waitForLocation(5000);
				if (location != null && location.equals("") == false) {
					break;
				}
			}

			if (location == null || location.equals("")) {
				logger.info("upnp time out");
				return null;
			}
			
			final HTTPGet http = new HTTPGet();
			
			//HTTPGetクラスから、XML文字列(byte[])を取得する
			byte[] rec = http.fetchBytes(location);
							
			XmlDescriptionParser xmlParse = new XmlDescriptionParser(XmlDescriptionParser.TYPE_IP);
			xmlParse.parseBytes(rec);
			
			Element serviceElement = xmlParse.findFirstService();
			if (serviceElement != null) {
				String controlURL = xmlParse.getTagText(serviceElement, "controlURL");
				if (controlURL.startsWith("http://") == false) {
					String [] list= location.split("/");
					controlURL = "http://" + list[2] + controlURL;
				}
				controller = new UPnPController(controlURL, UPnPController.CONNECTION_IP);
				return controller;
				
			} else {
				
				// We failed to find any IP devices.  So now try to find
				// a PPP type device instead of using the IP type device.
				xmlParse = new XmlDescriptionParser(XmlDescriptionParser.TYPE_PPP);
				xmlParse.parseBytes(rec);  
				serviceElement = xmlParse.findFirstService();
				if (serviceElement != null) {
					String controlURL = xmlParse.getTagText(serviceElement, "controlURL");
					
					if (controlURL.startsWith("http://") == false) {
						String [] list= location.split("/");
						controlURL = "http://" + list[2] + controlURL;
					}
								
					controller = new UPnPController(controlURL, UPnPController.CONNECTION_PPP);
					return controller;
				}
				return null;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			controller = null;
			return null;
		} finally {
			// The control point is stopped on every path, including the early returns.
			disc.stop();
		}
	}
	
	public static void main(String[] args) {
		UPnPController upnp = null;
		try
		{
			upnp=UPnPFactory.getController();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	
		if(upnp != null){
			logger.info("CREATE UPNPCONTROLER");
			logger.info(upnp.getExternalIp());
		}else{
			logger.info("COULDNT CREATE UPNPCONTROLER");
		}
		System.exit(0);	
	}
	
}
