/*
 * Stand-in for the CyberLink UPnP library (org.cybergarage.upnp), which no registry serves here:
 * only the members that DeviceDiscovery uses. No GENA events are received by this stand-in.
 */
package org.cybergarage.upnp.event;

public interface EventListener {
	public void eventNotifyReceived(String uuid, long seq, String service, String value);
}
