/*
 * Sends log messages over UDP in a syslog-style format "<PRI>TAG: MSG" followed by a NUL byte,
 * where PRI combines a facility code with a severity. The constructor fixes the tag, facility and
 * destination and opens one datagram socket that every later sendMessage reuses. sendMessage and
 * close are synchronized on the client, and after close any further message is dropped without
 * error. main is a small demonstration that sends one message to the local host.
 */
package com.sydalor.diag.log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SysLogClient {
    //severity
    public static final int EMERGENCY      = 0x00;
    public static final int ALERT          = 0x01;
    public static final int CRITICAL       = 0x02;
    public static final int ERROR          = 0x03;
    public static final int WARNING        = 0x04;
    public static final int NOTICE         = 0x05;
    public static final int INFORMATIONAL  = 0x06;
    public static final int DEBUG          = 0x07;

    public static final int SEVERITY_MASK  = 0x07;
    
    // facility
    public static final int FACILITY_KERNEL  = 0x00;
    public static final int FACILITY_USER    = 0x08;
    public static final int FACILITY_MAIL    = 0x10;
    public static final int FACILITY_DAEMON  = 0x18;
    public static final int FACILITY_AUTH    = 0x20;
    public static final int FACILITY_SYSLOG  = 0x28;
    public static final int FACILITY_LPR     = 0x30;
    public static final int FACILITY_NEWS    = 0x38;
    public static final int FACILITY_UUCP    = 0x40;
    public static final int FACILITY_CRON    = 0x78;
    public static final int FACILITY_LOCAL0  = 0x80;
    public static final int FACILITY_LOCAL1  = 0x88;
    public static final int FACILITY_LOCAL2  = 0x90;
    public static final int FACILITY_LOCAL3  = 0x98;
    public static final int FACILITY_LOCAL4  = 0xa0;
    public static final int FACILITY_LOCAL5  = 0xa8;
    public static final int FACILITY_LOCAL6  = 0xb0;
    public static final int FACILITY_LOCAL7  = 0xb8;

    /**
     * 0x3f8 keeps bits 3 to 9, so a facility code passes through masking while any bits 0 to 2,
     * the severity range, are cleared from it.
     */
    public static final int FACILITY_MASK    = 0x3f8;

    // flags
    static public final int FLAG_PID        = 0x01;
    static public final int FLAG_CONS       = 0x02;

    static public final int FLAG_ODELAY     = 0x08;
    static public final int FLAG_NDELAY     = 0x10;
    

    /**
     * The standard syslog UDP port.
     */
    public static final int DEFAULT_PORT = 514;

    private int facility; // log facility
    private String tag;
    private DatagramSocket socket;
    private DatagramPacket packet;
    private int port;
    private InetAddress address;
    
    /**
     * コンストラクタ
     * @param tag タグ (null のときはスレッド名)
     * @param facility ログファシリティ
     * @param address ログサーバーのネットワークアドレス
     * @param port ポート番号
     * @throws IOException
     */
    public SysLogClient(String tag , int facility,  InetAddress address, int port) 
    	throws IOException {
    	// A null tag is replaced by the name of the thread that builds the client, not the thread
    	// that later sends.
    	if(tag == null){
    		this.tag = new String(Thread.currentThread().getName());
    	}else{
    		this.tag = tag;
    	}
    	this.port = port;
    	this.facility= facility;
    	this.address = address;
        // Bound to any free local port; it is the sender for every message until close.
        this.socket = new DatagramSocket();
    }

    /**
     * メッセージを送信します。
     * @param severity ログレベル
     * @param message ログメッセージ
     */
    public synchronized void sendMessage(int severity, String message){

        // After close, or if the socket is null, the message is dropped without any report.
        if((this.socket == null) || (this.socket.isClosed())) return;   //正常には行かないが、処理を抜ける
        
        int pos = 0;
        // E.g. FACILITY_USER (0x08) with CRITICAL (2) gives 10, so the message starts "<10>".
        int priority = this.combinePriority(facility, severity);
        //メッセージ内容を構成する。
        /*
         * <PRI>TAG: MSG \0
         */
        byte[] buf = new byte[ 4 + tag.getBytes().length + message.getBytes().length +
			                   1 +
			                   Integer.toString(priority).length()
        		];

        // The buffer holds 4 bytes for '<', '>', ':' and space, 1 for the closing NUL, plus the
        // priority digits and the tag and message byte counts. Priority 10, tag "app" and message
        // "hi" give 4+1+2+3+2 = 12 bytes, the exact length of "<10>app: hi\0", so pos ends at
        // buf.length.
        buf[pos++] = '<';       
        byte[] priBytes = Integer.toString(priority).getBytes();
        for(int i = 0; i < priBytes.length; i++){
            buf[pos++] = priBytes[i];
        }
        buf[pos++] = '>';
        byte[] tagBytes = tag.getBytes(); 
        for(int i = 0; i < tagBytes.length; i++){
            buf[pos++] = tagBytes[i];
        }
        buf[pos++] = ':';
        buf[pos++] = ' ';
        byte[] logBytes = message.getBytes();
        for(int i = 0; i < logBytes.length; i++){
            buf[pos++] = logBytes[i];
        }
        // The message ends with a NUL byte, which SysLogServer keeps as part of the text it logs.
        buf[pos++] = '\0';
        
        //送信。
        this.packet = new DatagramPacket(buf, buf.length, this.address, this.port);
        // A failed send is only printed; callers are not told the message was lost.
        try {
            this.socket.send(this.packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private int combinePriority(int facility, int level){
    	// & binds tighter than |, so this is (facility & FACILITY_MASK) | level; level is used
    	// unmasked, so only 0 to 7 stays out of the facility bits.
    	return facility & FACILITY_MASK | level;
    }

    /**
     * Repeated calls are harmless because the socket is nulled after the first one.
     */
    public synchronized void close(){
        if(this.socket != null){
           this.socket.close();
           this.socket = null;
        }
    }
    
    /**
     * Sends one CRITICAL message under FACILITY_USER to the local host on the default port.
     */
    public static void main(String[] args) {
        try {
            SysLogClient client = new SysLogClient("yamada" , FACILITY_USER , InetAddress.getLocalHost() , DEFAULT_PORT);
            client.sendMessage(CRITICAL, "山田君ですよー");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
