/*
 * Entry point: it walks the command-line arguments once, keeping some in locals and writing others
 * straight into Config. It then fixes the install directory and log path from the OS before it
 * calls LogHolder.getLogger. Next it starts either a ShellServer on the given port or a single
 * Manager. When a channel id was given, it queues a Bounds on that manager, then either a
 * ChannelAddress (server mode) or a Quad. Any exception, including a bad number or a missing
 * option value, prints a stack trace and exits with status 1.
 */
package com.sydalor.og;

import com.sydalor.og.command.ShellServer;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.Bounds;
import com.sydalor.og.manager.ChannelAddress;
import com.sydalor.og.manager.Manager;
import com.sydalor.og.manager.Quad;
import com.sydalor.og.util.ProgramPaths;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class OGMain {

  public static void main(String[] args) {
    try {
      // Command Line Options
      String ID = null;
      int channelID = -1;
      int shellPort = -1;
      int bandwidth = 0;
      int port = 0;
      InetSocketAddress encoder = null;
      String mode = "";
      int pos = 0;
      // Each branch advances pos past its flag and values itself; a value-taking flag at the end
      // of args throws ArrayIndexOutOfBoundsException, which the outer catch turns into exit
      // status 1.
      while (pos < args.length) {
        if (args[pos].equals("-helphelphelp")) {
          OGMain.printUsage();
          System.exit(0);
        } else if (args[pos].equals("-version")) {
          OGMain.printVersion();
          System.exit(0);
        } else if (args[pos].equals("-id")) {
          pos++;
          ID = args[pos++];
        } else if (args[pos].equals("-bw")) {
          pos++;
          bandwidth = Integer.parseInt(args[pos++]);
        } else if (args[pos].equals("-ch")) {
          pos++;
          channelID = Integer.parseInt(args[pos++]);
        } else if (args[pos].equals("-simulation")) {
          pos++;
          Config.simulationMode = true;
          Config.alertOn = false;
        } else if (args[pos].equals("-server")) {
          pos++;
          Config.serverMode = true;
          Config.noFailMode = true;
        } else if (args[pos].equals("-alertOff")) {
          pos++;
          Config.alertOn = false;
        } else if (args[pos].equals("-shellServer")) {
          pos++;
          shellPort = Integer.parseInt(args[pos++]);
        } else if (args[pos].equals("-noFail")) {
          pos++;
          Config.noFailMode = true;
        } else if (args[pos].equals("-sakura")) {
          pos++;
          Config.sakuraMode = true;
          Config.noFailMode = true;
        } else if (args[pos].equals("-port")) {
          pos++;
          port = Integer.parseInt(args[pos++]);
        } else if (args[pos].equals("-encServer")) {
          pos++;
          InetAddress encoderAddress = InetAddress.getByName(args[pos++]);
          int encoderPort = Integer.parseInt(args[pos++]);
          encoder = new InetSocketAddress(encoderAddress, encoderPort);
        } else if (args[pos].equals("-checkServer")) {
          pos++;
          Config.currentServiceHosts = new String[1];
          Config.currentServiceHosts[0] = args[pos++];
        } else if (args[pos].equals("-buffTime")) {
          pos++;
          Config.bufferTime = Integer.parseInt(args[pos++]);
        } else if (args[pos].equals("-logServer")) {
          pos++;
          Config.logUploadUrl = args[pos++];
          Config.logUploadEnabled = true;
        } else if (args[pos].equals("-syslog")) {
          pos++;
          Config.defaultGateway = args[pos++];
          Config.syslogEnabled = true;
        } else {
          // Unknown options are skipped rather than rejected; only the last one's message survives
          // in mode, and it is logged once the logger exists.
          mode = args[pos] + " is unknown option ...";
          pos++;
        }
      }
      if (Config.sakuraMode) {
        // Sakura mode discards any -encServer address, so if -server is also given, the server
        // branch below falls back to the loopback source.
        encoder=null;
      }

      Config.osName = System.getProperty("os.name").toLowerCase();
      if (Config.osName.startsWith(Config.OS_WINDOWS)) {
        String installDir = ProgramPaths.getOceanGridDir();
        // A null result keeps Config's default; systemLogPath has to be rebuilt here because
        // Config built it from the old installDir.
        if (installDir != null) {
          Config.installDir = installDir;
          Config.systemLogPath = Config.installDir + "systemlog%g";
        }
        // These three modes write their log to the working directory even on Windows.
        if (Config.sakuraMode || Config.serverMode || Config.simulationMode) {
          Config.systemLogPath = Config.systemLogPathLocal;
        }
      } else {
        Config.installDir = "./";
        Config.systemLogPath = Config.systemLogPathLocal;
      }
      LogSink log = LogHolder.getLogger();
      log.info("VERSION: " + Config.VERSION);
      log.info("set systemlog path: " + Config.systemLogPath);
      if (Config.serverMode) {
        log.info("set SourceServer and NoFail mode");
      }
      if (Config.sakuraMode) {
        log.info("set Sakura and NoFail mode");
      }
      // Plain NoFail is logged only when it came from -noFail, since -server and -sakura also set
      // noFailMode and log their own line.
      if (!Config.serverMode && !Config.sakuraMode && Config.noFailMode) {
        log.info("set NoFail mode");
      }
      if (!Config.alertOn) {
        log.info("set alertOff mode");
      }
      if (!mode.equals("")) {
        log.info(mode);
      }
      // Sub System
      if (shellPort != -1) {
        // With a shell port, no Manager is created here, and the -id, -ch, -port, -bw and
        // -encServer values are ignored.
        System.out.println("start shellserver. port: " + shellPort);
        ShellServer shellServer = new ShellServer(shellPort);
        shellServer.start();
      } else {
        // Manager
        Manager manager = new Manager(ID);
        manager.start();
        // -1 doubles as the "no -ch given" marker, so a channel id of -1 cannot be requested.
        if (channelID != -1) {
          if (Config.serverMode) {
            // without explicit ports, both are derived from the channel ID
            if (port != 0) {
              manager.enqueue(new Bounds(port, bandwidth));
            } else {
              // Channel 1234 gives port 50000 + 234 = 50234; Java's remainder keeps the sign, so
              // channel -5 gives 49995.
              manager.enqueue(new Bounds(50000 + channelID % 1000, bandwidth));
            }
            if (encoder != null) {
              manager.enqueue(new ChannelAddress(channelID, encoder, 0));
            } else {
              manager.enqueue(new ChannelAddress(channelID,
                  new InetSocketAddress("127.0.0.1", 8000 + channelID % 1000), 0));
            }
          } else {
            // Outside server mode, port and bandwidth are passed as given, each 0 when its option
            // was not used.
            manager.enqueue(new Bounds(port, bandwidth));
            manager.enqueue(new Quad(channelID, 0, 100, 0));
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static void printUsage() {
    System.out.println("java OGMain [-alertOff]");
    System.out.println("java OGMain [-ch <channel ID>]");
    System.out.println("java OGMain [-encServer <address> <port>]");
    System.out.println("java OGMain [-helphelphelp]");
    System.out.println("java OGMain [-id <id>]");
    System.out.println("java OGMain [-logServer <url>]");
    System.out.println("java OGMain [-noFail]");
    System.out.println("java OGMain [-sakura]");
    System.out.println("java OGMain [-server]");
    System.out.println("java OGMain [-shellServer <port>]");
    System.out.println("java OGMain [-syslog <address>]");
    System.out.println("java OGMain [-version]");
  }

  private static void printVersion() {
    System.out.println("Ocean Grid version \"" + Config.VERSION + "\"");
  }

}
