/*
 * Runs several Manager nodes in one JVM against the LabHosts services, and checks through the
 * ServiceServer's records where the tree places each node and which failure codes it reports. Each
 * node is started and then fed events: Bounds with its port and bandwidth, ChannelAddress for a
 * source, and Quad for a viewer joining a channel. Every node goes into managers, so tearDown
 * stops it and resets the Config modes the tests switch on. LabHosts and the service's records are
 * shared, so most tests use a channel number of their own and compare counts against a snapshot.
 */
package com.sydalor.og.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalor.og.Config;
import com.sydalor.og.LabHosts;
import com.sydalor.og.buffer.EncoderClient;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.MediaPlayer;

/**
 * Nodes joined as OGMain joins them (events into a Manager), against the lab hosts on loopback.
 */
public class NodeTest {

	/**
	 * Every Manager that node() starts, kept so tearDown can stop it.
	 */
	private List managers = new ArrayList();

	@Before
	public void setUp() throws Exception {
		LabHosts.start();
	}

	@After
	public void tearDown() {
		// Stops all nodes even when a test fails, so their threads and ports do not reach the next
		// test.
		for (int i = 0; i < managers.size(); i++) {
			((Manager) managers.get(i)).stop();
		}
		Config.serverMode = false;
		Config.noFailMode = false;
		Config.sakuraMode = false;
		Config.simulationMode = false;
		Config.syslogEnabled = false;
	}

	/**
	 * Starts the node before enqueueing its Bounds, which is the first event each node gets.
	 */
	private Manager node(int port, int bandwidth) {
		Manager m = new Manager();
		managers.add(m);
		m.start();
		m.enqueue(new Bounds(port, bandwidth));
		return m;
	}

	/** A source node fed by the encoder, registered as the channel's source in the tree. */
	private Manager source(int channel) throws Exception {
		int port = LabHosts.freePort();
		// The channel's first address is the port this source node is given, so the tree registers
		// the node as the channel's source.
		LabHosts.service.addChannel(channel + "=127.0.0.1:" + port + ",127.0.0.1:8080,,,3");
		Manager source = node(port, 1000);
		// Points the source at the LabHosts encoder, from which it pulls the stream.
		source.enqueue(new ChannelAddress(channel, new InetSocketAddress("127.0.0.1", LabHosts.encoder.getPort()), 0));
		return source;
	}

	private Callable parentIs(final int channel, final Manager node, final String parent) {
		return new Callable() {
			public Object call() {
				// Compares the parent id the service recorded for the node; a node directly under
				// the source shows "ch." followed by the channel.
				return parent.equals(LabHosts.service.parentOf(channel, node.getRouting().toString()));
			}
		};
	}

	private Callable failed(final String code) {
		return new Callable() {
			public Object call() {
				return LabHosts.service.getFailures().contains(code);
			}
		};
	}

	@Test
	public void streamReachesPlayersThroughTheTree() throws Exception {
		source(5);
		// bandwidth 0: measured against BWConnectionServer
		Manager viewer1 = node(LabHosts.freePort(), 0);
		int playerPort = LabHosts.freePort();
		// The viewer joins channel 5 and serves players on playerPort, which the EncoderClient
		// below connects to.
		viewer1.enqueue(new Quad(5, playerPort, 100, 0));
		LabHosts.waitFor("viewer 1 under the source", 30, parentIs(5, viewer1, "ch.5"));

		ByteArrayOutputStream got = new ByteArrayOutputStream();
		EncoderClient player = new EncoderClient("127.0.0.1", playerPort);
		player.setDaemon(true);
		player.addSink(new MediaPlayer(got));
		player.start();
		final ByteArrayOutputStream saved = got;
		LabHosts.waitFor("the player's data", 30, new Callable() {
			public Object call() {
				// Waits until the player has received more than 8000 bytes.
				return saved.size() > 8000;
			}
		});
		byte[] bytes = got.toByteArray();
		byte[] header = LabHosts.encoder.getHeader();
		// The player's first bytes must equal the encoder's header.
		assertArrayEquals(header, Arrays.copyOf(bytes, header.length));
		byte[] data = Arrays.copyOfRange(bytes, header.length, bytes.length);
		// The rest must appear as one contiguous run inside what the encoder sent, at an index
		// above 0.
		assertTrue("player data is a run of what the encoder sent", LabHosts.indexOf(LabHosts.sent.toByteArray(), data) > 0);

		// the tree puts the second viewer under the first; when the first leaves, it finds the source
		Manager viewer2 = node(LabHosts.freePort(), 1000);
		viewer2.enqueue(new Quad(5, LabHosts.freePort(), 100, 0));
		LabHosts.waitFor("viewer 2 under viewer 1", 30, parentIs(5, viewer2, viewer1.getRouting().toString()));
		// Stopping viewer 1 removes viewer 2's parent, and the wait below checks that viewer 2
		// rejoins under the source.
		viewer1.stop();
		LabHosts.waitFor("viewer 2 under the source again", 30, parentIs(5, viewer2, "ch.5"));
	}

	@Test
	public void failedJoinsReportTheirCodes() throws Exception {
		LabHosts.service.addChannel("6=127.0.0.1:1,127.0.0.1:8080,,,0");
		Manager viewer = node(LabHosts.freePort(), 1000);
		// full channel: the tree answers wait, the node leaves and launches the rescue player
		viewer.enqueue(new Quad(6, LabHosts.freePort(), 100, 0));
		LabHosts.waitFor("code 100", 30, failed("100"));
		// unknown channel
		viewer.enqueue(new Quad(7, LabHosts.freePort(), 100, 0));
		LabHosts.waitFor("code 006", 30, failed("006"));
		// channel server down
		String[] urls = Config.serviceUrls;
		// Points the service URL at a port with nothing bound, so the request to the channel
		// server fails.
		Config.serviceUrls = new String[] {"http://127.0.0.1:" + LabHosts.freePort()};
		try {
			viewer.enqueue(new Quad(5, LabHosts.freePort(), 100, 0));
			LabHosts.waitFor("code 003", 30, failed("003"));
		} finally {
			Config.serviceUrls = urls;
		}
		// After the three failed joins, the node's status text is empty.
		assertEquals("", viewer.toString());
	}

	@Test
	public void aFailedInitForChannel0LeavesTheNodeRunning() throws Exception {
		// currentPort is the port of the CheckServer that LabHosts started; it is restored in
		// finally.
		int checkPort = Config.currentPort;
		Config.currentPort = LabHosts.freePort(); // nothing there: init fails
		try {
			// Counts the 001 codes already recorded, since the failure list is shared by every
			// test in the JVM.
			final int before = Collections.frequency(LabHosts.service.getFailures(), "001");
			Manager viewer = node(LabHosts.freePort(), 1000);
			// each failed init sends 001: the Bounds' one, then one for each join
			viewer.enqueue(new Quad(0, LabHosts.freePort(), 100, 0));
			viewer.enqueue(new Quad(0, LabHosts.freePort(), 100, 0));
			LabHosts.waitFor("three codes 001", 30, new Callable() {
				public Object call() {
					// Counts three codes for this test: one from the Bounds and one from each of
					// the two joins.
					return Collections.frequency(LabHosts.service.getFailures(), "001") == before + 3;
				}
			});
		} finally {
			Config.currentPort = checkPort;
		}
	}

	/**
	 * EncoderClient is a Thread subclass, so the live clients are found among all threads.
	 */
	private static List encoderClients() {
		List live = new ArrayList();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof EncoderClient) {
				live.add(t);
			}
		}
		return live;
	}

	@Test
	public void aStoppedSourceStopsPullingFromTheEncoder() throws Exception {
		// The snapshot keeps clients left by other tests from counting.
		final List before = encoderClients();
		Manager source = source(45);
		LabHosts.waitFor("the source's encoder client", 30, new Callable() {
			public Object call() {
				// Holds once an EncoderClient that was not in the snapshot is running.
				return !before.containsAll(encoderClients());
			}
		});
		source.stop();
		LabHosts.waitFor("the source's encoder client to end", 10, new Callable() {
			public Object call() {
				// Holds once every client started since the snapshot has ended.
				return before.containsAll(encoderClients());
			}
		});
	}

	@Test
	public void sakuraNodeAsksTheChannelServerFirst() throws Exception {
		source(15);
		// Both modes stay on for this test only; tearDown turns them off again.
		Config.sakuraMode = true;
		Config.noFailMode = true;
		Manager viewer = node(LabHosts.freePort(), 1000);
		viewer.enqueue(new Quad(15, LabHosts.freePort(), 100, 0));
		LabHosts.waitFor("the sakura node under the source", 30, parentIs(15, viewer, "ch.15"));
	}

	@Test
	public void simulationNodesSkipTheProbes() throws Exception {
		Config.simulationMode = true;
		int checkPort = Config.currentPort;
		// With nothing listening on the check port, any probe would fail, so a successful join
		// shows that simulation nodes skip the probes.
		Config.currentPort = LabHosts.freePort(); // nothing there: a probe would fail
		try {
			source(25);
			Manager viewer = node(LabHosts.freePort(), 0);
			viewer.enqueue(new Quad(25, 0, 100, 300));
			LabHosts.waitFor("the simulated node under the source", 30, parentIs(25, viewer, "ch.25"));
			LabHosts.waitFor("buffered data", 30, new Callable() {
				public Object call() {
					// The status text must contain "buffer:" followed by something other than a
					// count beginning with 0.
					return viewer.toString().contains("buffer:") && !viewer.toString().contains("buffer:0");
				}
			});
		} finally {
			// Restores the check port that LabHosts set.
			Config.currentPort = checkPort;
		}
	}
}
