/*
 * Stand-in for the CyberLink UPnP library (org.cybergarage.upnp), which no registry serves here:
 * the members DeviceDiscovery calls. start() sends an SSDP M-SEARCH for an Internet gateway to
 * 239.255.255.250:1900 and hands each answer, and each NOTIFY heard on the multicast group, to the
 * listeners; stop() ends that.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class ControlPoint {

	private static final String SSDP_ADDRESS = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	private static final String SEARCH = "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: 239.255.255.250:1900\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 3\r\n"
			+ "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";

	private List notifyListeners = new ArrayList();
	private List searchListeners = new ArrayList();
	/**
	 * Listeners are stored but never called here, whereas the CyberLink ControlPoint delivers
	 * subscribed GENA event notifications to them.
	 */
	private List eventListeners = new ArrayList();
	private DatagramSocket searchSocket;
	private MulticastSocket notifySocket;

	public void addNotifyListener(NotifyListener l) {
		notifyListeners.add(l);
	}

	public void addSearchResponseListener(SearchResponseListener l) {
		searchListeners.add(l);
	}

	public void addEventListener(EventListener l) {
		eventListeners.add(l);
	}

	/**
	 * Only hands raw SSDP packets to the listeners and keeps no device list, unlike CyberLink,
	 * whose start also builds its device list from the answers.
	 */
	public boolean start() {
		try {
			InetAddress group = InetAddress.getByName(SSDP_ADDRESS);
			notifySocket = new MulticastSocket(SSDP_PORT);
			notifySocket.joinGroup(group);
			listen(notifySocket, false);
			searchSocket = new DatagramSocket();
			listen(searchSocket, true);
			byte[] search = SEARCH.getBytes();
			searchSocket.send(new DatagramPacket(search, search.length, group, SSDP_PORT));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			stop();
			return false;
		}
	}

	public boolean stop() {
		if (searchSocket != null) {
			searchSocket.close();
		}
		if (notifySocket != null) {
			notifySocket.close();
		}
		return true;
	}

	private void listen(final DatagramSocket socket, final boolean answers) {
		Thread t = new Thread("SSDP " + (answers ? "search" : "notify")) {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						SSDPPacket packet = new SSDPPacket(p.getData(), p.getLength());
						for (int i = 0; i < (answers ? searchListeners : notifyListeners).size(); i++) {
							if (answers) {
								((SearchResponseListener) searchListeners.get(i)).deviceSearchResponseReceived(packet);
							} else {
								((NotifyListener) notifyListeners.get(i)).deviceNotifyReceived(packet);
							}
						}
					}
				} catch (IOException closed) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
