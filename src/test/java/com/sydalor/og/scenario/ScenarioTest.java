/*
 * Drives the scenario tooling end to end. ScenarioMain runs two script files that connect to a
 * live ShellServer and send it add commands. ClientConnection must finish a send when the peer
 * hangs up. ScheduleCommand must choose one-time or repeating scheduling from its first argument.
 * ScenarioGenerator must write its scripts from scenario.conf. Files go to the working directory,
 * and the static Config.simulationMode flag is set for one test and reset in its finally.
 */
package com.sydalor.og.scenario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalor.og.Config;
import com.sydalor.og.LabHosts;
import com.sydalor.og.command.CommandContext;
import com.sydalor.og.command.ShellRunnable;
import com.sydalor.og.command.ShellServer;
import com.sydalor.og.manager.Manager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScenarioTest {

	/**
	 * Writes the text to a file in the working directory, replacing any earlier file of that name.
	 */
	private static void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(name);
		w.write(text);
		w.close();
	}

	@Test
	public void scenarioFilesDriveAShellServer() throws Exception {
		LabHosts.start();
		// A static flag that would stay set for every later test in the same JVM, hence the reset
		// in finally.
		Config.simulationMode = true;
		int port = LabHosts.freePort();
		ShellServer shell = new ShellServer(port);
		shell.start();
		try {
			// The first connect names a port that is not a number, and the script must go on past
			// it, since node 41 must still be added.
			write("first.txt", "connect x 127.0.0.1 notaport\n"
					+ "connect s 127.0.0.1 " + port + "\n"
					+ "send s add 41\n"
					+ "end\n");
			// No connect appears here, so node 42 can only arrive if connection s from first.txt
			// is still open. The send to the unknown name nobody must not stop the script before
			// end.
			write("second.txt", "send s add 42\nsend nobody help\nend\n");
			Thread runner = new Thread() {
				public void run() {
					ScenarioMain.main(new String[] {"first.txt", "second.txt"});
				}
			};
			runner.start();
			// Waits at most 20 seconds; the alive check then tells a finished run from a hang.
			runner.join(20000);
			assertFalse("both files ran to their end", runner.isAlive());
			assertEquals(new java.util.HashSet(Arrays.asList(41, 42)), shell.getNodes().keySet());
		} finally {
			// Stops every node the scripts created, even when an assertion above failed.
			for (Iterator i = shell.getNodes().values().iterator(); i.hasNext();) {
				((Manager) i.next()).stop();
			}
			Config.simulationMode = false;
		}
	}

	/**
	 * The timeout turns a send that never returns into a failure instead of a hung build.
	 */
	@Test(timeout = 20000)
	public void aSendEndsWhenThePeerClosesWithoutReady() throws Exception {
		ServerSocket server = new ServerSocket(0);
		ClientConnection connection = new ClientConnection("p", InetAddress.getByName("127.0.0.1"), server.getLocalPort());
		final Socket peer = server.accept();
		server.close();
		new Thread() {
			public void run() {
				try {
					// Reads the one line sent, then closes without ever answering, which is the
					// case this test covers.
					new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
					peer.close();
				} catch (IOException e) {
				}
			}
		}.start();
		connection.sendLine("status");
		connection.join();
	}

	@Test
	public void scheduleTakesOneTimeOrATimeAndAPeriod() throws Exception {
		final List calls = new ArrayList();
		final BlockingQueue ran = new LinkedBlockingQueue();
		// Each scheduled command line is queued here instead of being run.
		final ShellRunnable reader = new ShellRunnable(null, null, new Class[0], null, false) {
			public boolean executeCommand(String line) {
				ran.add(line.trim());
				return false;
			}
		};
		// The overrides record which scheduling method was chosen and run the task at once instead
		// of waiting.
		ScenarioMain main = new ScenarioMain() {
			protected void scheduleAt(TimerTask task, long time) {
				calls.add("at " + time);
				task.run();
			}

			protected void scheduleRepeating(TimerTask task, long time, long period) {
				calls.add("every " + period + " from " + time);
				task.run();
			}

			protected ShellRunnable getScriptReader() {
				return reader;
			}
		};
		PrintStream out = new PrintStream(new ByteArrayOutputStream());
		// A single number is a one-time delay: 250 leads to scheduleAt with 250.
		new ScheduleCommand().execute(new CommandContext(null, main, out, null, new String[] {"250", "send", "s", "help"}, false));
		assertEquals("send s help", ran.poll(10, TimeUnit.SECONDS));
		// Two numbers joined by a comma are a start and a period: 100,500 leads to
		// scheduleRepeating from 100 every 500.
		new ScheduleCommand().execute(new CommandContext(null, main, out, null, new String[] {"100,500", "send", "s", "status"}, false));
		assertEquals("send s status", ran.poll(10, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("at 250", "every 500 from 100"), calls);
	}

	@Test
	public void generatorWritesTheScripts() throws Exception {
		write("scenario.conf", "ch=900\nsource=127.0.0.1\nencoder=127.0.0.1:8005\n"
				+ "node=127.0.0.1\nnode_prop=[300,2][500,1]\nchurn=[500,2000]\nwait_time=100\n");
		// Building the generator is enough to write the scripts into scenario/ and scenario3.sh.
		new ScenarioGenerator();
		List add = Files.readAllLines(new File("scenario/add3").toPath());
		assertEquals("send emu1 add 1 10900", add.get(0));
		for (String name : new String[] {"connect", "join", "main", "leave"}) {
			assertTrue(name, new File("scenario/" + name + "3").exists());
		}
		assertTrue(new File("scenario3.sh").exists());
	}
}
