/*
 * Drives ShellServer over a socket as a user would: it adds simulated nodes, streams channel 35
 * into one, joins another, and checks the replies and the error messages. A second test checks how
 * node ids and ranges are parsed. answer() relies on the shell ending each reply with a "Ready."
 * line.
 */
package com.sydalor.og.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalor.og.Config;
import com.sydalor.og.LabHosts;
import com.sydalor.og.manager.Manager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ShellServerTest {

	private BufferedReader in;
	private PrintStream out;

	/** Sends one line and returns what came back before "Ready.". */
	private String answer(String line) throws Exception {
		out.println(line);
		out.flush();
		StringBuilder b = new StringBuilder();
		// Reply lines are joined with '\n', so a one-line reply compares as "text\n".
		for (String l = in.readLine(); !"Ready.".equals(l); l = in.readLine()) {
			b.append(l).append('\n');
		}
		return b.toString();
	}

	@Test
	public void shellCommandsDriveSimulatedNodes() throws Exception {
		LabHosts.start();
		Config.simulationMode = true;
		int port = LabHosts.freePort();
		ShellServer shell = new ShellServer(port);
		try {
			int sourcePort = LabHosts.freePort();
			LabHosts.service.addChannel("35=127.0.0.1:" + sourcePort + ",,,,5");
			shell.start();
			Socket socket = new Socket("127.0.0.1", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintStream(socket.getOutputStream());

			assertTrue(answer("add 1 " + sourcePort).contains("add node[1]"));
			answer("stream 1 35 encoder:127.0.0.1:" + LabHosts.encoder.getPort() + " bw:500");
			answer("add 2");
			// status lists the node ids in brackets, each followed by a comma.
			assertEquals("[1,2,]\n", answer("status"));
			answer("join 2 35 bw:300");
			assertTrue(answer("join x 35").contains("illegal"));
			assertTrue(answer("join 9 35").contains("\"9\" is not found"));
			assertTrue(answer("bogus").contains("bogus is unknown command"));
			// Polls "status 2" for up to 30 seconds until the tree has given node 2 a parent.
			LabHosts.waitFor("node 2 with a parent", 30, new Callable() {
				public Object call() throws Exception {
					return answer("status 2").contains("parent:");
				}
			});
			// halt prints nothing before "Ready.", and then the server closes the connection, so
			// the next read returns null.
			assertEquals("", answer("halt"));
			assertNull(in.readLine());
		} finally {
			// Stops every node the shell created, even when an assertion failed.
			for (Iterator i = shell.getNodes().values().iterator(); i.hasNext();) {
				((Manager) i.next()).stop();
			}
			Config.simulationMode = false;
		}
	}

	@Test
	public void nodeIdsAreSingleOrRanges() {
		ShellServer shell = new ShellServer(0);
		PrintStream sink = new PrintStream(new ByteArrayOutputStream());
		assertArrayEquals(new int[] {3}, shell.parseNodeIds("3", sink));
		assertArrayEquals(new int[] {3, 4, 5}, shell.parseNodeIds("3-5", sink));
		// A reversed range gives an empty array, not an error; a range past Config.maxNodes or a
		// word that is not a number gives null.
		assertArrayEquals(new int[] {}, shell.parseNodeIds("5-4", sink));
		assertNull(shell.parseNodeIds("1-" + (Config.maxNodes + 1), sink));
		assertNull(shell.parseNodeIds("x", sink));
	}
}
