/*
 * Plays the client side of the handshake that ConnectionHandler serves. It sends three GET
 * requests, each followed by reading and discarding the response headers and body. HeaderReader
 * then cuts the stream header from the reply, and every DataSink receives it through
 * write(byte[]); after that each chunk read is passed on through write(b, off, len). The socket
 * and its streams live in the inner EncoderConnection, which connect reuses and reopens across
 * retries, while input and output on the outer object are copies taken after each connect. close,
 * called from another thread, sets closed, cuts the socket and interrupts the retry sleep.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.gui.SplashWindow;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pulls the live stream from an encoder over HTTP and passes it to every sink. After any I/O
 * failure it reconnects, 3 s apart, until close() is called.
 */
public class EncoderClient extends Thread
{
    private LogSink log = LogHolder.getLogger() ;

    private static final int TIMEOUT_MS = 3000;

    private String host ;
    private int port ;

    private DataInputStream input = null ;
    private PrintWriter output = null ;
    /**
     * Sinks in the order added; each receives the header and every chunk in that order.
     */
    private	ArrayList sinks = new ArrayList() ;
    private EncoderConnection connection ;
    /**
     * volatile because close sets it from another thread while run reads it each round.
     */
    private volatile boolean closed = false ;

    /**
     * Holds one socket and its streams; connected is true only between a successful open and the
     * next close.
     */
    class EncoderConnection
    {
        private Socket socket;
        private String host;
        private int port;
        private boolean connected = false;
        private DataInputStream input = null ;
        private PrintWriter output = null ;

        /**
         * If this constructor throws, connect leaves connection null, so the next round builds a
         * new object.
         */
        public EncoderConnection( String host , int port ) throws IOException
        {
            open( host , port );
        }

        /**
         * Reopens the same object in place. An unknown host leaves connected false and, like other
         * connect failures, reaches the retry loop in run as IOException.
         */
        public void open( String host , int port ) throws IOException
        {
            this.host = host;
            this.port = port;
            try
            {
                socket = new Socket( this.host, this.port ) ;
                // Reads from the encoder time out after 3 s, so a silent encoder in streamData
                // becomes SocketTimeoutException, an IOException, and run reconnects.
                socket.setSoTimeout( TIMEOUT_MS ) ;
                input = new DataInputStream( socket.getInputStream() ) ;
                output = new PrintWriter( new OutputStreamWriter( socket.getOutputStream() ) ) ;
                connected = true;
            }
            catch( UnknownHostException e )
            {
                connected =  false;
                throw e;
            }
        }

        public void close()
        {
            // Streams and socket are closed only while connected, but the three references are
            // cleared in every case, so a later open starts afresh.
            if ( isConnected() )
            {
                try
                {
                    input.close() ;
                    output.close() ;
                }
                catch( IOException e )
                {}
                connected = false;
                if ( socket != null )
                {
                    try {
                        socket.close();
                    } catch( Exception e ) {
                    }
                }
            }
            input = null ;
            output = null ;
            socket = null ;
        }

        public boolean isConnected()
        {
            return connected;
        }

        public PrintWriter getWriter()
        {
            return output;
        }

        public DataInputStream getReader()
        {
            return input;
        }
    }

    public EncoderClient( String host , int port )
    {
        this.host = host ;
        this.port = port ;
    }

    public void addSink( DataSink out )
    {
        sinks.add( out ) ;
    }

    public void removeSink( DataSink out )
    {
        sinks.remove( out ) ;
    }

    /**
     * Returns only after close(). Each failure closes the connection and retries after 3 s.
     */
    public void run()
    {
        while ( ! closed )
        {
            try
            {
            	SplashWindow.setMessage("WMEと接続中") ;
                System.out.println("connect connection ..") ;
                // streamSession only leaves by exception, since streamData loops until a read
                // fails.
                connect() ;
                streamSession() ;
            }
            catch ( IOException e )
            {
            	log.info("------- NOT CONNECT TO WM ENCODER -------") ;
                System.out.println("disconnect connection ...") ;
                disconnect() ;
                // close() interrupts this sleep, so the loop rechecks closed at once instead of
                // after 3 s.
                try	{ Thread.sleep( 3000 ) ; }
                catch( InterruptedException ee ) {}
                System.out.println("retry connection") ;
            }
        }
    }

    private void connect() throws IOException
    {
        // There are three cases. With no object yet, one is built and opened; a closed object is
        // reopened in place; one still connected is reused as is.
        if ( connection == null )
        {
            connection = new EncoderConnection( host , port ) ;
        }
        else if ( ! connection.isConnected() )
        {
            connection.open( host , port ) ;
        }
        // Refreshed on every connect because open replaces the streams and close sets them to
        // null.
        output = connection.getWriter();
        input = connection.getReader() ;
    }

    /**
     * Cuts the connection and ends the reconnect loop in run. disconnect is synchronized, since
     * the run thread disconnects too when the cut ends its read.
     */
    public void close()
    {
        // closed is set before the socket is cut, so when run's blocked read fails, the loop ends
        // after its catch block instead of reconnecting.
        closed = true ;
        disconnect() ;
        // Wakes run if it is in the 3 s sleep between attempts.
        interrupt() ;
    }

    private synchronized void disconnect()
    {
        if ( connection != null )
        {
            connection.close() ;
        }
    }

    /**
     * request stream data from the encoder.
     */
    protected void streamSession() throws IOException
    {
        sendInitialRequest();
        readResponseHeaders();
        sendPragmaRequest() ;
        readResponseHeaders();
        sendStreamRequest() ;
        readResponseHeaders();

        HeaderReader reader = new HeaderReader() ;
        // Blocks until the header ends; the "$D" that ends it is consumed, so streamData starts
        // reading just after it.
        byte[] header = reader.readHeader( input ) ;

        // Every sink gets the header before any data chunk.
        for ( Iterator i = sinks.iterator() ; i.hasNext() ; )
        {
            DataSink out = (DataSink)i.next() ;
            out.write( header ) ;
        }

        streamData();
    }

    private void sendInitialRequest() throws IOException
    {
        sendLine("GET / HTTP/1.1");
        sendLine("Accept: */*");
        sendLine("User-Agent: NSPlayer/10.0.0.3802 WMFSDK/10.0");
        sendLine("Accept-Encoding: gzip, deflate");
        sendLine("Host: " + host + ":" + port);
        sendLine("Connection: Keep-Alive");
        sendLine("");
    }

    private void sendPragmaRequest() throws IOException
    {
        sendLine("GET / HTTP/1.1");
        sendLine("Accept: */*");
        sendLine("User-Agent: NSPlayer/10.0.0.3802");
        sendLine("Host: " + host + ":" + port);
        sendLine("X-Accept-Authentication: Negotiate, NTLM, Digest, Basic");
        sendLine("Pragma: version11-enabled=1");
        sendLine("Pragma: no-cache,rate=1.000,stream-time=0,stream-offset=0:0,packet-num=4294967295,max-duration=0");
        sendLine("Pragma: packet-pair-experiment=1");
        sendLine("Pragma: pipeline-experiment=1");
        sendLine("Supported: com.microsoft.wm.srvppair, com.microsoft.wm.sswitch, com.microsoft.wm.predstrm, com.microsoft.wm.startupprofile");
        sendLine("Accept-Language: ja-JP, *;q=0.1");
        sendLine("");
    }

    private void sendStreamRequest() throws IOException
    {
        sendLine("GET / HTTP/1.1");
        sendLine("Accept: */*");
        sendLine("User-Agent: NSPlayer/10.0.0.3802");
        sendLine("Host: " + host + ":" + port);
        sendLine("X-Accept-Authentication: Negotiate, NTLM, Digest, Basic");
        sendLine("Pragma: no-cache,rate=1.000,stream-time=0,stream-offset=0:0,packet-num=4294967295,max-duration=0");
        sendLine("Pragma: xPlayStrm=1");
        sendLine("Pragma: client-id=3261026838");
        sendLine("Pragma: LinkBW=2147483647, AccelBW=2147483647, AccelDuration=18000");
        sendLine("Supported: com.microsoft.wm.srvppair, com.microsoft.wm.sswitch, com.microsoft.wm.predstrm, com.microsoft.wm.startupprofile");
        sendLine("Pragma: stream-switch-count=2");
        sendLine("Pragma: stream-switch-entry=ffff:1:0 ffff:2:0 ");
        sendLine("Accept-Language: ja-JP, *;q=0.1");
        sendLine("");
    }

    /**
     * Reads lines until an empty one, keeping the last Content-Length seen, then skips that many
     * bytes of body. A Content-Length that is not a number gives IOException. Example: a head with
     * Content-Length: 5 followed by a blank line leaves input positioned 5 bytes past the blank
     * line.
     */
    private void readResponseHeaders() throws IOException
    {
        String header = "" ;
        String aa = "" ;
        int len = 0 ;
        for ( aa = readLine( input ) ; aa != null && ! aa.equals("") ; aa = readLine(input) )
        {
            header += aa + "\r\n" ;

            if ( aa.indexOf("Content-Length:") >= 0 ) {
                aa = aa.substring( aa.indexOf(":") + 1 ).trim() ;
                try {
                    len = Integer.parseInt( aa ) ;
                }
                catch( NumberFormatException e )
                {
                    throw new IOException() ;
                }
            }
        }
        if ( aa != null && aa.equals("") )
        {
            header += "\r\n" ;
        }
        for ( int i=0 ; i<len ; i++ )
        {
            if ( input.read() < 0 ) {
                break ;
            }
        }
    }

    private void streamData() throws IOException
    {
    	SplashWindow.setMessage("Bufferをためています") ;
    	log.info("------- CONNECT TO WM ENCODER -------") ;
        // Chunks are up to 20240 bytes; a read that fills the buffer completely is only logged.
        byte[] bb = new byte[20240] ;
        for ( ; ; )
        {
            int r = input.read( bb ) ;
            // End of stream becomes IOException so run disconnects and reconnects.
            if ( r < 0 )
                throw new IOException("Cut Connection") ;

            if ( r == bb.length ){
                System.out.println("#####BUFFER FLOW");
            }
            for ( Iterator i = sinks.iterator() ; i.hasNext() ; )
            {
                DataSink out = (DataSink)i.next() ;
                // Every sink receives the same array, which the next read overwrites, so a sink
                // that keeps the bytes has to copy them inside write, as PacketWriter does.
                out.write( bb , 0 , r ) ;
            }
        }
    }

    /**
     * Reads bytes up to '\n', drops every '\r' and turns each byte into the char of the same value
     * 0-255, so "A\r\n" gives "A". End of stream throws EOFException even mid-line, so a partial
     * last line is lost.
     */
    private String readLine(DataInputStream in) throws IOException
    {
        StringBuffer ret = new StringBuffer("") ;
        byte i = 0 ;
        try
        {
            try
            {
                for ( i=in.readByte() ; (char)(i&0xff)!='\n' ; i=in.readByte() )
                {
                    if((char)(i&0xff) != '\r')
                    {
                        ret = ret.append( (char)(0xff&i) );
                    }
                }
            }
            catch(EOFException e)
            {
                throw e ;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace() ;
            throw e ;
        }
        return ret.toString();
    }

    /**
     * Errors are printed, not thrown, so the handshake goes on to read the reply. println ends
     * each line with the platform line separator.
     */
    private void sendLine( String val )
    {
        try
        {
            output.println( val ) ;
            output.flush() ;
        }
        catch ( Exception e )
        {
            e.printStackTrace() ;
        }
    }
}
