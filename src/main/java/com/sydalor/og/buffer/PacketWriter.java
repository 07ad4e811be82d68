/*
 * DataSink that turns encoder chunks into packets for a StreamSource. Each chunk is copied, framed
 * with stream id 0, this writer's sequence number and a timestamp, and passed to source.write. The
 * header from write(byte[]) goes to the ChannelManager instead.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.manager.ChannelManager;
import com.sydalor.og.util.ByteConverter;

import java.util.Date;
import java.util.Random;

/**
 * write encoder strem data to slide buffer.
 */
public class PacketWriter implements DataSink
{
    private StreamSource source ;
    private int          sequence ;
    private ChannelManager dispatcher ;
    private long         lastTime = System.currentTimeMillis() ;

    public PacketWriter( StreamSource source , ChannelManager dispatcher )
    {
        this.dispatcher = dispatcher ;
        this.source = source ;
        // Random start; grows by one per packet and wraps around past Integer.MAX_VALUE.
        this.sequence = new Random().nextInt() ;
    }

    public void writeLine( String str )
    {
    }

    /**
     * Copying is needed because EncoderClient reuses its read buffer. synchronized keeps sequence
     * and lastTime in step across concurrent calls.
     */
    public synchronized void write( byte[] b , int off , int len )
    {
        byte[] aa = new byte[len] ;
        for ( int i=0 ; i<aa.length ; i++ )
        {
            aa[i] = b[off++] ;
        }
        source.write( wrap( 0x00 , aa ) );
    }

    private final byte[] wrap( int id , byte[] stream )
    {
        byte[] packet = new byte[stream.length+16] ;
        ByteConverter.intToBytesAt( id , packet , 0 ) ;
        ByteConverter.intToBytesAt( sequence++ , packet , 4 ) ;

        long now = System.currentTimeMillis();
        // Timestamps never go backwards: if the clock is behind the last stamp, the last stamp is
        // reused. Example: lastTime 1000 and now 990 stamps 1000.
        if ( now < lastTime ) {
            System.out.println("******** PACKER TIME MACHINE *********") ;
            System.out.println("prev:" + new Date(lastTime)) ;
            System.out.println("now :" + new Date(now)) ;
            System.out.println("seaquence:" + (sequence-1)) ;
            System.out.println("**************************************") ;
            now = lastTime ;
        }

        ByteConverter.longToBytesAt( now , packet , 8 ) ;
        lastTime = now ;

        int j = 16 ;
        for ( int i=0 ; i<stream.length ; i++ )
        {
            packet[j++] = stream[i] ;
        }
        return packet ;
    }

    public void write( byte[] b )
    {
        this.dispatcher.setHeader( b ) ;
    }
}
