/*
 * Accepts player clients on a TCP port and runs a ConnectionHandler for each on a cached thread
 * pool. It owns the shared Player, started in the constructor, and the stream header. setHeader
 * stores a non-null header and wakes handlers waiting on this object's monitor; each handler then
 * sends getHeader before passing its socket to the Player.
 */
package com.sydalor.og.buffer;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamingServer implements Runnable
{
    private LogSink        log = LogHolder.getLogger() ;
    private ServerSocket   serverSocket ;
    private int            port ;
    private byte[]   header ;
    private ExecutorService pool ;
    private Player player ;
    private Thread thread ;
    private volatile boolean running = true ;

    public StreamingServer( SlideBuffer source , int port )
    {
        this.player = new Player( source ) ;
        this.port = port ;
        this.player.start() ;
        this.pool = Executors.newCachedThreadPool() ;
    }

    public Player getPlayer()
    {
        return player ;
    }

    public byte[] getHeader()
    {
        return header ;
    }

    public void setHeader( byte[] header )
    {
        synchronized( this ) {
            // A null header is ignored, so waiting handlers keep waiting.
            if ( header != null ) {
                this.header = header ;
                this.notifyAll() ;
            }
        }
    }

    public void start() throws IOException
    {
        if ( port == 0 ) {
            port = 30000 ;
        }

        // Up to 100 bind attempts: the given port first, then 30000 + i after the i-th failure.
        // Example: port 0 becomes 30000; a busy port 8000 is followed by 30000, then 30001, and so
        // on.
        for ( int i=0 ; i<100 ; i++)
        {
            try
            {
                serverSocket = new ServerSocket( port ) ;
                break ;
            }
            catch ( IOException e )
            {
                // next chance.
                port = 30000 + i ;
            }
        }

        System.out.println("WMServer" + port) ;

        // Null only when every attempt failed.
        if ( serverSocket == null ) {
            throw new IOException("couldnt start up streaming server") ;
        }

        log.info("start up streaming server. port:" + port) ;
        thread = new Thread(this) ;
        thread.setName("WMStreamingServer") ;
        thread.setDaemon( false ) ;
        thread.start() ;
    }

    public boolean isRunning()
    {
        if ( thread != null ) {
            return true ;
        }
        return false ;
    }

    public void stop()
    {
        // running is cleared before the socket is closed, so the accept that then fails makes run
        // leave its loop.
        running = false ;
        thread = null ;
        try {
            player.stop() ;
            if ( serverSocket != null ) {
                serverSocket.close() ;
                serverSocket = null ;
            }

            // shutdownNow interrupts running handlers, which ends any wait for the header, and
            // returns tasks that never started; those handlers still hold open sockets, so their
            // streams are closed here.
            List runnnings = pool.shutdownNow() ;
            for ( Iterator i = runnnings.iterator() ; i.hasNext() ; )
            {
                Object o = i.next() ;
                if ( o instanceof ConnectionHandler )
                {
                    ((ConnectionHandler)o).closeStreams() ;
                    System.out.println("close Windows Media Server") ;
                }
            }
        }
        catch (IOException e) {}
    }

    /**
     * start background listen service.
     */
    public void run()
    {
        // Accept errors are ignored and the loop goes on while running.
        while ( running )
        {
            try {
                Socket socket = serverSocket.accept() ;
                ConnectionHandler cc = new ConnectionHandler( socket , this , player ) ;
                this.pool.execute( cc ) ;
            }
            catch (IOException e) {}
        }
    }
}
