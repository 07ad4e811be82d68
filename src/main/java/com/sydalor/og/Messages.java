/*
 * Loads every user-facing text once, from the "Resources" resource bundle, into public static
 * final fields. The static block runs the first time the class is used. ResourceBundle.getBundle
 * picks the variant for the default locale and falls back through less specific variants to the
 * base bundle. A missing bundle or key makes getBundle or getString throw
 * MissingResourceException, which fails class initialization, so every later use of Messages then
 * fails with NoClassDefFoundError.
 */
package com.sydalor.og;

import java.util.ResourceBundle;


public class Messages {

  /**
   * Each field is a blank final whose only assignment is in the static block below, so the
   * compiler requires every one to be assigned there exactly once; adding a field means adding its
   * lookup there too.
   */
  public static final String infoInit;
  public static final String infoUnconnectPlayer;
  public static final String infoConnectNumber;
  public static final String infoInitFailed;
  public static final String infoStartBuffering;
  public static final String infoStartRebuffering;
  public static final String alertNetworkUnstable;
  public static final String alertLowNetwork;
  public static final String alertUnconnectChServer;
  public static final String alertUnconnectTreeServer;
  public static final String alertNotFoundChannel;
  public static final String alertCongestion;
  public static final String alertUnknownError;
  public static final String balloonConfig;
  public static final String balloonStatus;
  public static final String balloonNodeId;
  public static final String balloonVersion;
  public static final String balloonExit;
  public static final String balloonNicConfig;
  public static final String balloonNicSelect;
  public static final String balloonProxyConfig;
  public static final String balloonNoProxy;
  public static final String balloonUseProxy;
  public static final String balloonAddr;
  public static final String balloonPort;
  public static final String balloonProxyNeedsAuth;
  public static final String balloonUserId;
  public static final String balloonPass;
  public static final String balloonOk;
  public static final String balloonFont;
  public static final String splashInit;
  public static final String xmlContDeleted;
  public static final String xmlContCantDelete;

  static {
    // The bundle is fetched once and reused for all the keys below.
    ResourceBundle bundle = ResourceBundle.getBundle("Resources");
    infoInit = bundle.getString("INFO_INIT");
    infoUnconnectPlayer = bundle.getString("INFO_UNCONNECT_PLAYER");
    infoConnectNumber = bundle.getString("INFO_CONNECT_NUMBER");
    infoInitFailed = bundle.getString("INFO_INIT_FAILED");
    infoStartBuffering = bundle.getString("INFO_START_BUFFERING");
    infoStartRebuffering = bundle.getString("INFO_START_REBUFFERING");
    // The bundle key here is ALERT_NETWORK_UNSTATABLE, not a spelling derived from the field name,
    // and the resource file must contain that exact key.
    alertNetworkUnstable = bundle.getString("ALERT_NETWORK_UNSTATABLE");
    alertLowNetwork = bundle.getString("ALERT_LOW_NETWORK");
    alertUnconnectChServer = bundle.getString("ALERT_UNCONNECT_CHSERVER");
    alertUnconnectTreeServer = bundle.getString("ALERT_UNCONNECT_TREESERVER");
    alertNotFoundChannel = bundle.getString("ALERT_NOT_FOUND_CHANNEL");
    alertCongestion = bundle.getString("ALERT_CONGESTION");
    alertUnknownError = bundle.getString("ALERT_UNKNOWN_ERROR");
    balloonConfig = bundle.getString("BALLOON_CONFIG");
    balloonStatus = bundle.getString("BALLOON_STATUS");
    balloonNodeId = bundle.getString("BALLOON_NODE_ID");
    balloonVersion = bundle.getString("BALLOON_VERSION");
    balloonExit = bundle.getString("BALLOON_EXIT");
    balloonNicConfig = bundle.getString("BALLOON_NIC_CONFIG");
    balloonNicSelect = bundle.getString("BALLOON_NIC_SELECT");
    balloonProxyConfig = bundle.getString("BALLOON_PROXY_CONFIG");
    balloonNoProxy = bundle.getString("BALLOON_NO_PROXY");
    balloonUseProxy = bundle.getString("BALLOON_USE_PROXY");
    balloonAddr = bundle.getString("BALLOON_ADDR");
    balloonPort = bundle.getString("BALLOON_PORT");
    balloonProxyNeedsAuth = bundle.getString("BALLOON_PROXY_NEEDS_AUTH");
    balloonUserId = bundle.getString("BALLOON_USER_ID");
    balloonPass = bundle.getString("BALLOON_PASS");
    balloonOk = bundle.getString("BALLOON_OK");
    balloonFont = bundle.getString("BALLOON_FONT");
    splashInit = bundle.getString("SPLASH_INIT");
    xmlContDeleted = bundle.getString("XMLCONT_DELETED");
    xmlContCantDelete = bundle.getString("XMLCONT_CANT_DELETE");

  }

}
