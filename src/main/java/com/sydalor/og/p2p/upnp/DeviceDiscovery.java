/*
 * Listens through a UPnP control point for SSDP alive notifications and search responses. It
 * stores the location URL each one carries and wakes a thread blocked in waitForLocation. The
 * constructor registers the instance as its own listener for all three callback kinds.
 */
package com.sydalor.og.p2p.upnp;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DeviceDiscovery extends ControlPoint implements NotifyListener,
		EventListener, SearchResponseListener {

	/**
	 * Holds the most recent location; each later packet overwrites it.
	 */
	private String location;
	private Object lock = new Object();

	private void setLocation(String location) {
		this.location = location;
		synchronized (this.lock) {
			this.lock.notify();
		}

	}

	public String getLocation() {
		return this.location;
	}

	public String waitForLocation(int timeoutMillis) throws InterruptedException {
		synchronized (lock) {
			// A location found before this call is returned at once.
			if (location == null) lock.wait(timeoutMillis);
		}
		// After a timeout, location may still be null, and that null is returned.
		return location;
	}

	public DeviceDiscovery() {
		super();
		addNotifyListener(this);
		addSearchResponseListener(this);
		addEventListener(this);
	}

	/**
	 * Only alive notifications set the location; discover and byebye packets change nothing.
	 */
	public void deviceNotifyReceived(SSDPPacket ssdpPacket) {
		if (ssdpPacket.isDiscover() == true) {
			;
		} else if (ssdpPacket.isAlive() == true) {
			setLocation(ssdpPacket.getLocation());
		} else if (ssdpPacket.isByeBye() == true) {
			;
		}
	}

	public void eventNotifyReceived(String uuid, long seq, String service,
			String value) {
	}

	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
		setLocation(ssdpPacket.getLocation());
	}

}
