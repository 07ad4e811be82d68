/*
 * Stand-in for the CyberLink UPnP library (org.cybergarage.upnp), which no registry serves here:
 * only the members that DeviceDiscovery uses.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface NotifyListener {
	public void deviceNotifyReceived(SSDPPacket ssdpPacket);
}
