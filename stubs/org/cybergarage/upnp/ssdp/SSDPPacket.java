/*
 * Stand-in for the CyberLink UPnP library (org.cybergarage.upnp), which no registry serves here:
 * one received SSDP datagram (an M-SEARCH, a NOTIFY or a search answer), parsed from its text.
 */
package org.cybergarage.upnp.ssdp;

public class SSDPPacket {

	private String text;

	public SSDPPacket(byte[] data, int length) {
		text = new String(data, 0, length);
	}

	public boolean isDiscover() {
		return text.startsWith("M-SEARCH");
	}

	public boolean isAlive() {
		return "ssdp:alive".equalsIgnoreCase(getHeader("NTS"));
	}

	public boolean isByeBye() {
		return "ssdp:byebye".equalsIgnoreCase(getHeader("NTS"));
	}

	public String getLocation() {
		return getHeader("LOCATION");
	}

	private String getHeader(String name) {
		String[] lines = text.split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
				return lines[i].substring(colon + 1).trim();
			}
		}
		return "";
	}
}
