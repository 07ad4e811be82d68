/*
 * Runs one channel of a tree-shaped streaming overlay for this node: it holds a parent connection
 * chosen by a tree server, buffers the received stream in a SlideBuffer, and relays that buffer to
 * child connections and, on a receiving node, to a local StreamingServer. The first constructor
 * sets up a receiving node; the second fills the buffer from a local encoder through a
 * PacketWriter. start() launches run(), which registers with the tree server, asks it for a
 * parent, fetches the header, and then requests data from the last written position; onStatus
 * wakes it when the parent drops, so it asks again. onPacket dispatches packets from the parent
 * and from children, and each child gets a ChildSender thread that streams from its own position
 * in the buffer. stop() ends the loop, the senders and the parent link, and releases the servers.
 */
package com.sydalor.og.manager;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.diag.log.SysLogClient;
import com.sydalor.og.Config;
import com.sydalor.og.Messages;
import com.sydalor.og.algorithm.BandwidthController;
import com.sydalor.og.algorithm.BandwidthControllerFactory;
import com.sydalor.og.buffer.EncoderClient;
import com.sydalor.og.buffer.PacketWriter;
import com.sydalor.og.buffer.PlayerLauncher;
import com.sydalor.og.buffer.PlayerListener;
import com.sydalor.og.buffer.SlideBuffer;
import com.sydalor.og.buffer.StreamingServer;
import com.sydalor.og.gui.BalloonTray;
import com.sydalor.og.gui.SplashWindow;
import com.sydalor.og.net.Connection;
import com.sydalor.og.net.ConnectionListener;
import com.sydalor.og.net.ConnectionServer;
import com.sydalor.og.net.ConnectionStatusListener;
import com.sydalor.og.routing.NodeFactory;
import com.sydalor.og.routing.NodeId;
import com.sydalor.og.routing.TreeServer;
import com.sydalor.og.xmlrpc.client.LogSender;
import com.sydalor.og.xmlrpc.command.impl.ConfirmResult;
import com.sydalor.og.xmlrpc.command.impl.GetChannelResult;
import com.sydalor.uni.protocol.service.ServicePacket;
import com.sydalor.uni.protocol.service.packet.DataRequest;
import com.sydalor.uni.protocol.service.packet.HeaderData;
import com.sydalor.uni.protocol.service.packet.IntPacket;
import com.sydalor.uni.protocol.service.packet.RawPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Acts as the run-loop body, the packet and status listener for the parent and children, and the
 * player listener; every connection's packets arrive at the same onPacket.
 */
public class ChannelManager implements Runnable,ConnectionListener,
ConnectionStatusListener,PlayerListener{
  
  private static final int PROTOCOL_VERSION = 1;
  private LogSink logger = LogHolder.getLogger();
  private Thread thread;
  private int channelId;
  private GetChannelResult channelResult;
  private NodeInfo nodeInfo;
  /**
   * Null until run() creates it, and never recreated after that; a null value is what sends run()
   * down the register branch.
   */
  private TreeServer treeClient;
  private Manager manager;
  private ConnectionServer connectionServer;
  private StreamingServer streamingServer;
  private SlideBuffer streamBuffer;
  /**
   * Guarded by parentLock; null means run() must ask the tree server for a new parent, and
   * onStatus or stop() reset it to null.
   */
  private Connection parent;
  private int nodeNumber;
  private int connectRetries = 0;
  /**
   * Last position returned by streamBuffer.write, sent in each DataRequest so a new parent resumes
   * where the old one stopped; starts at -1 before any data arrives.
   */
  private int requestPosition = -1;
  /**
   * Stream header, kept across parent changes so a reconnect skips the header request; also served
   * to children that ask for it.
   */
  private byte header[];
  /**
   * Guards parent and is waited on by run() while a parent exists, so onStatus's notify wakes the
   * loop as soon as the parent is lost.
   */
  private Object parentLock = new Object();
  /**
   * Children blocked in handleHeaderRequest wait on this until a header arrives.
   */
  private Object headerLock = new Object();
  /**
   * run() waits on this for up to 10 s after asking the parent for the header.
   */
  private Object headerWaitLock = new Object();
  private PeriodicReporter heartbeat;
  private EncoderClient encoderClient;
  /**
   * Holds ChildSender objects; every iteration is done inside synchronized(children), as a
   * synchronized list requires, and each sender removes itself when its thread ends.
   */
  private List children = Collections.synchronizedList(new ArrayList());
  private SysLogClient syslog;
  private int channelLimit = 0;
  /**
   * Null unless a non-zero kbps was given; when set, each ChildSender throttles every chunk it
   * sends through it.
   */
  private BandwidthController bandwidthController;
  /**
   * Set when run() begins; the congestion check measures the 20 s grace period from here.
   */
  private long startTime;
  
  /**
   * Receiving-node setup: the StreamingServer is started here, before start() is called, so the
   * local player can connect while run() is still finding a parent.
   */
  ChannelManager(Manager manager,ConnectionServer connectionServer,int channelId,
      NodeInfo nodeInfo,int port,int limit,int kbps,GetChannelResult result)throws IOException{
    this.manager = manager;
    this.connectionServer = connectionServer;
    this.channelId = channelId;
    this.nodeInfo = nodeInfo;
    this.channelLimit = limit;
    this.streamBuffer = new SlideBuffer(Config.bufferTime);
    channelResult = result;
    
    // In this constructor throttling applies only in simulation mode.
    if(Config.simulationMode && kbps != 0){
      logger.info("set bandwidth controller:" + kbps + "kbps");
      bandwidthController = BandwidthControllerFactory.create(kbps);
    }
    
    if(Config.simulationMode && Config.syslogEnabled){
      // Failures while creating or using the syslog client are ignored, leaving syslog null, and
      // the later syslog calls check for that.
      try{
        syslog = new SysLogClient(nodeInfo.getPrivateAddress().toString(),
            SysLogClient.FACILITY_USER,InetAddress.getByName(Config.defaultGateway),Config.dataPort);
        syslog.sendMessage(SysLogClient.INFORMATIONAL,"start");
        streamBuffer.setSysLog(syslog);
      }catch(Exception e){;}
    }
    streamingServer = new StreamingServer(streamBuffer,port);
    // The player listener is added only in the normal desktop mode, so onPlayerMissing can close
    // the channel only there.
    if(!Config.sakuraMode && !Config.noFailMode && !Config.simulationMode && !Config.serverMode)
      streamingServer.getPlayer().addListener(this);
    streamingServer.start();
  }
  
  /**
   * Source-node setup: no StreamingServer is created (stop() checks for null), and the encoder's
   * output is written into the buffer through a PacketWriter that also gets this manager.
   */
  ChannelManager(Manager manager,ConnectionServer connectionServer,int channelId,
      NodeInfo nodeInfo,InetSocketAddress localSourceAddress,int kbps)throws IOException{
    this.manager = manager;
    this.connectionServer = connectionServer;
    this.channelId = channelId;
    this.nodeInfo = nodeInfo;
    this.streamBuffer = new SlideBuffer(Config.bufferTime);
    
    // Unlike the first constructor, throttling here does not depend on simulation mode.
    if(kbps != 0){
      logger.info("set bandwidth controller:" + kbps + "kbps");
      bandwidthController = BandwidthControllerFactory.create(kbps);
    }
    
    PacketWriter writer = new PacketWriter(streamBuffer,this);
    EncoderClient client = new EncoderClient(localSourceAddress.getAddress().getHostAddress(),
        localSourceAddress.getPort());
    client.addSink(writer);
    client.start();
    encoderClient = client;
  }
  
  /**
   * Starts the loop thread once; a second call does nothing while thread is set.
   */
  public void start(){
    if(thread == null){
      thread = new Thread(this);
      thread.setName("OGChannel Manager ch." + channelId);
      thread.start();
    }
  }
  
  /**
   * Clearing thread makes run()'s loop condition false, so the loop ends even if the interrupt
   * lands outside a wait or sleep.
   */
  public synchronized void stop(){
    if(thread != null){
      thread.interrupt();
      thread = null;
    }
    if(treeClient != null){
      try{
        treeClient.leave(channelId);
      }catch(IOException ignore){
        logger.info("fail to leave");
      }catch(XmlRpcException ignore){
        logger.info("fail to leave :xmlrpcexception");
      }
    }
    // stopThread only interrupts; each sender removes itself from children later in its finally
    // block, after this lock is released.
    synchronized(children){
      for(Object child : children){
        ChildSender cs = (ChildSender)(child);
        cs.stopThread();
      }
    }
    // The parent is closed outside parentLock: its reader thread may be calling onStatus, which
    // takes parentLock while holding the listener list that removeStatusListener needs.
    Connection oldParent;
    synchronized(parentLock){
      oldParent = parent;
      parent = null;
    }
    if(oldParent != null){
      oldParent.close(false);
      oldParent.removeStatusListener(this);
      oldParent.removeListener(this);
    }
    // Closing the buffer comes after the senders and the parent have been told to stop.
    streamBuffer.close();
    if(streamingServer != null)
      streamingServer.stop();
    if(syslog != null){
      syslog.sendMessage(SysLogClient.INFORMATIONAL,"close");
      syslog.close();
      syslog = null;
    }
    if(heartbeat != null){
      heartbeat.stop();
      heartbeat = null;
    }
    if(encoderClient != null){
      encoderClient.close();
      encoderClient = null;
    }
  }
  
  /**
   * Every path that gives up on the channel queues a CountEntry for this channel with the manager;
   * a plain exit through stop() or an interrupt does not.
   */
  public void run(){
    
    logger.info("start parent thread");
    
    long now = 0;
    // Counts IOExceptions since the last successful parent connection; the channel closes on the
    // eleventh.
    int retry = 0;
    int recoverCount = 0;
    
    startTime = System.currentTimeMillis();
    
    try{
      if(Config.sakuraMode)
        SplashWindow.setMessage("親ノードを検索中");
      // Ends when stop() clears thread or start() has been called for another thread.
      while(thread == Thread.currentThread()){
        try{
          // First pass: pick and register with a tree server; failure to find or register with one
          // ends the channel.
          if(treeClient == null){
            //接続先のTreeServerを決定する
            logger.info("try to create tree client Object. ch:" + channelId);
            
            // If no tree server can be created, the channel gives up at once rather than retrying.
            treeClient = NodeFactory.createNode(channelResult,nodeInfo);
            if(treeClient == null){
              logger.info("couldnt connect tree server.");
              LogSender.sendLog(channelId,nodeInfo.getRoute().toString(),LogSender.CODE_006);
              if(Config.alertOn)
                BalloonTray.showMessage(Messages.alertNotFoundChannel + "(ch." + channelId + ")");
              manager.enqueue(new CountEntry(channelId));
              break;
            }
            try{
              treeClient.register(nodeInfo.getGlobalAddress(),nodeInfo.getPrivateAddress(),
                  nodeInfo.getBandwidth(),nodeInfo.getNetwork(),nodeInfo.getCpu());
              System.out.println("bw:" + nodeInfo.getBandwidth());
            }catch(IOException e){
              e.printStackTrace();
              logger.info("couldnt connect tree server ...");
              LogSender.sendLog(channelId,nodeInfo.getRoute().toString(),LogSender.CODE_007);
              // The tree server's alias is used as a player path: when present an outside player
              // is launched for this route and channel, otherwise an alert may be shown; the same
              // fallback appears at each later give-up point.
              String playerPath = treeClient.getAlias();
              if(playerPath != null){
                PlayerLauncher launcher = new PlayerLauncher();
                launcher.launch(playerPath,nodeInfo.getRoute().toString(),channelId);
              }else{
                if(Config.alertOn)
                  BalloonTray.showMessage(Messages.alertUnconnectTreeServer);
              }
              manager.enqueue(new CountEntry(channelId));
              break;
            }
            // registered; the parent is looked up in the next pass
            continue;
          }else if(treeClient != null){
            // Congestion check, only in the normal desktop mode: after 20 s, fewer buffered
            // streams than a third of Config.bufferTime closes the channel; for example, with
            // bufferTime 30 a count of 9 gives up and 10 does not.
            if(!Config.sakuraMode && !Config.simulationMode && !Config.serverMode){
              long currentTime = System.currentTimeMillis();
              if((currentTime - startTime) > 20000){ // 20secたったら
                int bufferSize = streamBuffer.getStreamCount();
                if(bufferSize < Config.bufferTime / 3){
                  logger.info("Detect Network Congestion " + bufferSize + " runningTime:" + (currentTime - startTime) + "msec");
                  String playerPath = treeClient.getAlias();
                  if(playerPath != null){
                    PlayerLauncher launcher = new PlayerLauncher();
                    launcher.launch(playerPath,nodeInfo.getRoute().toString(),channelId);
                  }else{
                    if(Config.alertOn)
                      BalloonTray.showMessage(Messages.alertCongestion);
                  }
                  manager.enqueue(new CountEntry(channelId));
                  break;
                }
              }
            }
          }
          
          // No parent: ask the tree server for one, passing the routing IDs of current children so
          // it can avoid choosing a descendant.
          if(parent == null){
            logger.info("confirm");
            
            if(Config.sakuraMode)
              SplashWindow.setMessage("親ノードを検索中");
            
            String targets[] = null;
            synchronized(children){
              targets = new String[children.size()];
              int index = 0;
              for(Object child : children){
                targets[index] = ((ChildSender)child).connection.getRouting().toString();
                index++;
              }
            }
            ConfirmResult result;
            try{
              // An IOException here is treated like a timeout (null result).
              result = treeClient.confirmWithTargets(channelId,targets);
            }catch(IOException e){
              result = null;
            }
            
            // if timeout,retry to connect tree server.
            if(result == null){
              logger.info("failed to connect tree... count:" + connectRetries);
              connectRetries++;
              // Four straight null results end the channel; any non-null result resets the count.
              if(connectRetries == 4){
                manager.enqueue(new CountEntry(channelId));
                LogSender.sendLog(channelId,nodeInfo.getRoute().toString(),LogSender.CODE_007);
                if(Config.alertOn)
                  BalloonTray.showMessage(Messages.alertUnconnectTreeServer);
                break;
              }
              continue;
            }
            
            connectRetries = 0;
            
            // A WAIT answer ends the channel here instead of polling again.
            if(result.getResultType() == ConfirmResult.RESULT_WAIT){  // wait
              logger.info("confirm result:wait...");
              manager.enqueue(new CountEntry(channelId));
              String playerPath = treeClient.getAlias();
              if(playerPath != null){
                PlayerLauncher launcher = new PlayerLauncher();
                launcher.launch(playerPath,nodeInfo.getRoute().toString(),channelId);
              }else{
                if(Config.alertOn)
                  BalloonTray.showMessage(Messages.alertCongestion);
              }
              break;
            }else if(result.getResultType() == ConfirmResult.RESULT_FAILED){  // failed
              logger.info("confirm result:failed...");
              // In sakura mode a failed confirm is retried every 3 s without limit.
              if(Config.sakuraMode){
                Thread.sleep(3 * 1000);
                continue;
              }
              String playerPath = treeClient.getAlias();
              if(playerPath != null){
                PlayerLauncher launcher = new PlayerLauncher();
                launcher.launch(playerPath,nodeInfo.getRoute().toString(),channelId);
              }else{
                if(Config.alertOn)
                  BalloonTray.showMessage(Messages.alertCongestion);
              }
              manager.enqueue(new CountEntry(channelId));
              if(Config.alertOn)
                BalloonTray.showMessage(Messages.alertUnknownError);
              break;
            }
            
            logger.info("confirm result:success...");
            
            // The heartbeat is started after the first successful confirm and kept across parent
            // changes.
            if(heartbeat == null){
              heartbeat = new PeriodicReporter(channelId,this);
              heartbeat.start();
            }
            
            // IDs starting with "ch." are used as they are; any other ID is parsed as hex with 20
            // passed as the length.
            String connectedNodeId = result.getConnectedNodeID();
            NodeId nodeId = null;
            if(connectedNodeId.startsWith("ch.")){
              nodeId = new NodeId(connectedNodeId);
            }else{
              nodeId = new NodeId(NodeId.fromHexString(result.getConnectedNodeID(),20));
            }
            
            // Children the tree server lists for removal are stopped; matching is by the routing
            // string of each child connection.
            String removeIds[] = result.getRemoveChildIdList();
            
            if(removeIds != null){
              synchronized(children){
                for(Object child : children){
                  ChildSender sender = (ChildSender)child;
                  for(int i = 0;i < removeIds.length;i++){
                    if(sender.connection.getRouting().toString().equals(removeIds[i]))
                      sender.stopThread();
                  }
                }
              }
            }
            //This is Parent connection!! exclusive!!
            synchronized(parentLock){
              // Everything from choosing the address to requesting data runs under parentLock, so
              // onStatus cannot clear parent in the middle.
              InetSocketAddress connectedAddr = result.getConnectedGlobalAddr();
              
              // same global address: connect over the private address
              if(nodeInfo.getGlobalAddress().getAddress().equals(connectedAddr.getAddress()))
                connectedAddr = result.getConnectedPrivateAddr();
              
              // Being offered itself as parent tells the tree server to drop that target, then
              // enters the retry path through the IOException.
              if(connectedAddr.equals(nodeInfo.getPrivateAddress())){
                treeClient.leaveWithTarget(channelId,result.getConnectedNodeID());
                throw new IOException("parent is own ..");
              }
              
              logger.info("try to connect parent:" + connectedAddr.getAddress() +
                " " + connectedAddr.getPort() + " id:" + result.getConnectedNodeID());
              
              // On failure the tree server is told to drop that target before the exception goes
              // to the retry handler.
              try{
                parent = connectionServer.createConnection(connectedAddr.getAddress(),connectedAddr.getPort(),nodeId,channelId);
              }catch(IOException e){
                logger.info("not connect parent");
                if(syslog != null)
                  syslog.sendMessage(SysLogClient.INFORMATIONAL,"not connect parent:" + connectedAddr);
                treeClient.leaveWithTarget(channelId,result.getConnectedNodeID());
                throw e;
              }
              
              parent.addStatusListener(this);
              parent.addListener(this);
              parent.start();
              
              // The tree server's index is zero-based; index 0 is shown as node 1.
              nodeNumber = (result.getConnectedIndex() + 1);
              if(Config.alertOn){
                BalloonTray.notifyInfo((nodeNumber) + Messages.infoConnectNumber);
                logger.info("you are " + nodeNumber + "th node.");
              }
              
              // get header
              if(header == null && parent.sendPacket(IntPacket.encode(channelId),IntPacket.TYPE)){
                synchronized(headerWaitLock){
                  headerWaitLock.wait(10 * 1000);
                }
                if(header == null){
                  logger.info("header is not coming... disconnect parent");
                  parent.close(true);
                  // Waiting on parentLock releases it, so onStatus can clear parent after the
                  // close; continue then starts a new confirm.
                  parentLock.wait(5 * 1000);
                  continue;
                }
              }
              // get stream
              parent.sendPacket(DataRequest.encode(channelId,requestPosition),DataRequest.TYPE);
              logger.info("request data");
              
              // A working parent connection resets the error count, so only failures in a row
              // close the channel.
              retry = 0;
              now = System.currentTimeMillis();
            }
          }else{
            // Parent present: sleep until onStatus notifies or 5 s pass, then repeat the
            // congestion check.
            synchronized(parentLock){
              if(parent != null)
                parentLock.wait(5 * 1000);
            }
          }
        }catch(IOException e){
          e.printStackTrace();
          // Sakura mode never counts errors, so it retries forever with a 3 s pause.
          if(!Config.sakuraMode)
            retry++;
          else
            Thread.sleep(3 * 1000);
          if(retry > 10){
            logger.info("close channel.because of unstatble network. errorCount:" + retry);
            if(syslog != null)
              syslog.sendMessage(SysLogClient.INFORMATIONAL,"close channel.because of unstatble network. errorCount:" + retry);
            manager.enqueue(new CountEntry(channelId));
            String playerPath = treeClient.getAlias();
            if(playerPath != null){
              PlayerLauncher launcher = new PlayerLauncher();
              launcher.launch(playerPath,nodeInfo.getRoute().toString(),channelId);
            }else{
              if(Config.alertOn)
                BalloonTray.showMessage(Messages.alertNetworkUnstable);
            }
            break;
          }
          // Closing the parent lets its status callback clear parent, so the next pass asks for a
          // new one.
          synchronized(parentLock){
            if(parent != null){
              parent.close(true);
            }
          }
        }
      }
    }catch(InterruptedException ignore){
    }catch(Exception e){
      // Any other exception ends the channel and queues its CountEntry.
      e.printStackTrace();
      logger.log(Level.SEVERE,"exception in ogchannel manager",e);
      manager.enqueue(new CountEntry(channelId));
      if(Config.alertOn)
        BalloonTray.showMessage(Messages.alertUnknownError);
    }
    logger.info("stop parent thread");
  }
  
  /**
   * Registered only on parent connections; any status change, whatever the connection or status,
   * is treated as losing the parent, and both run() waits are woken.
   */
  public void onStatus(Connection connection,int status){
    synchronized(parentLock){
      parent = null;
      parentLock.notify();
    }
    synchronized(headerWaitLock){
      headerWaitLock.notify();
    }
  }
  
  /**
   * The child starts reading packets here, but its ChildSender sends nothing until the child's
   * DataRequest calls requestData.
   */
  public void addChild(Connection connection){
    ChildSender child = new ChildSender(connection);
    synchronized(children){
      children.add(child);
      connection.addListener(this);
      connection.addStatusListener(child);
      connection.start();
      child.startThread();
    }
  }
  
  /**
   * Packets with an ID other than 1 and unknown subtypes are ignored; exceptions are logged here
   * instead of reaching the connection that called.
   */
  public void onPacket(Connection connection,byte data[]){
    try{
      ServicePacket packet = new ServicePacket(data);
      if(packet.getId() == 1){
        byte subtype = packet.getSubtype();
        if(subtype == 1){ // stream data
          // Only parents send stream data; the write position is kept for the next DataRequest.
          requestPosition = streamBuffer.write(packet.getPayload());
        }else if(subtype == IntPacket.TYPE){ // header request
          handleHeaderRequest(connection);
        }else if(subtype == HeaderData.TYPE){ // header data
          handleHeaderData(connection,packet.getPayload());
        }else if(subtype == DataRequest.TYPE){ // stream request
          handleDataRequest(connection,packet.getPayload());
        }else if(subtype == RawPacket.TYPE){
          broadcastData(connection,packet.getPayload());
        }
      }
    }catch(Exception e){
      logger.log(Level.WARNING,"exception in ogmanager.receive()",e);
    }
  }
  
  // forwards application data to every child
  private void broadcastData(Connection connection,byte byteData[]){
    // Raw application data is not stored in the buffer; each child gets the same array in its
    // queue, which its sender flushes before the next stream chunks.
    System.out.println("RECEIVE APPLICATION DATA:" + new String(byteData));
    
    synchronized(children){
      for(Object obj : children){
        ChildSender child = (ChildSender)(obj);
        child.enqueue(byteData);
      }
    }
  }
  
  /**
   * Looks up the sender by connection; a request from a connection with no ChildSender is dropped.
   */
  private void handleDataRequest(Connection connection,byte data[])throws IOException{
    logger.info("get request of data");
    DataRequest request = new DataRequest(data);
    // The request's length field is used as the starting buffer position for this child.
    int sequence = request.getLength();
    synchronized(children){
      for(Object obj : children){
        ChildSender child = (ChildSender)obj;
        if(connection.equals(child.connection)){
          logger.info("start sending...");
          child.requestData(sequence);
          break;
        }
      }
    }
  }
  
  /**
   * Lets a child that arrives before this node has a header wait up to 10 s; a child still without
   * a header is disconnected.
   */
  private void handleHeaderRequest(Connection connection)throws IOException,
  InterruptedException{
    logger.info("get request of header");
    synchronized(headerLock){
      if(header == null){
        logger.info("wait for getting header");
        headerLock.wait(10 * 1000);
      }
    }
    
    if(header == null){
      connection.close(true);
      return;
    }
    
    connection.sendPacket(HeaderData.prependSequence(header,channelId),HeaderData.TYPE);
  }
  
  /**
   * Wakes run() if it is waiting for the header and every waiting child, then passes the header to
   * the local player server.
   */
  private void handleHeaderData(Connection connection,byte data[])throws IOException{
    logger.info("get header data ..");
    HeaderData hdr = new HeaderData(data);
    header = hdr.getPayload();
    synchronized(headerWaitLock){
      headerWaitLock.notify();
    }
    synchronized(headerLock){
      headerLock.notifyAll();
    }
    // A node built by the second constructor has no streamingServer, so a header that arrives here
    // as a packet needs the first constructor's server.
    streamingServer.setHeader(header);
  }
  
  
  /**
   * Same wake-ups as handleHeaderData, but the header is not passed to the streaming server.
   */
  public void setHeader(byte data[]){
    header = data;
    synchronized(headerWaitLock){
      headerWaitLock.notify();
    }
    synchronized(headerLock){
      headerLock.notifyAll();
    }
  }
  
  TreeServer getTreeClient(){
    return treeClient;
  }
  
  @Override
  public String toString(){
    String ret = "";
    synchronized(parentLock){
      if(parent != null)
        ret += "parent:" + parent.remoteAddress() + "\r\n";
    }
    synchronized(children){
      for(Object obj : children){
        ChildSender child = (ChildSender)obj;
        ret += "child:" + child.connection.remoteAddress() + "\r\n";
        ret += "child info: connect(" + child.connection.getConnectTime() + ") thread:" +
          child.senderThread + " start:" + child.dataReady + " \r\n";
      }
    }
    ret += "buffer:" + streamBuffer.getStreamCount() + "\r\n";
    return ret;
  }
  
  /**
   * Builds the Japanese status text: parent state, buffer state and the rates summed over all
   * children.
   */
  public String getStatusText(){
    String status = "";
    double down = 0,up = 0;
    synchronized(parentLock){
      if(parent == null)
        status += "親ノードを検索中...\r\n";
      else{
        status += nodeNumber + "番目に接続中...\r\n";
        down = parent.getRxRate();
      }
    }
    int bufferSize = streamBuffer.getStreamCount();
    // Gives an integer percent truncated toward zero: 15 streams with bufferTime 40 gives 0.375 ×
    // 1000 = 375, then 375 / 10 = 37.
    int percent = (int)(((double)bufferSize / Config.bufferTime) * 1000) / 10;
    if(streamBuffer.isBuffering())
      status += "バッファーをためています... (" + percent + "%)\r\n";
    else{
      status += "再生中です\r\n";
      // The same one-third threshold as the congestion check in run().
      if(bufferSize > Config.bufferTime / 3)
        status += "データを良好に受信しています... (" + percent + "%)\r\n";
      else
        status += "受信帯域に問題がある可能性があります\r\n";
    }
    
    synchronized(children){
      for(Object obj : children){
        ChildSender child = (ChildSender)obj;
        up += child.connection.getTxRate();
      }
    }
    
    status += "下り帯域:" + down + "kbps\r\n";
    status += "上り帯域:" + up + "kbps\r\n";
    
    return status;
  }
  
  /**
   * An alert about an unconnected player is shown while still buffering, otherwise a congestion
   * alert; either way the channel is closed through the manager.
   */
  public void onPlayerMissing(){
    if(Config.alertOn){
      if(streamBuffer != null && streamBuffer.isBuffering())
        BalloonTray.notifyInfo(Messages.infoUnconnectPlayer);
      else
        BalloonTray.notifyInfo(Messages.alertCongestion);
    }
    manager.enqueue(new CountEntry(channelId));
  }
  
  /**
   * One per child connection: its thread waits for the child's DataRequest, then sends queued raw
   * packets and buffered stream chunks until stopped or the connection changes state.
   */
  private class ChildSender implements Runnable,ConnectionStatusListener{
    
    private Object readyLock = new Object();
    /**
     * Set under readyLock before the notify, so a request that arrives before the thread reaches
     * its wait is not lost.
     */
    private boolean dataReady = false;
    private Thread senderThread;
    private Connection connection;
    /**
     * Start position from the child's DataRequest, read once by run() after dataReady is set.
     */
    private int dataIndex;
    /**
     * Raw packets waiting to be sent; guarded by its own monitor because broadcastData adds from
     * other threads.
     */
    private LinkedList queue;
    
    ChildSender(Connection connection){
      this.connection = connection;
      queue = new LinkedList();
    }
    
    public synchronized void startThread(){
      if(senderThread == null){
        senderThread = new Thread(this);
        senderThread.setDaemon(false);
        senderThread.setName("Sender Thread[" + connection.getId() + "]");
        senderThread.start();
      }
    }
    
    public void requestData(int index){
      dataIndex = index;
      synchronized(readyLock){
        dataReady = true;
        readyLock.notify(); // wake-up sender thread
      }
    }
    
    /**
     * Clearing senderThread ends the send loop; the interrupt breaks the ready wait or the 5 ms
     * sleep.
     */
    public synchronized void stopThread(){
      if(senderThread != null){
        senderThread.interrupt();
        senderThread = null;
      }
    }
    
    public void enqueue(byte data[]){
      synchronized(queue){
        queue.add(data);
      }
    }
    
    public void run(){
      byte data[][];
      
      try{
        // Blocks with no timeout until requestData; only an interrupt ends the thread before a
        // request arrives.
        synchronized(readyLock){
          if(!dataReady)
            readyLock.wait();
        }
        // The buffer tracks each child's read position by its routing string, so getStreams
        // returns only data this child has not yet had.
        streamBuffer.connect(connection.getRouting().toString(),dataIndex);
        while(Thread.currentThread() == senderThread){
          synchronized(queue){
            // Raw packets go out before the next stream chunks.
            while(!queue.isEmpty()){
              byte d[] = (byte[])queue.removeFirst();
              connection.sendPacket(d,RawPacket.TYPE);
            }
          }
          data = streamBuffer.getStreams(connection.getRouting().toString());
          if(data != null){
            for(int i = 0;i < data.length;i++){
              if(bandwidthController != null)
                bandwidthController.throttle(data[i].length);
              connection.sendPacket(data[i],(byte)1);
            }
          }else{
            // Polls every 5 ms when the buffer has nothing new for this child.
            Thread.sleep(5L);
          }
        }
      }catch(InterruptedException e){
      }catch(Exception e){
        logger.log(Level.WARNING,"exception in sender thread[" + Thread.currentThread().getName() + "]",e);
      }finally{
        // However the thread ends, the child connection is closed and the sender removes itself
        // from the children list.
        connection.close(false);
        synchronized(children){
          children.remove(this);
        }
      }
    }
    
    /**
     * Any status change on the child connection stops this sender, and the sender's finally block
     * then closes the connection.
     */
    public void onStatus(Connection connection,int status){
      stopThread();
    }
  }
}
