/*
 * Tests of the logging path: the file HexEncodingLogger writes must not hold its lines as plain
 * text, and DecryptLogger must restore them; a simulated node's channel events must reach a
 * SysLogServer; LogUploadTask must post the node id and then its log; and OGMain must map its log
 * options into Config. Three of the four tests start LabHosts. Config is static and shared by
 * every test in the JVM, so the tests reset some of the fields they change in finally blocks.
 */
package com.sydalor.diag.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalor.og.Config;
import com.sydalor.og.LabHosts;
import com.sydalor.og.OGMain;
import com.sydalor.og.manager.Bounds;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.Quad;
import com.sydalor.og.xmlrpc.logupload.LogUploadTask;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.junit.Test;

public class LogTest {

	/**
	 * Decodes the whole file as UTF-8, so the Japanese line compares correctly.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(name).toPath()), "UTF-8");
	}

	@Test
	public void decryptLoggerRestoresWhatTheHexLoggerWrote() throws Exception {
		HexEncodingLogger logger = new HexEncodingLogger();
		// With a count of 1 and no %g in the pattern, the handler writes the file named hexlog in
		// the working directory.
		FileHandler handler = new FileHandler("hexlog", 100000, 1);
		handler.setFormatter(new TimestampFormatter());
		logger.addHandler(handler);
		logger.info("plain line");
		logger.warning("日本語の行");
		// Lowering the logger's level lets the fine record reach the handler.
		logger.setLevel(Level.FINE);
		// The backslash in this line checks that such characters survive encoding and decoding
		// unchanged.
		logger.fine("saved to C:\\temp");
		// Closing flushes the handler and releases the file before it is read and decrypted.
		handler.close();
		assertTrue(!read("hexlog").contains("plain line"));
		DecryptLogger.main(new String[] {"hexlog", "hexlog.txt"});
		String text = read("hexlog.txt");
		assertTrue(text, text.contains("plain line"));
		assertTrue(text, text.contains("日本語の行"));
		assertTrue(text, text.contains("saved to C:\\temp"));
	}

	@Test
	public void simulationChannelReportsToTheSysLogServer() throws Exception {
		LabHosts.start();
		int port = LabHosts.freePort();
		new SysLogServer(port).start();
		Config.simulationMode = true;
		Config.syslogEnabled = true;
		// These two settings point the node's syslog at the SysLogServer started above, on
		// loopback at its port.
		Config.defaultGateway = "127.0.0.1";
		Config.dataPort = port;
		Manager node = new Manager();
		try {
			node.start();
			// As in NodeTest, the second Bounds argument is the bandwidth, here 0.
			node.enqueue(new Bounds(LabHosts.freePort(), 0));
			// an unknown channel: the channel starts, finds no tree and closes
			node.enqueue(new Quad(77, 0, 100, 0));
			// Polls the syslog file for up to 10 seconds until it holds both words.
			LabHosts.waitFor("start and close in ./syslog", 10, new Callable() {
				public Object call() throws Exception {
					String log = read("syslog");
					return log.contains("start") && log.contains("close");
				}
			});
		} finally {
			// Stopping the node in finally ends its threads even when the wait times out.
			node.stop();
			Config.simulationMode = false;
			Config.syslogEnabled = false;
		}
	}

	@Test
	public void uploadSendsTheNodeIdAndItsLog() throws Exception {
		LabHosts.start();
		int port = LabHosts.freePort();
		LabHosts.service.startLogServer(port);
		Config.logUploadUrl = "http://127.0.0.1:" + port + "/";
		new File("upload").mkdirs();
		// The log is written with "\n" line ends under the directory that installDir will point
		// to.
		FileWriter w = new FileWriter("upload/systemlog0");
		w.write("line one\nline two\n");
		w.close();
		String installDir = Config.installDir;
		Config.installDir = "upload/";
		try {
			Manager node = new Manager("upload-test");
			// run() is called on the test thread, so the upload has finished before getLogs is
			// read.
			new LogUploadTask(node).run();
			List logs = LabHosts.service.getLogs();
			// The service's log list ends with two entries from this upload: the node's routing
			// id, then the log text with each "\n" sent as "\r\n".
			assertEquals(node.getRouting().toString(), logs.get(logs.size() - 2));
			assertEquals("line one\r\nline two\r\n", logs.get(logs.size() - 1));
		} finally {
			Config.installDir = installDir;
		}
	}

	@Test
	public void ogMainTakesTheLogOptions() throws Exception {
		LabHosts.start();
		String installDir = Config.installDir;
		try {
			// -logServer sets logUploadUrl and turns logUploadEnabled on, -syslog sets
			// defaultGateway and syslogEnabled, and -buffTime sets bufferTime.
			OGMain.main(new String[] {"-simulation", "-logServer", "http://127.0.0.1:1/", "-buffTime", "3",
					"-syslog", "127.0.0.2"});
			assertEquals("http://127.0.0.1:1/", Config.logUploadUrl);
			assertTrue(Config.logUploadEnabled);
			assertEquals("127.0.0.2", Config.defaultGateway);
			assertTrue(Config.syslogEnabled);
			assertEquals(3, Config.bufferTime);
		} finally {
			Config.simulationMode = false;
			Config.syslogEnabled = false;
			Config.logUploadEnabled = false;
			// 2 is the value that LabHosts.start sets.
			Config.bufferTime = 2;
			Config.installDir = installDir;
		}
	}
}
