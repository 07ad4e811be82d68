/*
 * Drives the node's channels from one event thread: other threads call enqueue, and run takes each
 * ManagerEvent off the queue and dispatches it by type to reinit, joinChannel, streamChannel,
 * leaveChannel or the lazily loaded RS listener. nodeInfo and connectionServer are built lazily on
 * the first successful join or reinit and are shared by every ChannelManager. The channels map,
 * keyed by channel number, is changed and read under its own lock. Callers construct the object,
 * call start, and later call stop to leave every channel and shut down.
 */
package com.sydalor.og.manager;

import com.sydalor.og.Config;
import com.sydalor.og.Messages;
import com.sydalor.og.buffer.PlayerLauncher;
import com.sydalor.og.gui.BalloonTray;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.net.Connection;
import com.sydalor.og.net.ConnectionServer;
import com.sydalor.og.net.PeerConnection;
import com.sydalor.og.routing.AlphanumericGenerator;
import com.sydalor.og.routing.NodeId;
import com.sydalor.og.util.AvailableNWGetter;
import com.sydalor.og.util.CommandReceiver;
import com.sydalor.og.util.DynamicClassLoader;
import com.sydalor.og.util.ProgramPaths;
import com.sydalor.og.util.SleepChecker;
import com.sydalor.og.xmlrpc.client.ChannelClient;
import com.sydalor.og.xmlrpc.client.LogSender;
import com.sydalor.og.xmlrpc.command.impl.GetChannelResult;
import com.sydalor.og.xmlrpc.logupload.LogUploadTask;
import com.sydalor.uni.protocol.codec.CodecFactory;
import com.sydalor.uni.protocol.codec.PacketCodec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * チャンネル単位で配信処理を制御するクラス。<br>
 * 起動、終了時の処理(初期化、チャンネル一括退会)を行う。<br>
 * IO処理はConnectionServerにまかせる。<br>
 * Eventのキューから取得したイベントを処理する。<br>
 *
 */
public class Manager implements Runnable{
	/**
	 * Created on the first StringEntry by loading a class from rs.jar; it stays null if that
	 * fails, so the next StringEntry tries again. stop sends it a final "close" command.
	 */
	private ActionListener rsListener;
	private Thread thread; //managerのメインスレッド
	private LogSink logger = LogHolder.getLogger();
	private SleepChecker sleepChecker;//スリープを監視するスレッド。
	private CommandReceiver commandReceiver;
	private Timer timer;
	/**
	 * Guarded by its own monitor: enqueue adds and notifies, and run removes or waits under the
	 * same lock.
	 */
	private Queue eventQueue = new LinkedList();//イベントキュー。別スレッドからイベントを投げる。
	private ConnectionServer connectionServer;
	private BalloonTray gui;
	
	private PacketCodec codec; //プロトコル。
	/**
	 * Maps the boxed channel number to its ChannelManager; every check-then-act step also locks
	 * the map, so joins, leaves and status reads don't interleave.
	 */
	private Map channels;
	private NodeId routing;
	/**
	 * null means not yet initialized; init builds it only while it is null, and reinit clears it
	 * to force a fresh setup.
	 */
	private NodeInfo nodeInfo = null;//自分のノード情報。
	private AvailableNWGetter nwGetter = new AvailableNWGetter();//利用可能なネットワークを取得するオブジェクト。
	private boolean running = true;
	
	/**
	 * Last stream mode given as something other than -1; a request with -1 reuses it. Starts at 0.
	 */
	private int streamMode = 0;	
	
	public Manager() {
		this(null);
	}
	
	/**
	 * idからNodeIdを作る。
	 * @param id
	 */
	public Manager(String id){
		logger.info("OS: " + Config.osName);
		//Windows の場合、パス情報取得
		if(Config.osName.startsWith("windows")){
			logger.info("set path: " + Config.installDir);
			//wmPlayerPathセット
			String path = ProgramPaths.getWmPlayerPath();
			if(path != null){
				Config.wmPlayerPath = path;
				logger.info("set wmPath: "  + path);
			}
		}
		
		if(!Config.sakuraMode && !Config.serverMode && !Config.simulationMode){
		}
		
		channels = new ConcurrentHashMap();
		String protocolName = "RAW";//プロトコル初期化
		// The codec is created once here and passed to every ConnectionServer; a missing provider
		// ends the process with exit status 0.
		try{
			codec = CodecFactory.createWithDefaultKey(protocolName);
			System.out.println("user " + protocolName + " " + codec.getClass());			
		}catch(NoSuchProviderException e){
			e.printStackTrace();
			logger.severe("provider is not found ...");
			System.exit(0);
		}
		
		if(id != null){
			routing = new NodeId(id);
		}else{
			routing = new NodeId(AlphanumericGenerator.randomString(30));
		}
		logger.info("ID: " + routing);
		
		//GUIの作成
		if(Config.alertOn){
			gui = new BalloonTray(this, nwGetter);
			gui.start();
		}
		
		//InitFailedLogClientの作成
		for(int i=0; i<Config.serviceUrls.length; i++){
			// Stops at the first service URL for which LogSender.init succeeds; if every URL
			// fails, only warnings are logged and construction goes on.
			try {
				LogSender.init(Config.serviceUrls[i]);
				logger.info("create InitFailedLogClient server: " + Config.serviceUrls[i]);
				break;
			} catch (IOException e) {
				logger.warning("couldnt create InitFailedLogClient server: " + Config.serviceUrls[i]);
			}
		}
	}
	
	public void start(){
		// Runs once: while thread is set, repeated calls do nothing. The thread is non-daemon, so
		// it keeps the JVM alive until stop.
		if(thread == null){
			thread = new Thread(this);
			thread.setName("OGManager");
			thread.setDaemon(false);
			thread.start();
			
			// The sleep checker, command receiver and log upload run only in client mode, not in
			// server or simulation mode.
			if(!Config.serverMode && !Config.simulationMode){
				//Powerの監視開始
				sleepChecker = new SleepChecker(this);
				sleepChecker.start();
				
				//指示受信開始
				commandReceiver = new CommandReceiver(this);
				commandReceiver.start();
				
				//ログアップロードスレッドの開始
				if(Config.logUploadEnabled){
					timer = new Timer();
					// The first upload runs at once, then every 600000 ms, which is 10 minutes.
					timer.schedule(new LogUploadTask(this), 0, 600000);	//１０分に一回
				}
				
			}
		}
	}
	
	public void stop(){
		//スレッド終了
		if(thread != null){
			// Clearing thread after the interrupt makes run's loop condition fail even if the
			// interrupt arrives while an event is being handled.
			thread.interrupt();
			thread = null;
		}
		
		//スリープ監視スレッド終了		
		if(sleepChecker != null){sleepChecker.stop();}
		
		//バンドワース監視スレッド終了
		if(commandReceiver != null){commandReceiver.stop();}
		
		//ログアップロードスレッドの終了
		if(timer != null){
			timer.cancel();
		}
		
		//全チャンネル退会
		leaveAll();
		
		//PacketServerを停止
		if(connectionServer != null){connectionServer.close();}
		
		//自分の情報を予備回線サーバから削除する
		try {
			// Only a node on a PASS network with bandwidth above 10000 is removed from the
			// supporter servers; hosts are tried in order until one delete request succeeds, and
			// any exception is ignored so shutdown goes on.
			if(nodeInfo != null && nodeInfo.getNetwork() == NodeInfo.PASS && nodeInfo.getBandwidth() > 10000){
				for(int i=0; i<Config.currentBwHosts.length; i++){
					PeerConnection pc = null;
					try {
						pc = new PeerConnection( InetAddress.getByName(Config.currentBwHosts[i]), Config.treePort, nodeInfo.getPrivateAddress().getAddress());
						logger.info("delete my information in suppoter server");
						pc.requestDeletePeer(new InetSocketAddress(nodeInfo.getGlobalAddress().getAddress(), nodeInfo.getGlobalAddress().getPort()), true);
						break;
					} catch (IOException e) {
						logger.info("couldnt access suppoter server ..");
					}
				}
			}else{
				System.out.println(nodeInfo);
			}
		} catch (Exception e) {
		}
		
		// Runs last, after channels are left and the connection server is closed; only a listener
		// already created gets the close command.
		if(rsListener != null){
			rsListener.actionPerformed( new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "close"));
		}
	}
	
	/**
	 * 自分のノード情報を初期化する。
	 * @return 初期化の成否
	 */
	private boolean init(int channel, int port, int bandwidth){
		System.out.println("call init");
		if(nodeInfo == null){
			GetChannelResult result = null;
			if(Config.sakuraMode){
				if(channel != 0){
					try {
						result = fetchChannelServer(channel);
					} catch (IOException e) {
						e.printStackTrace();
						logger.info("couldnt connect channel server ...");
						LogSender.sendLog(channel, routing.toString(), LogSender.CODE_003);
						if(Config.alertOn){
							BalloonTray.showMessage(Messages.alertUnconnectChServer);
						}
						return false;
					}
				}
				//接続情報をConfigに設定する
				setBwServer(result);
				setCheckServer(result);
			}
			
			
			//初期化
			nodeInfo = new NetworkInitializer(nwGetter).setup(routing, port, bandwidth, channel);				
			if(nodeInfo == null){//初期化失敗。
				logger.info("failed to initialize");
				if(Config.alertOn){
					BalloonTray.notifyInfo(Messages.infoInitFailed);
				}
				return false;
			}
			
			//ポートマネージャー
			connectionServer = new ConnectionServer(codec, this, routing, nodeInfo.getPrivateAddress().getAddress(), nodeInfo.getPrivateAddress().getPort());
			System.out.println("initialize.");
		}
		return true;
	}
	
	/**
	 * 強制的に初期化をやり直したい時のための関数。
	 * そこで上下帯域を再設定したりすることができる。
	 * @param port
	 * @param bandwidth
	 * @return　初期化の成否
	 */
	private boolean reinit(int port, int bandwidth){
		//チャンネルを全退会
		if(nodeInfo != null){
			//全チャンネル退会
			leaveAll();
			
			//PacketServerを停止
			connectionServer.close();
			// Cleared only after channels are left and the server is closed, because init rebuilds
			// only while nodeInfo is null.
			nodeInfo = null;
		}
		
		// Channel 0 makes init skip the channel server lookup, so the servers already in Config
		// are kept.
		return init(0, port, bandwidth);
	}
	
	/**
	 * 全チャンネル退会
	 *
	 */
	private void leaveAll(){
		// Stops every ChannelManager and then empties the map, all under the map lock so no join
		// can slip in between.
		synchronized(channels){
			for(Iterator iter = channels.values().iterator(); iter.hasNext();){
				ChannelManager m = (ChannelManager) iter.next();
				m.stop();
			}
			channels.clear();
		}
	}
	
	/**
	 * Creates a streaming ChannelManager fed from the encoder address unless the channel is
	 * already in the map; returns false for a duplicate or when construction throws IOException.
	 * It uses the current nodeInfo and connectionServer as they are.
	 */
	private boolean streamChannel(int channel, InetSocketAddress encoder, int streamMode){
		logger.info("encoder address:" + encoder);
		synchronized(channels){
			if(!channels.containsKey(channel)){
				logger.info("try to stream channel(ch." + channel + ")");
				ChannelManager m = null;
				try {
					if(streamMode != -1){
						this.streamMode  = streamMode;
					}
					m = new ChannelManager(this, connectionServer, channel, nodeInfo, encoder, this.streamMode);
					channels.put(channel, m);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					logger.log(Level.WARNING,"couldnt join channel(ch." + channel + ")", e);
					return false;
				}
			}else{
				logger.info("already streamed channel(ch." + channel + ")");
				return false;
			}
		}
	}
	
	/**
	 * チャンネルサーバ情報を取得する
	 * @param channel
	 * @throws IOException
	 */
	private GetChannelResult fetchChannelServer(int channel) throws IOException{
		// Uses the first service URL whose ChannelClient can be built, and throws IOException if
		// none can. The rescue entry is checked only when the result names a tree server with a
		// port from 1 to 65535; then a blank rescue address or a port outside that range, such as
		// 70000, becomes null and 0.
		ChannelClient channelClient = null;
		for(int i=0; i<Config.serviceUrls.length; i++){
			try {
				channelClient = new ChannelClient(Config.serviceUrls[i]);
				break;
			} catch (IOException e1) {
				continue;
			}
		}
		if(channelClient == null){
			throw new IOException("not connect channel server");
		}
		
		GetChannelResult result = channelClient.getChannel(channel);
		
		if(result != null && result.getTreeAddr() != null && !result.getTreeAddr().trim().equals("")
				&& 0 < result.getTreePort() && result.getTreePort() <= 65535){
			logger.info("get TreeServer: " + result.getTreeAddr() + ":" + result.getTreePort());
			
			if(result.getRescueAddr() == null || result.getRescueAddr().trim().equals("")
					|| result.getRescuePort() <= 0 || result.getRescuePort() > 65535){
				result.setRescueAddr(null);
				result.setRescuePort(0);
				logger.info("get RescueServer: none");				
			}else{
				logger.info("get RescueServer: " + result.getRescueAddr() + ":" +result.getRescuePort());
			}
			
		}
		return result;
	}
	
	/**
	 * 回線状況供述サーバを設定する。設定されない場合デフォルトが使われる。
	 * @param result
	 */
	private void setBwServer(GetChannelResult result){
		// Changes nothing unless the result names a valid tree server. A valid bandwidth server
		// goes into currentBwHosts[0] and treePort; otherwise the tree address is used with
		// defaultTreePort. stop later reads these global values when removing this node.
		if(result != null && result.getTreeAddr() != null && !result.getTreeAddr().trim().equals("")
				&& 0 < result.getTreePort() && result.getTreePort() <= 65535){
			if(result.getBwAddr() == null || result.getBwAddr().trim().equals("")
					|| result.getBwPort() <= 0 || result.getBwPort() > 65535){
				Config.currentBwHosts[0] = result.getTreeAddr();
				Config.treePort = Config.defaultTreePort;
				logger.info("set BWServer: " + Config.currentBwHosts[0] + "(=tree):" + Config.treePort + "(=default)");
			}else{
				Config.currentBwHosts[0] = result.getBwAddr();
				Config.treePort = result.getBwPort();
				logger.info("set BWServer: " + Config.currentBwHosts[0] + ":" + Config.treePort);
			}
			
		}
	}
	
	/**
	 * CheckServerを設定する。設定されない場合デフォルトが使われる。
	 * @param result
	 */
	private void setCheckServer(GetChannelResult result){
		// Same rule for the check server: a valid entry sets currentServiceHosts[0] and
		// currentPort, otherwise the tree address is used with defaultPort.
		if(result != null && result.getTreeAddr() != null && !result.getTreeAddr().trim().equals("")
				&& 0 < result.getTreePort() && result.getTreePort() <= 65535){
			if(result.getCheckAddr() == null || result.getCheckAddr().trim().equals("")
					|| result.getCheckPort() <= 0 || result.getCheckPort() > 65535){
				Config.currentServiceHosts[0] = result.getTreeAddr();
				Config.currentPort = Config.defaultPort;
				logger.info("set CheckServer: " + Config.currentServiceHosts[0] + "(=tree):" + Config.currentPort + "(=default)");
			}else{
				Config.currentServiceHosts[0] = result.getCheckAddr();
				Config.currentPort = result.getCheckPort();
				logger.info("set CheckServer: " + Config.currentServiceHosts[0] + ":" + Config.currentPort);
			}
		}
	}
	
	/**
	 * Channel 0 skips the channel server lookup. On the first join the servers go into Config and
	 * the node is initialized; if that fails in client mode and a rescue address is known, the
	 * player is launched against it. A join needs a slot count strictly above minDownBandwidth:
	 * slot 5 with minimum 5 is refused.
	 */
	private boolean joinChannel(int channel, int upBandwidth, int minDownBandwidth, int streamMode){
		GetChannelResult result = null;
		if(channel != 0){
			try {
				result = fetchChannelServer(channel);
			} catch (IOException e) {
				e.printStackTrace();
				logger.info("couldnt connect channel server ...");
				LogSender.sendLog(channel, routing.toString(), LogSender.CODE_003);
				if(Config.alertOn){
					BalloonTray.showMessage(Messages.alertUnconnectChServer);
				}
				return false;
			}
		}
		
		if(nodeInfo == null){
			//接続情報をConfigに設定する
			setBwServer(result);
			setCheckServer(result);

			if(!init(channel, 0, 0)){//自分のノード情報設定
				if(!Config.sakuraMode && !Config.serverMode && !Config.simulationMode){
					String address = result == null ? null : result.getRescueAddr();
					if(address != null) {
						PlayerLauncher l = new PlayerLauncher();
						l.launch(address, routing.toString(), channel);
					}
				}
				return false;
			}
		}
		
		//下り帯域が不足している
		if(nodeInfo.getSlot() <= minDownBandwidth){
			logger.info("couldnt join channel(" + channel + ") becase down bandwidth is too low. down bw:" + nodeInfo.getSlot() + " min down bw:" + minDownBandwidth);
			BalloonTray.showMessage(Messages.alertLowNetwork);
			return false;
		}
		
		synchronized(channels){
			if(!channels.containsKey(channel)){
				logger.info("try to join channel(ch." + channel + ")");
				ChannelManager m = null;
				if(streamMode != -1){
					this.streamMode  = streamMode;
				}
				try {
					// The manager is started before it goes into the map, so an IOException from
					// this block leaves the map unchanged.
					m = new ChannelManager(this, connectionServer, channel, nodeInfo, upBandwidth, minDownBandwidth, this.streamMode, result);
					m.start();
					channels.put(channel, m);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					logger.log(Level.WARNING,"couldnt join channel(ch." + channel + ")", e);
					return false;
				}
			}else{
				logger.info("already joined channel(ch." + channel + ")");
				return false;
			}
		}
	}
	
	private void leaveChannel(int channel){
		synchronized(channels){
			// Removing first makes a repeated leave only print a message; the removed manager is
			// stopped while the lock is held.
			ChannelManager m = (ChannelManager) channels.remove(channel);
			if(m != null){
				m.stop();
				logger.info("leave channel(" + channel + ")" );
				m = null;
			}else{
				System.out.println("already left channel(" + channel + ")");
			}
		}
	}
	
	public void addConnection(int channelId, Connection connection){
		synchronized(channels){
			if(!channels.containsKey(channelId)){
				System.out.println("couldnt add connection becouse of not joining channel(" + channelId + ")");
				// A connection for a channel that isn't joined is closed at once instead of kept.
				connection.close(false);
			}else{
				ChannelManager m = (ChannelManager) channels.get(channelId);
				m.addChild(connection);
			}
		}
	}
	
	public boolean hasChannel(int id){
		synchronized(channels){
			return channels.containsKey(id);
		}
	}
	
	public ActionListener getRsListener() {
		return rsListener;
	}

	public boolean isRunning() {
		return running;
	}
	
	/**
	 * イベントをキューに入れる
	 * @param event
	 */
	public void enqueue(ManagerEvent event){
		// notify wakes the run thread when it is waiting on the empty queue.
		synchronized(eventQueue){
			eventQueue.add(event);
			eventQueue.notify();
		}
	}
	
	/**
	 * イベントが発生した際の処理を行う。
	 *
	 */
	public void run(){
		//通知が来るまで待機する。
		int time = 0;
		// Loops while thread still names this thread. An empty queue makes remove throw, which
		// turns into a wait; the event is handled outside the queue lock, so enqueue callers
		// aren't held up meanwhile. An interrupt during wait ends the loop.
		try {
			while(thread == Thread.currentThread()){
				ManagerEvent event = null;
				synchronized(eventQueue){
					try{
						event = (ManagerEvent) eventQueue.remove();
					}catch(NoSuchElementException e){
						event =  null;
					}
					if(event == null){
						eventQueue.wait();
						continue;
					}
				}
				
				if(event != null){
					if(event instanceof StringEntry){
						StringEntry entry = (StringEntry) event;
						if(rsListener == null){//必要になった時点でActionListenerを作成(ClassLoader経由で)する
							// Loads rs.RSActionListener from rs.jar in the install directory; an
							// instance that isn't an ActionListener is dropped and rsListener
							// stays null.
							Class delegate = DynamicClassLoader.loadClassFromPath(Config.installDir + "rs.jar", "rs.RSActionListener");
							Object listener = null;
							try {
								listener = delegate.newInstance();
								if(listener instanceof ActionListener){
									rsListener = (ActionListener) listener;
									logger.info("create RSActionListener");
								}
							} catch (Exception e) {
								logger.warning("couldnt create RSActionListener");
							} 
						}
						
						if(rsListener != null){
							String cmd = entry.getValue();
							rsListener.actionPerformed( new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, cmd));
							logger.info("call to RSActionListener: " + cmd);
						}
					}else if(event instanceof Bounds){//ポートと帯域を指定して初期化
						Bounds bounds = (Bounds) event;
						reinit(bounds.getPort(), bounds.getBandwidth());
					}else if(event instanceof Quad){//チャンネル参加
						Quad quad = (Quad) event;
						joinChannel(quad.getFirst(), quad.getSecond(), quad.getThird(), quad.getFourth());
					}else if(event instanceof ChannelAddress){//チャンネル配信
						ChannelAddress address = (ChannelAddress) event;
						// The event's third value fills streamChannel's streamMode parameter, so
						// -1 keeps the current mode.
						streamChannel(address.getChannel(), address.getAddress(), address.getPort());
					}else if(event instanceof CountEntry){//チャンネル退会
						leaveChannel(((CountEntry) event).getChannel());
					}else if(event instanceof LevelEntry){//再初期化
						reinit(0, 0);
					}
				}
				time++;
			}
		} catch (InterruptedException e) {
			this.logger.warning("OGManager run()");
		}
	}
	
	/**
	 * 現在の状態を文字列として返す(GUI向け)
	 * @return 頒布されている現在のチャンネルのリスト
	 */
	@Override
	public String toString(){
		// For each joined channel, adds a "ch:N" line and then that ChannelManager's own text,
		// each ending in CRLF; with no channels the result is empty.
		String result = ""; 
		synchronized(channels){
			for(Iterator i = channels.keySet().iterator(); i.hasNext();){
				int channel = ((Integer)i.next()).intValue();
				result += "ch:" + channel + "\r\n";
				result+=((ChannelManager)channels.get(channel)).toString()+ "\r\n";
			}
		}
		return result;
	}
	
	public String describeStatus(){
		String status = "";
		// Before the node is initialized only an initializing notice is returned; after that, each
		// channel's status sits between dashed separator lines, or a no-channels notice is shown.
		if(nodeInfo == null){
			status += "初期化中\r\n";
		}else{
			status += "閲覧チャンネル情報\r\n\r\n";
			Set set = null;
			synchronized(channels){
				set = channels.keySet();
				status += "----------------------\r\n";
				if(set.size() != 0){
					for(Iterator i = set.iterator(); i.hasNext();){
						int channel = ((Integer)i.next()).intValue();
						status += "チャンネル:" + channel + "\r\n";
						status += ((ChannelManager)channels.get(channel)).getStatusText();
						status += "----------------------\r\n";
					}
				}else{
					status += "閲覧しているチャンネルはありません\r\n";
				}
			}
		}
		
		return status;
	}
	
	public NodeId getRouting() {
		return routing;
	}
	
}
