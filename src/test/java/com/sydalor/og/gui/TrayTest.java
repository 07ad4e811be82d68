/*
 * Starts a Manager with alerts on and drives its BalloonTray through reflection. Menu items are
 * fired by posting Selection events on the SWT display thread, windows are found by title,
 * controls are filled in and OK is pressed. System.out is teed into a buffer so that lines printed
 * by the plug-in can be awaited. SWT widgets are touched only on the display thread through
 * asyncExec or syncExec, while polling happens on the test thread. The test also covers the
 * command port, the tray balloon, promptSelection, and the end of the command executor thread
 * after stop.
 */
package com.sydalor.og.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalor.og.Config;
import com.sydalor.og.LabHosts;
import com.sydalor.og.Messages;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.util.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.Test;

/**
 * The tray as the Manager starts it, under Xvfb: each menu item opens its window, and commands
 * reach the rs plug-in (which logs "[rs] command").
 */
public class TrayTest {

	private Display display;
	private BalloonTray tray;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/**
	 * Reads a private field by reflection; with o null it reads a static field, as it does for the
	 * display.
	 */
	private static Object field(Object o, Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void select(String item) throws Exception {
		final Widget w = (Widget) field(tray, BalloonTray.class, item);
		// asyncExec queues the event and returns at once, so the test thread is free to look for
		// the window the item opens.
		display.asyncExec(new Runnable() {
			public void run() {
				w.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	private Shell shell(final String title) throws Exception {
		final Shell[] found = new Shell[1];
		LabHosts.waitFor("window " + title, 10, new Callable() {
			public Object call() {
				// Each poll scans the shells on the display thread; if several visible shells
				// share the title, the last one found wins.
				display.syncExec(new Runnable() {
					public void run() {
						Shell[] shells = display.getShells();
						for (int i = 0; i < shells.length; i++) {
							if (shells[i].isVisible() && title.equals(shells[i].getText())) {
								found[0] = shells[i];
							}
						}
					}
				});
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The first control below c of the class with the text, or the n-th of the class. */
	private static Control find(Composite c, Class type, String text, int[] n) {
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++) {
			Control k = children[i];
			// With text null, n[0] counts down across the whole recursive search, so {1} picks the
			// second match in tree order; the one-element array shares that count between
			// recursion levels. With text given, a match that is not a Button is cast to Text, so
			// type must be one of those two.
			if (type.isInstance(k) && (text == null ? n[0]-- == 0
					: text.equals(k instanceof Button ? ((Button) k).getText() : ((Text) k).getText()))) {
				return k;
			}
			if (k instanceof Composite) {
				Control inner = find((Composite) k, type, text, n);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	private void pressOk(final Shell shell) throws Exception {
		display.syncExec(new Runnable() {
			public void run() {
				// Fires the window's OK button, then waits until the window has been disposed.
				find(shell, Button.class, Messages.balloonOk, new int[1]).notifyListeners(SWT.Selection, new Event());
			}
		});
		LabHosts.waitFor("the window closed", 10, new Callable() {
			public Object call() {
				return shell.isDisposed();
			}
		});
	}

	private void waitPrinted(final String text) throws Exception {
		LabHosts.waitFor(text, 10, new Callable() {
			public Object call() {
				return printed.toString().contains(text);
			}
		});
	}

	@Test
	public void menuOpensItsWindowsAndCommandsReachThePlugIn() throws Exception {
		LabHosts.start();
		Config.alertOn = true;
		Config.installDir = new File("..").getCanonicalPath() + "/";
		PrintStream stdout = System.out;
		// Overrides write so that each buffer the stream writes lands in printed and is still
		// copied to the real stdout.
		System.setOut(new PrintStream(printed, true) {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				stdout.write(b, off, len);
			}
		});
		final Manager manager = new Manager("tray-test");
		try {
			manager.start();
			tray = (BalloonTray) field(manager, Manager.class, "gui");
			// The tray builds its widgets on its own thread, so the test waits until exitItem is
			// set before using it.
			LabHosts.waitFor("the tray", 10, new Callable() {
				public Object call() throws Exception {
					return field(tray, BalloonTray.class, "exitItem") != null;
				}
			});
			display = (Display) field(null, BalloonTray.class, "display");

			select("aboutItem");
			pressOk(shell(Messages.balloonVersion));

			select("nodeIdItem");
			final Shell details = shell(Messages.balloonNodeId);
			display.syncExec(new Runnable() {
				public void run() {
					// The node id window's first Text must show the manager's routing id.
					assertEquals(manager.getRouting().toString(), ((Text) find(details, Text.class, null, new int[1])).getText());
				}
			});
			pressOk(details);

			select("settingsItem");
			final Shell settings = shell(Messages.balloonConfig);
			display.syncExec(new Runnable() {
				public void run() {
					((Button) find(settings, Button.class, Messages.balloonUseProxy, new int[1])).setSelection(true);
					// With the proxy box checked, the group's first Text takes the host and its
					// second Text takes the port; after OK, both must appear in the user
					// preferences.
					Group proxy = (Group) find(settings, Group.class, null, new int[1]);
					((Text) find(proxy, Text.class, null, new int[] {0})).setText("proxy.test.example");
					((Text) find(proxy, Text.class, null, new int[] {1})).setText("8080");
				}
			});
			pressOk(settings);
			assertEquals("proxy.test.example", PreferenceStore.getUserPref("proxyHost", ""));
			assertEquals("8080", PreferenceStore.getUserPref("proxyPort", ""));

			select("statusItem");
			// The status item must reach the plug-in, which prints "[rs] status".
			waitPrinted("[rs] status");

			// a client that closes without a line leaves the command port working
			new Socket("127.0.0.1", 32190).close();
			// The first connection closes without sending a line; this second one checks that the
			// port still accepts and passes lines on.
			Socket socket = new Socket("127.0.0.1", 32190);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println("cast://play/5/");
			waitPrinted("[rs] cast://play/5/");
			socket.close();

			// Shows a balloon from the test thread and waits until the first tray item has a
			// tooltip.
			BalloonTray.notifyInfo("a balloon");
			LabHosts.waitFor("the balloon on the tray icon", 10, new Callable() {
				public Object call() {
					final Object[] tip = new Object[1];
					display.syncExec(new Runnable() {
						public void run() {
							tip[0] = display.getSystemTray().getItem(0).getToolTip();
						}
					});
					return tip[0] != null;
				}
			});

			final String[] chosen = new String[1];
			// promptSelection blocks until its window is answered, so it runs on its own thread
			// while the test presses OK; OK with nothing changed returns the first choice.
			Thread asker = new Thread() {
				public void run() {
					chosen[0] = BalloonTray.promptSelection(new String[] {"first", "second"});
				}
			};
			asker.start();
			pressOk(shell("UG Live / Ocean Grid"));
			asker.join();
			assertEquals("first", chosen[0]);
		} finally {
			// Removes the proxy preferences the test wrote and restores stdout before stopping the
			// manager.
			PreferenceStore.removeUserPref("proxyHost");
			PreferenceStore.removeUserPref("proxyPort");
			System.setOut(stdout);
			manager.stop();
			Config.alertOn = false;
		}
		// After stop, polls the thread list until no thread named "Command Server(Exector)"
		// remains.
		LabHosts.waitFor("the command executor to end", 10, new Callable() {
			public Object call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().equals("Command Server(Exector)")) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
