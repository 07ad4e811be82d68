/*
 * Holds the program's settings as static fields that any class can read without an instance. The
 * final fields are fixed constants. The non-final ones start with the defaults shown here, and
 * OGMain.main may overwrite them at startup, from the command line and the detected OS, before it
 * creates a Manager or ShellServer. Code that runs afterwards sees whatever those startup
 * assignments left.
 */
package com.sydalor.og;

import com.sydalor.og.algorithm.bw.ConcurrentBandwidthController;

public class Config {

  public static final double VERSION = 0.992;

  public static boolean flagLong = false;
  public static boolean flagTry = false;
  
  public static final byte flagW = 1;

/////////////////////////////////////////////////////////////////////////////////////////////////////
  public static String installDir =
      "C:\\Program Files\\Acme\\OceanGrid\\";

  public static String wmPlayerPath =
      "C:\\Program Files\\Windows Media Player\\wmplayer.exe";

  // IEのパス
  public static String ieBrowserPath =
      "C:\\Program Files\\Internet Explorer\\iexplore.exe";

/////////////////////////////////////////////////////////////////////////////////////////////////////

  public static final String APP_NAME = "UG Live / Ocean Grid";

  // OSの種類
  public static final String OS_WINDOWS = "windows";
  public static final String OS_LINUX   = "linux";
  public static final String OS_MAC     = "mac";
  
  /**
   * OGMain replaces this with the lower-cased os.name property, which can be longer than these
   * constants (for example "windows 10"), so it tests the value with startsWith(OS_WINDOWS) rather
   * than equals.
   */
  public static String osName = OS_WINDOWS;

  // サービスサーバ URLリスト
  public static String[] serviceUrls = {"http://service1.acme.example:8253"};
 
  
  // サービスサーバーのホスト名一覧
  public static final String[] serviceHosts = {"service1.acme.example"};
  /**
   * Refers to the same array object as serviceHosts, not a copy; the -checkServer option swaps in
   * a new one-element array, which leaves serviceHosts itself untouched.
   */
  public static String[] currentServiceHosts = serviceHosts;

  // サービスサーバーのポート番号
  public static final int defaultPort = 3690;
  /**
   * Starts equal to defaultPort, so the final default stays available if this copy is reassigned.
   */
  public static int currentPort = defaultPort;

  // BWサーバーのホスト名一覧
  public static final String[] bwHosts = {"bw1.acme.example"};
  public static String[] currentBwHosts = bwHosts;

  // ツリーサーバーのポート番号
  public static final int defaultTreePort = 47302;
  public static int treePort = defaultTreePort;

  public static String[] treeServerAddresses = {"203.0.113.151"};

  public static final String updateUrl = "http://203.0.113.178:8081/";

  // ログアップロード先 URL
  public static String logUploadUrl = "http://203.0.113.10:8081/";


/////////////////////////////////////////////////////////////////////////////////////////////////////
  // Ocean Grid起動時のオプションで指定するパラメータ
/////////////////////////////////////////////////////////////////////////////////////////////////////

  public static final boolean flagU = false;


  // アラートを表示するか（true: ON）
  public static boolean alertOn = true;

  // シミュレーションモード（-simulation、アラートも出さない）
  public static boolean simulationMode = false;

  // サクラモード（-sakura、noFailModeも有効）
  public static boolean sakuraMode = false;

  /**
   * Set directly by -noFail and also by -server and -sakura, so it can be true while serverMode
   * and sakuraMode are both false; OGMain logs that case separately.
   */
  public static boolean noFailMode = false;

  // NOFAIL_MODE動作でサーバモード起動
  public static boolean serverMode = false;
  
  public static boolean flagD = false;

  public static boolean splashMode = false;

  /**
   * Only the -syslog option sets this, and it replaces defaultGateway with its argument at the
   * same time.
   */
  public static boolean syslogEnabled = false;

  /**
   * Turned on by -logServer, which also replaces logUploadUrl.
   */
  public static boolean logUploadEnabled = false;

  public static boolean hideStatusMenu = false;

  // デフォルトゲートウェイのアドレス
  public static String defaultGateway = "192.168.0.254";
  
  public static int dataPort = 56500;

  public static boolean useNicAddresses = true;


  // データの配信量の制御アルゴリズム
  public static Class bandwidthAlgorithmClass =
      ConcurrentBandwidthController.class;

  // バッファリング(再バッファリング)に必要な秒数
  public static int bufferTime = 30;
  /**
   * Unlike bufferTime, which -buffTime overwrites, no option handled in OGMain changes this value.
   */
  public static int rebufferTime = 30;

  public static final int connectTimeout = 10 * 1000;

  public static final int readTimeout = 10 * 1000;

/**
 * Caps how many ids ShellServer.parseNodeIds expands from one N-M range: with 500, "1-500" yields
 * 500 ids while "1-501" is rejected.
 */
public static int maxNodes = 500;
public static int maxChannels = 500;

public static final int statusInterval = 1000;

// システムログローテートまでの時間
public static final int logRotateMillis = 259200000; // 3日

// リトライの最小回数
public static final int minRetryCount = 1;

// リトライの上限回数
public static final int retryLimit = 2;

// バッファサイズS
public static final int bufferSizeSmall = 10 * 1024;
// バッファサイズL
public static final int bufferSizeLarge = 30 * 1024;
/**
 * バッファの数（受信）
 */
public static final int bufferCount = 500;

/**
 * 再接続までの待機時間秒
 */
public static final int retryDelay = 10;

/**
 * 再接続までの待機時間ミリ秒
 */
public static final int connectRetryMillis = 10 * 1000;

public static final int treePortOffset = 32190;

/**
 * ミリ秒
 */
public static final int sleepMillis = 3000;

/**
 * ミリ秒
 */
public static final int socketTimeout = 10000;

/**
 * ミリ秒
 */
public static final int pollMillis = 10000;

/**
 * ミリ秒
 */
public static final int heartbeatMillis = 20000;

/**
 * ミリ秒
 */
public static final int shutdownMillis = 30000;

/**
 * リトライ最大回数
 */
public static final int maxRetries = 10;

public static final int logMaxBytes = 600000;
public static final int maxFileBytes = 1000000;
public static final int maxLogFiles = 5;

public static final int statusTimeout = 120;  // タイムアウト


/**
 * Built from installDir when the class is initialized, so reassigning installDir alone does not
 * change it; OGMain recomputes it after setting a new installDir.
 */
public static String systemLogPath = installDir + "systemlog%g";
/**
 * A relative path, resolved against the working directory; OGMain uses it outside Windows and for
 * the sakura, server and simulation modes.
 */
public static String systemLogPathLocal = "./systemlog%g";

public static boolean flagJ = true;

}
