/*
 * Shows a tray icon with a popup menu and displays notifications that other threads post through
 * the static methods. run() creates the SWT display on this thread, builds the tray item and menu,
 * then drives the event loop. Each time the loop idles and is woken, it takes at most one
 * Notification from messageQueue and shows it as a balloon, an OK box, a yes/no box with a link,
 * or a choice list. Callers needing an answer wait on responseLock until the loop sets responded.
 * Menu picks open dialogs with nested event loops on this thread, so queued notifications wait
 * until those close.
 */
package com.sydalor.og.gui;

import com.sydalor.og.Config;
import com.sydalor.og.Messages;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.LevelEntry;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.StringEntry;
import com.sydalor.og.util.AvailableNWGetter;
import com.sydalor.og.util.BrowserLauncher;
import com.sydalor.og.util.PreferenceKeys;
import com.sydalor.og.util.PreferenceStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/** タスクトレイに表示されるGUIを提供するクラス */
public class BalloonTray extends Thread implements SelectionListener, ArmListener {
    
	/**
	 * Shared static logger; in this class it records only an exit from the tray menu.
	 */
	final private static LogSink logger = LogHolder.getLogger();

    /**
     * Static so the static posting methods and DisplayWaker can reach it; it stays null until
     * run() creates it, and until then posters only queue without waking.
     */
    private static Display display;
//アイコンイメージのパス
    private final String iconPath = Config.installDir + "icon.png";
    
    private final static String title = Config.APP_NAME;

    /**
     * Supplies the status text, routing details and status listener, receives queued entries, and
     * is stopped on exit.
     */
    private Manager controller;
    /**
     * Lists the network interface names for the settings dialog and holds the interface currently
     * in use.
     */
    private AvailableNWGetter nwGetter;

    /**
     * Each show* method returns at once while its flag is set, since menu clicks are still
     * dispatched inside an open dialog's nested loop and would otherwise open a second copy.
     */
    private boolean aboutOpen = false;
    private boolean settingsOpen = false;
    private boolean statusOpen = false;
    private boolean detailsOpen = false;
	/**
	 * Set by the OK buttons of the about and node id dialogs to end their loops; the about, status
	 * and node id dialogs each reset it to false on closing.
	 */
	public boolean dialogClosed = false;
	/**
	 * Set by the settings OK button to end the settings loop, and reset when that dialog closes.
	 */
	public boolean settingsDone = false;
	/**
	 * Becomes true when the settings dialog opens with a saved interface name; only then does OK
	 * switch the interface live, and this class never sets it back to false.
	 */
	public boolean nifEnabled = false;
    
    /* Menu Items */
    private MenuItem exitItem;
    /**
     * Menu items are compared by identity in widgetSelected to pick the action.
     */
    private MenuItem aboutItem;
    private MenuItem statusItem;
    private MenuItem settingsItem;
    private MenuItem nodeIdItem;
    
    /* 簡易的なメッセージキュー */
    private final static ArrayList messageQueue = new ArrayList();
    
    /**
     * Only stores the collaborators; every SWT object is built in run(), because SWT widgets must
     * be created and used on the thread that owns the Display.
     */
    public BalloonTray(Manager controller, AvailableNWGetter nwGetter) {
		this.controller = controller;
		this.nwGetter = nwGetter;
    }

    public void run () {
		this.setName("Balloon");

		// Creating the Display here makes this thread the UI thread; it is assigned before
		// DisplayWaker starts, since that thread loops only while display is non-null.
		display = new Display();
		new DisplayWaker().start();
	
		// This shell is never opened; it parents the menu, balloons and message boxes, and the
		// main loop runs until it is disposed.
		final Shell shell = new Shell(display, SWT.ON_TOP | SWT.TITLE | SWT.CLOSE);
		final Image image = new Image(display, iconPath);
	
		// タスクトレイに格納する
		final Tray systemTray = display.getSystemTray();
		final TrayItem item = new TrayItem(systemTray, SWT.NONE);
		item.setImage(image);
		item.setToolTipText(title);
		// Clicks on the icon itself also reach widgetSelected, but match none of its menu
		// branches, so only the menu acts.
		item.addSelectionListener(this);
		
		final Menu menu = new Menu(shell, SWT.POP_UP);
		// With the status entry hidden, statusItem stays null, which no event source can equal.
		if (!Config.hideStatusMenu){
			statusItem = new MenuItem(menu, SWT.PUSH);
			statusItem.setText(Messages.balloonStatus);
			statusItem.addSelectionListener(this);
		}
		settingsItem = new MenuItem(menu, SWT.PUSH);
		settingsItem.setText(Messages.balloonConfig);
		settingsItem.addSelectionListener(this);
		nodeIdItem = new MenuItem(menu, SWT.PUSH);
		nodeIdItem.setText(Messages.balloonNodeId);
		nodeIdItem.addSelectionListener(this);

		aboutItem = new MenuItem(menu, SWT.PUSH);
		aboutItem.setText(Messages.balloonVersion);
		aboutItem.addSelectionListener(this);
		new MenuItem(menu, SWT.SEPARATOR);
		exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText(Messages.balloonExit);
		exitItem.addSelectionListener(this);
		
		// The menu opens on the platform's context-menu gesture over the icon.
		item.addListener (SWT.MenuDetect, new Listener () {
			public void handleEvent (Event event) {
				menu.setVisible (true);
			}
		});

		while (shell.isDisposed() == false) {
			// The queue is checked only after sleep() returns, that is when the loop was idle and
			// then woken by a poster's wake() or by DisplayWaker within about a second; each pass
			// shows one notification at most.
			if (display.readAndDispatch() == false) {
				display.sleep();
				
				if(processing == false) continue;
				/* queueにメッセージが入っていたらそれを表示 */
			synchronized (messageQueue) {
				// Defaults for an empty queue: remove(0) then throws IndexOutOfBoundsException,
				// the catch swallows it, and with message and args both null nothing is shown.
				String message = null;
				String url = null;
				String[] args = null;
				int kind = SWT.ICON_INFORMATION;
				boolean blocking = false;
				try {
					Notification notification = (Notification)messageQueue.remove(0);
					message = notification.message;
					kind = notification.kind;
					url = notification.url;
					blocking = notification.isBlocking();
					args=notification.args;
				} catch (Exception e) {}
				// Notifications built from a single message are shown here, those with args below.
				if (args==null) {
					if (message != null) {
						// A blocking notification without choices gets a modal OK box, after which
						// any caller waiting on responseLock is released.
						if (blocking) {
							MessageBox mb = new MessageBox(shell, SWT.ON_TOP | SWT.OK);
							mb.setText(title);
							mb.setMessage(message);
							mb.open();
							synchronized(responseLock) {
								responded = true;
								responseLock.notifyAll();
							}
						} else {
							if (url == null) {
								// Non-blocking notifications without a link become a balloon on
								// the tray icon; kind adds the information or warning icon chosen
								// by the posting method.
								final ToolTip tip = new ToolTip(shell, SWT.BALLOON | kind);
								if (systemTray != null && item != null) {
									tip.setMessage(message);
									tip.setText(title);
									item.setToolTip(tip);
									tip.setAutoHide(true);
									tip.setVisible(true);
									// The balloon is taken down only after it has been seen.
									display.timerExec(10000, new Runnable() {
										public void run() {
											if (tip.isDisposed()) return;
											if (item.getToolTip() == tip) item.setToolTip(null);
											tip.setVisible(false);
											tip.dispose();
										}
									});
								}
							} else {
								// With a link the user is asked yes or no; YES starts the program
								// at Config.ieBrowserPath with the url, falling back to
								// BrowserLauncher if exec throws, and either success ends the
								// whole process, so a waiting showMessageWithLink caller never
								// resumes.
								MessageBox mb = new MessageBox(shell, SWT.YES|SWT.NO);
								mb.setText(title);
								mb.setMessage(message);
								if (mb.open() == SWT.YES) {
									try {
										Runtime run = Runtime.getRuntime();
										run.exec(new String[]{Config.ieBrowserPath, url});
										System.exit(0);
									} catch (Exception e) {
										try {
											BrowserLauncher.openURL(url);
											System.exit(0);
										} catch (IOException e2) { }//一応無視
									}
								}
							// Reached after NO, or after YES when both launch attempts failed, to
							// release the caller of showMessageWithLink.
							synchronized(responseLock) {
								responded = true;
								responseLock.notifyAll();
							}
						}
					}
				}
				} else {
					// A notification built from args offers them as choices and hands the chosen one
					// to promptSelection.
					final Shell choice = new Shell(shell, SWT.DIALOG_TRIM | SWT.ON_TOP);
					choice.setText(title);
					choice.setLayout(new GridLayout());
					final Combo combo = new Combo(choice, SWT.READ_ONLY);
					// args come from promptSelection; select(0) preselects the first choice.
					combo.setItems(args);
					combo.select(0);
					final Button okButton = new Button(choice, SWT.PUSH);
					okButton.setText(Messages.balloonOk);
					// Cleared first so that closing the window without pressing OK leaves
					// promptSelection returning null.
					choiceResult = null;
					okButton.addSelectionListener(new SelectionAdapter () {
						public void widgetSelected(SelectionEvent event) {
							choiceResult = combo.getText();
							choice.dispose();
						}
					});
					choice.pack();
					choice.open();
					// This nested loop keeps the outer loop from taking further notifications
					// until the choice window is disposed.
					while (choice.isDisposed() == false) {
						if (display.readAndDispatch() == false) display.sleep();
					}
					// Set in every outcome, whether OK was pressed or the window was closed.
					synchronized(responseLock) {
						responded = true;
						responseLock.notifyAll();
					}
				}
			}
			}	
		}
    }

    /**
     * Posts an information balloon and returns at once; the display is woken first so a sleeping
     * loop looks at the queue soon, and the add happens under the queue lock shared with the loop.
     */
    static public void notifyInfo(String message) {
		if (display != null) {
			display.wake();
		}
		synchronized (messageQueue) {
			Notification n = new Notification(message, SWT.ICON_INFORMATION);
			messageQueue.add(n);
			messageQueue.notifyAll();
		}
    }

    /**
     * Same as notifyInfo but with the warning icon; without a url or choices it too becomes a
     * non-blocking balloon.
     */
    static public void showMessage(String message) {
		if (display != null) {
			display.wake();
		}
		synchronized (messageQueue) {
			Notification n = new Notification(message, SWT.ICON_WARNING);
			messageQueue.add(n);
			messageQueue.notifyAll();
		}
    }

    /**
     * Answer of the last choice dialog, read by promptSelection after it is released.
     */
    static private String choiceResult = null;
    /**
     * Handshake between a waiting caller and the UI thread: the caller resets responded before
     * queuing, the loop sets it under responseLock, and checking it before wait() covers an answer
     * that arrives before the caller starts waiting.
     */
    static private boolean responded = false;
    static private Object responseLock = new Object();
    
    /**
     * Shows the strings as a drop-down list and blocks until the user closes the dialog, returning
     * the chosen text or null. It must not be called on the tray thread itself, because that
     * thread is the one that has to answer. If the wait is interrupted, the stack trace is printed
     * and the current choiceResult is returned.
     */
    static public String promptSelection(String[] messages) {
    	responded = false;
		// Queued even before run() has created the display, so the loop shows it once it starts.
		if (display != null) {
			display.wake();
		}
		synchronized (messageQueue) {
			Notification n = new Notification(messages, SWT.ICON_INFORMATION);
			// The blocking flag does not change the display path here, since a notification with
			// args always takes the choice branch in run().
			n.setBlocking(true);
			messageQueue.add(n);
			messageQueue.notifyAll();
		}
		synchronized(responseLock) {
			if (!responded) {
				try {
					responseLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return choiceResult;
    }

    /**
     * Shows a yes/no box offering the link and blocks until the user answers; if the user says YES
     * and a browser starts, the process exits inside run() instead of returning here.
     */
    static public void showMessageWithLink(String message, String link) {
    	responded = false;
		if (display != null) {
			display.wake();
		}
		synchronized (messageQueue) {
			Notification n = new Notification(message, SWT.ICON_WARNING);
			n.setUrl(link);
			messageQueue.add(n);
			messageQueue.notifyAll();
		}
		synchronized(responseLock) {
			if (!responded) {
				try {
					responseLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public void widgetDefaultSelected(SelectionEvent event) {  }
    /**
     * Dispatches menu picks by comparing the event source with each stored menu item; the dialog
     * methods it calls run nested loops, so this call returns only after the dialog closes.
     */
    public void widgetSelected(SelectionEvent event) {
		Object source = event.getSource();
	if (source != null) {
		if (source == exitItem) {//終了メニューが押されたら停止して終了
			// Any exception from stopping the manager or disposing the display is ignored, so
			// System.exit(0) is always reached.
			try {
				logger.info("exit from tasktray icon");
				controller.stop();
				display.dispose();
			} catch (Exception e) {
			}
			System.exit(0);
		} else if (source == aboutItem) {
			showAbout();
		} else if (source == statusItem) {
			if (controller != null) {
				// When the manager has a status listener, it handles the request as a status
				// action command; otherwise a status entry is queued to the manager.
				ActionListener listener = controller.getRsListener();
				if (listener != null) {
					listener.actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "status"));
				} else {
					// The plug-in is loaded by the manager on its first StringEntry.
					controller.enqueue(new StringEntry("status"));
				}
			} else {
				showStatus();
			}
		} else if (source == settingsItem) {
			showSettings();
		} else if (source == nodeIdItem) {
			showDetails();
		}
	}
    }

    /**
     * Ends the process on any arm event delivered to this listener.
     */
    public void widgetArmed(ArmEvent event) {
		System.exit(0);
	}

	// false の間はキューのメッセージを処理しない
	private boolean processing = true;

	// イベントループが眠ったままにならないよう定期的に起こす
	private class DisplayWaker extends Thread{
		/**
		 * Wakes the display every 1000 ms while it is non-null; any exception, such as waking a
		 * disposed display, ends the thread silently.
		 */
		public void run() {
			try {
				while (display != null) {
					display.wake();
					Thread.sleep(1000);
				}
	    	} catch (Exception e) {
	    	}
		}
    }

	// プロキシ・NIF設定画面
	private void showSettings () {
		// Builds the interface and proxy settings dialog from the saved preferences, then runs a
		// nested loop until OK is pressed or the window is closed; only OK can write preferences.
		if (settingsOpen) {
			return ;
		}
		// Each preference defaults to an empty string when unset.
		String registNIF = PreferenceStore.getUserPref(PreferenceKeys.USER_NIF_KEY, "");
		String registHost = PreferenceStore.getUserPref(PreferenceKeys.PROXY_HOST_KEY, "");
		String registPort = PreferenceStore.getUserPref(PreferenceKeys.PROXY_PORT_KEY, "");
		String registUser = PreferenceStore.getUserPref(PreferenceKeys.PROXY_USER_KEY, "");
		String registPass = PreferenceStore.getUserPref(PreferenceKeys.PROXY_PASS_KEY, "");

		settingsOpen = true;
		final Shell shell = new Shell(display, SWT.MIN|SWT.MAX);
		shell.setText(Messages.balloonConfig);
		shell.setSize(330, 385);
		final Image image = new Image(display, iconPath);
		shell.setImage(image);

		final GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		layout.numColumns = 2;
		layout.marginHeight = 10;
		layout.marginLeft = 15;
		layout.marginRight = 10;

		// NIF設定ラベル
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);

		final Label nicLabel = new Label(shell, SWT.NONE);
		nicLabel.setText(Messages.balloonNicConfig);
		final Font nicFont = new Font(display, Messages.balloonFont, 10, SWT.NONE);
		nicLabel.setFont(nicFont);
		// The same GridData object is given to several full-row widgets, each spanning both
		// columns.
		gridData.horizontalSpan = 2;
		nicLabel.setLayoutData(gridData);

		// NIF選択チェックボックス
		final Button nifButton = new Button(shell, SWT.CHECK);
		nifButton.setText(Messages.balloonNicSelect);
		nifButton.setLayoutData(gridData);

		// NIF選択コンボボックス
		final Combo nicCombo = new Combo(shell, SWT.READ_ONLY);

		String[] nicList = nwGetter.getNicNames();

		if (nicList!=null) {
			for (int i=0;i<nicList.length;i++) {
				String tmpNicName = nicList[i];
				// Names longer than 43 characters are cut and marked; a 50-character name shows as
				// its first 43 characters plus three dots, 46 in all.
				if(tmpNicName.length() > 43) {
					nicCombo.add(tmpNicName.substring(0,43) + "...");
				} else {
					nicCombo.add(tmpNicName);
				}
			}
			//NICリストの一番上を選択
			nicCombo.select(0);
		}
			
		// The list starts disabled and is enabled only together with the check box.
		nicCombo.setEnabled(false);
			
		if(!registNIF.equals("")){
			nifButton.setSelection(true);
			nicCombo.setEnabled(true);
			nifEnabled = true;
			for(int i=0; i<nicList.length; i++){
				// The first list entry whose text occurs anywhere inside the saved name is
				// selected; with no match the first entry stays selected.
				int index = registNIF.indexOf(nicCombo.getItem(i));		
				if(index != -1){
					nicCombo.select(i);
					break;
				}
			}
		}

		// 空行表示ラベル
		final Label spLabel = new Label(shell, SWT.NONE);
		spLabel.setText(" ");
		final Font spFont = new Font(display, Messages.balloonFont, 12, SWT.NONE);
		spLabel.setFont(spFont);

		// 区切り線ラベル
		Label sepalator = new Label(shell, SWT.SEPARATOR|SWT.HORIZONTAL);
		sepalator.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		sepalator.setLayoutData(gridData);
		sepalator.setVisible(false);

		// プロキシ設定ラベル
		final Label proxyLabel = new Label(shell, SWT.NONE);
		proxyLabel.setText(Messages.balloonProxyConfig);
		final Font proxyFont = new Font(display, Messages.balloonFont, 10, SWT.NONE);
		proxyLabel.setFont(proxyFont);
		gridData.horizontalSpan = 2;
		proxyLabel.setLayoutData(gridData);

		// ラジオボタン
		final Button noProxyButton = new Button(shell, SWT.RADIO);
		noProxyButton.setText(Messages.balloonNoProxy);
		noProxyButton.setLayoutData(gridData);
		final Button useProxyButton = new Button(shell, SWT.RADIO);
		useProxyButton.setText(Messages.balloonUseProxy);
		useProxyButton.setLayoutData(gridData);

		// No-proxy is preselected when either the saved host or the saved port is blank after
		// trimming; both must be present for use-proxy.
		if (registHost == null || (registHost.trim().equals("")) || registPort == null || (registPort.trim().equals(""))) {
			noProxyButton.setSelection(true);
			useProxyButton.setSelection(false);
		} else {
			noProxyButton.setSelection(false);
			useProxyButton.setSelection(true);
		}

		// プロキシ設定グループボックス
		final GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);

		final Group proxyGroup = new Group(shell, SWT.NONE);
		proxyGroup.setText(Messages.balloonProxyConfig);
		proxyGroup.setLayoutData(gridData2);
		// proxyGroup gets no layout, so its children are placed by their setBounds coordinates,
		// and the GridData given to them is not used for placement.
		proxyGroup.setEnabled(false);

		// addr (ラベル+テキストボックス)
		final Label addrLabel = new Label(proxyGroup, SWT.NONE);
		addrLabel.setText(Messages.balloonAddr);
		addrLabel.setEnabled(false);
		addrLabel.setBounds(20, 20, 40, 20);
		final Label portLabel = new Label(proxyGroup, SWT.NONE);
		portLabel.setText(Messages.balloonPort);
		portLabel.setEnabled(false);
		portLabel.setBounds(20, 50, 40, 20);

		final Text addrText = new Text(proxyGroup, SWT.BORDER | SWT.SINGLE);
		GridData addrTextData = new GridData(GridData.FILL_HORIZONTAL);
		addrText.setLayoutData(addrTextData);
		addrText.setEnabled(false);
		// テキストボックスに登録済みの値を表示
		addrText.setBounds(80, 20, 140, 20);
		// A field and its label start enabled only when a value for it was saved, whichever radio
		// button is selected.
		if (registHost != null && !registHost.equals("")) {
			addrText.setText(registHost);
			addrText.setEditable(true);
			addrText.setEnabled(true);
			addrLabel.setEnabled(true);
			proxyGroup.setEnabled(true);
		}

		final Text portText = new Text(proxyGroup, SWT.BORDER | SWT.SINGLE);
		GridData portTextData = new GridData(GridData.FILL_HORIZONTAL);
		portText.setLayoutData(portTextData);
		portText.setEnabled(false);
		portText.setBounds(80, 50, 140, 20);
		if (registPort != null && !registPort.equals("")) {
			portText.setText(registPort);
			portText.setEditable(true);
			portText.setEnabled(true);
			portLabel.setEnabled(true);
		}

		final Button needsProxyButton = new Button(proxyGroup, SWT.CHECK);
		needsProxyButton.setText(Messages.balloonProxyNeedsAuth);
		needsProxyButton.setEnabled(false);
		needsProxyButton.setBounds(20, 80, 195, 20);

		// user+pass (ラベル+テキストボックス)
		final Label userLabel = new Label(proxyGroup, SWT.NONE);
		userLabel.setText(Messages.balloonUserId);
		userLabel.setEnabled(false);
		userLabel.setBounds(20, 110, 50, 20);

		final Label passLabel = new Label(proxyGroup, SWT.NONE);
		passLabel.setText(Messages.balloonPass);
		passLabel.setEnabled(false);
		passLabel.setBounds(20, 140, 50, 20);

		final Text userText = new Text(proxyGroup, SWT.BORDER | SWT.SINGLE);
		GridData userTextData = new GridData(GridData.FILL_HORIZONTAL);
		userText.setLayoutData(userTextData);
		userText.setEnabled(false);
		userText.setBounds(80, 110, 140, 20);
		// A saved user name ticks and enables the authentication box.
		if (registUser != null && !registUser.equals("")) {
			userText.setText(registUser);
			userText.setEditable(true);
			userText.setEnabled(true);
			userLabel.setEnabled(true);
			needsProxyButton.setEnabled(true);
			needsProxyButton.setSelection(true);
		}

		final Text passText = new Text(proxyGroup, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
		GridData passTextData = new GridData(GridData.FILL_HORIZONTAL);
		passText.setLayoutData(passTextData);
		passText.setEnabled(false);
		passText.setBounds(80, 140, 140, 20);
		if (registPass != null && !registPass.equals("")) {
			passText.setText(registPass);
			passText.setEditable(true);
			passText.setEnabled(true);
			passLabel.setEnabled(true);
		}

		final GridData grid = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		grid.horizontalSpan = 2;

		// OK ボタン
		final Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(Messages.balloonOk);
		okButton.setLayoutData(grid);

		/** ！ここまでGUI設定！ **/
		nifButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				if (((Button) event.widget).getSelection()) {
					nicCombo.setEnabled(true);
				} else {
					nicCombo.setEnabled(false);

				}
			}
				public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		useProxyButton.addSelectionListener(new SelectionListener() {
			// SWT also sends a selection event to the radio button losing its selection, so
			// choosing no-proxy arrives here with getSelection() false and disables the group.
			public void widgetSelected(SelectionEvent event) {
				if (((Button) event.widget).getSelection()) {
					proxyGroup.setEnabled(true);
					addrLabel.setEnabled(true);
					portLabel.setEnabled(true);
					userLabel.setEnabled(true);
					passLabel.setEnabled(true);
					addrText.setEnabled(true);
					portText.setEnabled(true);
					userText.setEnabled(true);
					passText.setEnabled(true);
					needsProxyButton.setEnabled(true);
				} else {
					proxyGroup.setEnabled(false);
					addrLabel.setEnabled(false);
					portLabel.setEnabled(false);
					userLabel.setEnabled(false);
					passLabel.setEnabled(false);
					addrText.setEnabled(false);
					portText.setEnabled(false);
					userText.setEnabled(false);
					passText.setEnabled(false);
					needsProxyButton.setEnabled(false);
				}
			}
			public void widgetDefaultSelected(SelectionEvent event) { }
		});

		needsProxyButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				if (((Button) event.widget).getSelection()) {
					userLabel.setEnabled(true);
					passLabel.setEnabled(true);
					userText.setEnabled(true);
					passText.setEnabled(true);
				} else {
					userLabel.setEnabled(false);
					passLabel.setEnabled(false);
					userText.setEnabled(false);
					passText.setEnabled(false);
				}
			}
	public void widgetDefaultSelected(SelectionEvent event) {
	}
		});

		okButton.addSelectionListener(new SelectionListener() {
			// Collects the new values, applies an interface change at once if allowed, and saves
			// all five preferences when anything differs from what was loaded.
			public void widgetSelected(SelectionEvent event) {
				String proxyHost = "";
				String proxyPort = "";
				String proxyUser = "";
				String proxyPass = "";
				String temp = "";
				// Host and port are taken only with use-proxy selected, user and password only
				// when authentication is also ticked; otherwise each stays empty.
				if(useProxyButton.getSelection()){
					proxyHost = addrText.getText();
					proxyPort = portText.getText();
					if (needsProxyButton.getSelection()) {
						proxyUser = userText.getText();
						proxyPass = passText.getText();
					}
				}
				if(nifButton.getSelection()){
					temp = nicCombo.getItem(nicCombo.getSelectionIndex());
					// This undoes the list truncation: a 46-character entry ending in three dots
					// is cut back to its first 43 characters, the form that is saved.
					if(temp.length() > 43){
						temp = temp.substring(0, 43);
					}
				}else{
					temp = "";
				}
				// The interface is switched live, with a LevelEntry queued to the manager, only if
				// a saved name existed when a settings dialog opened and the new choice differs
				// from the current one.
				if(nifEnabled){
					if(!nwGetter.getNicName().equals(temp)){
						System.out.println( "SELECTED NIF:" + temp );
						nwGetter.setNicName(temp);
						controller.enqueue(new LevelEntry());
					}
				}

				// Saving happens if any proxy value differs from its loaded one, if the chosen
				// interface differs while not at index 0, or if the check box state differs from
				// nifEnabled; a change only to the first list entry with the box state unchanged
				// is not saved.
				if (((registHost != null) && !(proxyHost.equals(registHost))) || ((registPort != null) && !(proxyPort.equals(registPort)))
						|| ((registUser != null) && !(proxyUser.equals(registUser))) || ((registPass != null) && !(proxyPass.equals(registPass))) ||
					((registNIF != null) && !(temp.equals(registNIF)) && nicCombo.getSelectionIndex() != 0) || (nifButton.getSelection() != nifEnabled)) {
					System.out.println("registNIF:" + registNIF + " configNIF:" + temp);
					System.out.println("regHost:" + registHost + " configHost:" + proxyHost);
					System.out.println("regPort:" + registPort + " configPort:" + proxyPort);
					System.out.println("regUser:" + registUser + " configUser:" + proxyUser);
					// The passwords are masked in the printed comparison; only whether each is
					// null shows.
					System.out.println("regPass:" + (registPass == null ? null : "***") + " configPass:" + (proxyPass == null ? null : "***"));

					// When saving, all five keys are rewritten, each null value stored as an empty
					// string.
					if(temp != null){
						PreferenceStore.putUserPref(PreferenceKeys.USER_NIF_KEY, temp);
					}else{
						PreferenceStore.putUserPref(PreferenceKeys.USER_NIF_KEY, "");
					}
					if (proxyHost != null) {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_HOST_KEY, proxyHost);
					} else {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_HOST_KEY, "");
					}
					if (proxyPort != null) {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_PORT_KEY, proxyPort);
					} else {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_PORT_KEY, "");
					}
					if (proxyUser != null) {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_USER_KEY, proxyUser);
					} else {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_USER_KEY, "");
					}
					if (proxyPass != null) {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_PASS_KEY, proxyPass);
					} else {
						PreferenceStore.putUserPref(PreferenceKeys.PROXY_PASS_KEY, "");
					}
				}
				// Set whether or not anything was saved, so OK always closes the dialog.
				settingsDone = true;
			}
			public void widgetDefaultSelected(SelectionEvent event) { }
		});

		shell.open();
		// Closing the window also ends this loop, but leaves the preferences untouched.
		while (!shell.isDisposed() && settingsDone == false){/*settingして終了*/
			if (!display.readAndDispatch()) display.sleep();
		}
		//dispose
		addrLabel.dispose();
		portLabel.dispose();
		userLabel.dispose();
		passLabel.dispose();
		addrText.dispose();
		passText.dispose();
		portText.dispose();
		userText.dispose();
		image.dispose();
		nicFont.dispose();
		proxyLabel.dispose();
		sepalator.dispose();
		nicLabel.dispose();
		spLabel.dispose();
		needsProxyButton.dispose();
		// OK
		okButton.dispose();
		noProxyButton.dispose();
		useProxyButton.dispose();
// グループをdispose
		proxyGroup.dispose();
		shell.dispose();

		// Reset so the dialog can be opened again.
		settingsOpen = false;
		settingsDone = false;
	}
	//showStatus
    private void showStatus () {
		// Shows the manager's status text in a window that refreshes itself until the window is
		// closed or dialogClosed is set.
		if (statusOpen) {
			return ;
		}
		
		statusOpen = true;
		final Shell shell = new Shell(display, SWT.CLOSE);
		shell.setText(Messages.balloonStatus);
		shell.setSize(300, 160);
		shell.setLocation(400, 300);
		final Image image = new Image(display, iconPath);
		shell.setImage(image);
		
		final GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		layout.numColumns = 1;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		
		final Label statusLabel = new Label(shell, SWT.NONE);
		// Twenty lines of blank text make the label's laid-out size large when the shell opens,
		// leaving room for the status text set later without a new layout.
		String spaces = "";
		for (int s = 0;s<20;s++) {
		    spaces += "                                                               \r\n";
		}
		statusLabel.setText(spaces);
		
		shell.open();
		int i = 0;
		statusLabel.setText(controller.describeStatus());
		// This loop polls instead of sleeping on the display, so it can refresh the text on a
		// timer.
		while (shell.isDisposed() == false && dialogClosed == false) {
			try {
				display.readAndDispatch();
				Thread.sleep(10);
				// The text is refreshed when i reaches 31, about every 31 × 10 ms ≈ 0.3 s plus
				// dispatch time.
				if ((++i) > 30) {
					statusLabel.setText(controller.describeStatus());
					i = 0;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		statusLabel.dispose();

		shell.dispose();
		image.dispose();
		// Both flags are reset so the dialog can reopen and dialogClosed is clear for the next
		// dialog.
		statusOpen = false;
		dialogClosed = false;
    }
   //showAbout
    private void showAbout() {
		if(aboutOpen){return;}
		aboutOpen = true;
		final Shell shell = new Shell(display, SWT.CLOSE);
		shell.setText(Messages.balloonVersion);
		shell.setSize(300, 160);
		shell.setLocation(400, 300);
		final Image image = new Image(display, iconPath);
		shell.setImage(image); 
		
		final GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		layout.numColumns = 1;
		layout.marginLeft = 15;
		layout.marginRight = 15;
		
		final Label titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setText("UG Live / Ocean Grid\n");
		final Font titleFont = new Font(display, "Tahoma", 16, SWT.NONE);
		titleLabel.setFont(titleFont);
		
		final Label sepa = new Label(shell, SWT.SEPARATOR|SWT.HORIZONTAL);
		sepa.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		
		final Label versionLabel = new Label(shell, SWT.NONE);
		versionLabel.setText("Version 0.992\n");
		final Label copyLabel = new Label(shell, SWT.NONE);
		copyLabel.setText("Copyright (c) Example Corp. All Rights Reserved.\n\n");

		final Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(Messages.balloonOk);
		okButton.setSize(80, 20);
		okButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		okButton.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				dialogClosed = true;
			}
		});
	
		shell.open();
	while(shell.isDisposed() == false && dialogClosed == false){
	    if(!display.readAndDispatch()) display.sleep();
		}
	titleLabel.dispose(); sepa.dispose(); versionLabel.dispose(); copyLabel.dispose(); okButton.dispose(); shell.dispose();
	image.dispose(); titleFont.dispose();
	aboutOpen = false; dialogClosed = false;
  }
  //showDetails
    private void showDetails () {
		// Shows the manager's routing information in a read-only multi-line box until OK or the
		// close box ends the nested loop.
		if (detailsOpen) {
			return ;
		}
		
		detailsOpen = true;
		final Shell shell = new Shell(display, SWT.CLOSE);
		shell.setText(Messages.balloonNodeId);
		shell.setSize(300, 100);
		shell.setLocation(400, 300);
		final Image image = new Image(display, iconPath);
		shell.setImage(image);

		final GridLayout layout = new GridLayout();
		shell.setLayout(layout);
		layout.numColumns = 1;
		layout.marginLeft = 15;
		layout.marginRight = 15;

		final Text detailText = new Text(shell, SWT.BORDER|SWT.MULTI);
		// Concatenating with an empty string turns any routing object into its toString text and
		// null into the text null.
		detailText.setText(controller.getRouting() + "");
		detailText.setLayoutData(new GridData(GridData.FILL_BOTH));
		detailText.setEditable(false);

		final Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(Messages.balloonOk);
		okButton.setSize(80, 20);
		okButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		okButton.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
				dialogClosed = true;
			}
		});
	
		shell.open();
		while (shell.isDisposed() == false && dialogClosed == false){
			if (display.readAndDispatch() == false)
				display.sleep();
		}
		detailText.dispose(); okButton.dispose();
		shell.dispose();
		image.dispose();

		detailsOpen = false;
		dialogClosed = false;
    }
}
