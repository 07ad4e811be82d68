/*
 * Runs a UDP log receiver that writes each datagram, prefixed by the current epoch milliseconds in
 * brackets, to standard output and to a file named "syslog" in the working directory. The
 * constructor binds the port and opens the file at once, so start only needs to launch the
 * receiving thread. run loops while it executes on that thread and stops when receive throws,
 * closing the socket and file on exit.
 */
package com.sydalor.diag.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class SysLogServer implements Runnable {
    private static final String LOG_FILE_NAME = "syslog";
    private static final int DEFAULT_PORT = 514;
    private Thread serverThread;
    private DatagramSocket socket;
    private int port;
    private PrintStream logStream;
    
    SysLogServer(int port)	throws IOException{
    	this.port = port;
    	// Binding happens here, so a port already in use, or one needing privileges such as 514,
    	// fails in the constructor; the log file is truncated each time a server is created.
    	openResources();
    }
    
    SysLogServer() throws IOException{
    	this(DEFAULT_PORT);
    }
    
    private void openResources() throws IOException{
		socket = new DatagramSocket(port);
        logStream = new PrintStream(
        		new FileOutputStream(new File(LOG_FILE_NAME)));
    }
    
    public void start() {
        // Only the first call creates a thread; later calls do nothing.
        if(serverThread == null){
            serverThread = new Thread(this);
            serverThread.start();
        }
    }
    
    public void run() {
        System.out.println(new StringBuilder("start up syslog server. port:").append(port).toString());
        // A datagram longer than 1024 bytes is cut to the buffer size by receive.
        byte buf[] = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try{
            // The check means a direct call of run, not through start, skips the loop and goes
            // straight to closing the socket and file.
            while (serverThread == Thread.currentThread()) {
            	socket.receive(packet);
                int length = packet.getLength();
                if(length > 0){
                    byte[] dataBytes = new byte[length];
                    for(int i = 0; i < length; i++){
                        dataBytes[i] = buf[i];
                    }
                    // Raw milliseconds since the epoch, not a formatted time.
                    String timestamp = "[" + System.currentTimeMillis() + "]";
                    // Decoded in the default charset; a client's trailing NUL stays in the logged
                    // text.
                    String data = new String(dataBytes);
                    System.out.println(timestamp + data);
                    logStream.println(timestamp + data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	socket.close();
        	logStream.close();
        }
        System.out.println("exit server");
    }
    
    private static void printUsage(){
        System.out.println("java SysLogServer [<port>]");
    }
    
    public static void main(String[] args) {
        try {
        	// The optional first argument is the port; a non-numeric value throws
        	// NumberFormatException, which this catch does not handle.
        	if(args.length > 0){
        		new SysLogServer(Integer.parseInt(args[0])).start();
        	}else{
        		new SysLogServer().start();
        	}
		} catch (IOException e) {
			e.printStackTrace();
			printUsage();
		}
    }
}
