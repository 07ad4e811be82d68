/*
 * Checks UPnP support against a local Router on the shared test network. The controller must
 * report the router's external IP, map a free TCP port, refuse a second mapping of the same
 * external port and delete the first. A truncated device description must make the XML parser
 * throw IOException.
 */
package com.sydalor.og.p2p.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.IOException;

import org.junit.Test;

import standin.Router;

/**
 * Needs the private network of ../shared/netns (this node 10.0.0.2, the router 10.0.0.1):
 * .ci/run runs it there with -Dupnp=true.
 */
public class UPnPTest {

	@Test
	public void routerIsFoundAndMapsFreePortsOnly() throws Exception {
		// Boolean.getBoolean reads the system property upnp, so without -Dupnp=true the test is
		// skipped rather than failed.
		assumeTrue(Boolean.getBoolean("upnp"));
		Router router = new Router("10.0.0.1", 2869, "198.51.100.7");
		router.start();
		try {
			UPnPController upnp = UPnPFactory.getController();
			assertEquals("198.51.100.7", upnp.getExternalIp());
			assertTrue(upnp.addPortMapping(UPnPController.PROTOCOL_TCP, 5000, 5000, 0));
			// The external port 5000 is the same and only the internal port differs, yet the
			// router keys mappings by protocol and external port, so this is refused.
			assertFalse(upnp.addPortMapping(UPnPController.PROTOCOL_TCP, 5000, 5001, 0));
			assertTrue(upnp.deletePortMapping(UPnPController.PROTOCOL_TCP, 5000));
		} finally {
			router.stop();
		}
	}

	@Test(expected = IOException.class)
	public void aMalformedDescriptionIsAnError() throws Exception {
		new XmlDescriptionParser().parseBytes("<root><device>".getBytes());
	}
}
