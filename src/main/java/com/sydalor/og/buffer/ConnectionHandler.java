/*
 * Serves one player client accepted by StreamingServer. It answers up to three HTTP-style requests
 * with canned WmsResponses, then waits on the server's monitor until a stream header has been set.
 * It sends that header and hands the socket and its output stream to the shared Player, which
 * writes the live data from then on. Any failure closes the socket and both streams, and this
 * handler's thread ends.
 */
package com.sydalor.og.buffer;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class ConnectionHandler implements Runnable
{
    /**
     * Read timeout in milliseconds, set on the socket: a client silent for 3000 ms makes readLine
     * throw SocketTimeoutException, an IOException, which closes the connection in run.
     */
    private int timeout = 3000 ;
    private Socket socket ;
    private StreamingServer server ;
    private Player player ;
    private DataOutputStream out ;
    private BufferedReader in ;
    private LogSink log = LogHolder.getLogger() ;

    protected ConnectionHandler( Socket socket , StreamingServer server , Player player ) throws IOException
    {
        this.socket = socket ;
        this.server = server ;
        this.player = player ;
        initStreams() ;
    }

    private void initStreams() throws IOException
    {
        socket.setSoTimeout( timeout ) ;
        in = new BufferedReader(  new InputStreamReader( new DataInputStream( new BufferedInputStream(socket.getInputStream()) ) ) ) ;
        out = new DataOutputStream( new BufferedOutputStream(socket.getOutputStream()) ) ;
    }

    public void run()
    {
        Thread.currentThread().setName( "WMServerConnection" ) ;
        try
        {
            // request #1
            String request = readRequest() ;
            if ( request != null  && request.indexOf("Pragma")<0 )
            {
                writeBytes( WmsResponses.plainResponse() ) ;
                request = readRequest() ;
            }

            // request#2
            if ( request != null && request.indexOf("Pragma")>=0 && request.indexOf("xPlayStrm")<0 )
            {
                writeBytes( WmsResponses.pragmaResponse() ) ;
                request = readRequest() ;
            }

            // response #last.
            writeBytes( WmsResponses.streamResponse() ) ;

            // wait for set header.
            synchronized ( server ) {
                // StreamingServer.setHeader assigns the header and calls notifyAll on this same
                // monitor, so the check and the wait sit inside synchronized(server). An interrupt
                // from the pool's shutdownNow ends the wait with InterruptedException, caught
                // below.
                if ( server.getHeader() == null ) {
                    log.info("wait header ....") ;
                    server.wait();
                    log.info("get header Data") ;
                }
            }

            // send header
            out.write( server.getHeader() ) ;
            log.info("write header") ;
            out.flush() ;
            // From here on the Player owns the socket and stream: it closes them when a newer
            // client replaces this one or a write fails.
            player.setConnection( socket , out ) ;
        }
        catch (IOException e)
        {
            // Any failure, including a read timeout, InterruptedException from the wait or a
            // runtime error in the second catch, closes the socket and both streams, so the client
            // is never handed to the Player.
            closeStreams() ;
        }
        catch (Exception e)
        {
            closeStreams() ;
        }
    }

    /**
     * Also called by StreamingServer.stop for handlers that never started. Each close is tried on
     * its own, so a failure on one does not skip the others.
     */
    protected void closeStreams()
    {
        if ( socket != null ) {
            try{ socket.close() ; } catch ( IOException ignore ) {}
        }
        if ( in != null ) {
            try{ in.close() ; } catch ( IOException ignore ) {}
        }
        if ( out != null ) {
            try{ out.close() ; } catch ( IOException ignore ) {}
        }
    }

    /**
     * Returns the request head with each line ending in \n, including the blank line that ends it,
     * or null if the client closes before sending any line. After the blank line a Content-Length
     * value makes it consume that much body, so the next call starts at the next request. A value
     * that is not a number gives IOException.
     */
    private String readRequest() throws IOException
    {
        String ret = null ;
        String buf = null ;
        String length = "" ;
        for ( buf = in.readLine() ; buf != null ; buf = in.readLine() )
        {
            if( ret == null )
                ret = buf + "\n" ;
            else
                ret = ret + buf + "\n" ;

            if ( buf != null && buf.startsWith("Content-Length:") ) {
                length = buf.substring( buf.indexOf(":")+1 ).trim() ;
            }

            if ( buf == null || buf.equals("") )
            {
                // No Content-Length seen: the request has no body and reading stops at the blank
                // line.
                if ( length.equals("") ) {
                    break ;
                }

                /* read content */
                int len = 0 ;
                try {
                    len = Integer.parseInt( length ) ;
                }
                catch( NumberFormatException e )
                {
                    e.printStackTrace();
                    throw new IOException() ;
                }

                // Reads through the character reader, so len counts characters, not bytes; end of
                // stream stops early.
                for ( int i=0 ; i<len ; i++ ) {
                    if ( in.read() < 0 ) {
                        break ;
                    }
                }
                break ;
            }
        }
        return ret ;
    }

    /**
     * Sends each byte with its own writeByte and flush and ignores the exception of any single
     * byte, so a failing client does not stop run at this point.
     */
    private void writeBytes( byte[] b  )
    {
        try
        {
            for ( int i=0 ; i<b.length ; i ++ ) {
                try {
                    out.writeByte( (byte)( 0xff&b[i] ) );
                    out.flush() ;
                } catch( Exception e2 ){}
            }
        }
        catch ( Exception e )
        {
        }
    }
}
