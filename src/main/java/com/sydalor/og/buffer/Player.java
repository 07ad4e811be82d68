/*
 * Sends the live stream to the one current client. Its thread takes packets from a SlideBuffer and
 * writes each payload to the output stream installed by setConnection, which ConnectionHandler
 * calls after sending the header. The lock on this object guards output, socket and headerPending,
 * which the writer thread shares with setConnection. A new client receives nothing until a marked
 * packet, one whose payload begins with "$D", arrives. Unless one of four Config flags is set, a
 * ConnectionChecker thread tells listeners when no client has been attached for over 120 seconds.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.Config;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Player implements Runnable
{
    private LogSink log = LogHolder.getLogger() ;

    private Thread             thread ;
    private SlideBuffer        source ;

    private OutputStream       output ;
    private Socket             socket ;
    private ConnectionChecker  checker ;
    /**
     * True until a marked packet has been written to the current output; setConnection sets it
     * again for each new client.
     */
    private boolean            headerPending ;
    private List               listeners ;

    /**
     * The cast makes a source that is not a SlideBuffer fail here with ClassCastException.
     */
    Player( StreamSource source )
    {
        this.headerPending = true ;
        this.source = (SlideBuffer)source ;
        this.listeners = new ArrayList() ;
    }

    public void addListener( PlayerListener listener )
    {
        synchronized( listeners ) {
            listeners.add(listener) ;
        }
    }

    public void removeListener( PlayerListener listener )
    {
        synchronized( listeners ) {
            listeners.remove( listener ) ;
        }
    }

    /**
     * Does nothing while a thread is set.
     */
    void start()
    {
        if ( thread == null )
        {
            thread = new Thread(this) ;
            thread.setName("WMPlayer") ;
            thread.start() ;
            if ( ! ( Config.simulationMode
                  || Config.sakuraMode
                  || Config.serverMode
                  || Config.noFailMode ) )
            {
                checker = new ConnectionChecker() ;
                checker.start() ;
            }
        }
    }

    public void stop()
    {
        log.info("stop player") ;
        // Clearing thread ends run's loop, whose condition compares it with the running thread;
        // the interrupt cuts short the 100 ms sleep.
        if ( thread != null ) {
            thread.interrupt() ;
        }
        thread = null ;
        if ( checker != null ) {
            checker.stop() ;
        }
        closeConnection() ;
    }

    /**
     * Swaps the connection under the same lock that run writes under, so one packet never goes
     * partly to the old and partly to the new client. The old client is closed. headerPending makes
     * the new client wait for a marked packet.
     */
    public void setConnection( Socket socket , OutputStream output )
    {
        log.info("set new Connection to Player") ;
        synchronized(this) {
            this.headerPending = true ;
            closeConnection() ;
            this.socket = socket ;
            this.output = output ;
        }
    }

    public void run()
    {
        log.info("start Player") ;
        try
        {
            while ( thread == Thread.currentThread() )
            {
                Packet packet = source.takePacket() ;

                if ( packet != null )
                {
                    synchronized( this )
                    {
                        try
                        {
                            // With no client attached the packet is dropped.
                            if ( output != null )
                            {
                                if ( headerPending )
                                {
                                    // Unmarked packets are dropped while waiting, so the client
                                    // starts at a payload beginning with "$D".
                                    if ( packet.isMarked() )
                                    {
                                        output.write( packet.getPayload() ) ;
                                        output.flush() ;
                                        headerPending = false ;
                                    }
                                }
                                else
                                {
                                    output.write( packet.getPayload() ) ;
                                    output.flush() ;
                                }
                            }
                        }
                        catch ( IOException e )
                        {
                            // Closes the client; once output is null, later packets are dropped
                            // until the next setConnection.
                            closeConnection();
                        }
                    }
                }
                else
                {
                    // No packet available: wait 100 ms before asking again.
                    Thread.sleep(100);
                }
            }
        }
        catch ( InterruptedException ignore )
        {
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            log.info("close player") ;
        }
    }

    /**
     * Clears each reference only after its close succeeds. Called under the lock from
     * setConnection and run, and without it from stop.
     */
    private void closeConnection()
    {
        if ( socket != null )
        {
            try
            {
                socket.close() ;
                socket = null ;
            }
            catch( IOException e ) {}
        }
        if ( output != null )
        {
            try
            {
                output.close();
                output = null ;
            }
            catch( IOException e ) {}
        }
    }

    /**
     * Polls once a second. seconds counts consecutive polls with no output and resets when a
     * client is attached. At 121 it calls every listener under the listeners lock and starts
     * counting again, so a Player with no client reports roughly every two minutes.
     */
    private class ConnectionChecker implements Runnable
    {
        private Thread             thread ;
        private int                seconds = 0 ;

        public void run()
        {
            try
            {
                while ( thread == Thread.currentThread() )
                {
                    Thread.sleep( 1000 ) ;
                    if ( output == null ) {
                        seconds ++ ;
                    } else {
                        seconds = 0 ;
                    }

                    if ( seconds > 120 ) {
                        log.info("DETECT NOT CONNECT PLAYER.") ;
                        synchronized ( listeners )
                        {
                            for ( Iterator i = listeners.iterator() ; i.hasNext() ; )
                            {
                                PlayerListener l = (PlayerListener)i.next() ;
                                l.onPlayerMissing() ;
                            }
                            seconds = 0 ;
                        } 
                    }
                }
            }
            catch( InterruptedException ignore )
            {}
        }

        void start()
        {
            if ( thread == null )
            {
                thread = new Thread( this ) ;
                thread.setName( "WMPlayer Connection Checker" ) ;
                thread.start() ;
            }
        }

        void stop()
        {
            // Interrupting ends the sleep, and clearing thread makes run's loop condition false.
            if ( thread != null ) {
                thread.interrupt() ;
                thread = null ;
            }
        }
    }
}
