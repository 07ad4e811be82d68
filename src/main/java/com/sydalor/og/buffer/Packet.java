/*
 * Frames and parses stream packets: a 16-byte prefix holds a stream id int at offset 0, a sequence
 * int at 4 and a timestamp long at 8, and the payload follows. The constructor reads the prefix
 * with ByteConverter and copies bytes 16 onward as the payload. A packet whose payload begins with
 * "$D" is marked, which Player uses to choose where a new client may start.
 */
package com.sydalor.og.buffer;

import com.sydalor.og.util.ByteConverter;

import java.util.Random;

public class Packet
{
    public static final byte VERSION = 1 ;

    /**
     * Shared by every wrap call; starts at a random value and wraps around past Integer.MAX_VALUE.
     */
    private static int counter = new Random().nextInt();
    private int      sequence ;
    private long     timestamp ;
    private int      streamId ;
    private byte[]   payload ;
    private byte[]   raw ;
    private boolean  marked = false ;

    public Packet( byte[] raw )
    {
        // At least 17 bytes, so the payload is never empty. Example: 20 raw bytes give a 4-byte
        // payload.
        if ( raw.length < 17 )
            throw new IllegalArgumentException() ;
        this.raw = raw ;

        streamId  = ByteConverter.bytesToIntAt( raw, 0 ) ;
        sequence  = ByteConverter.bytesToIntAt( raw, 4 ) ;
        timestamp = ByteConverter.bytesToLongAt( raw, 8 ) ;

        if ( raw.length > 17 && raw[16] == (byte)'$' && raw[17] == (byte)'D' ) {
            marked = true ;
        }

        payload = new byte[raw.length-16] ;
        for ( int i=0 ; i<payload.length ; i++ ) {
            payload[i] = raw[i+16] ;
        }
    }

    /**
     * wrap stream data.
     *
     * packet format:
     *
     *   STREAM ID(4byte) SEQUENCE(4byte) TIMESTAMP(8byte) STREAM
     */
    public static final byte[] wrap( int id ,  byte[] stream )
    {
        byte[] packet = new byte[stream.length+16] ;
        ByteConverter.intToBytesAt( id , packet , 0 ) ;
        ByteConverter.intToBytesAt( counter++ , packet , 4 ) ;
        ByteConverter.longToBytesAt( System.currentTimeMillis() , packet , 8 ) ;

        int j = 16 ;
        for ( int i=0 ; i<stream.length ; i++ )
        {
            packet[j++] = stream[i] ;
        }
        return packet ;
    }

    protected int getSequence()
    {
        return sequence ;
    }

    protected boolean isMarked()
    {
        return marked ;
    }

    protected byte[] getPayload()
    {
        return payload ;
    }

    protected byte[] getRaw()
    {
        return raw ;
    }

    protected long getTimestamp()
    {
        return timestamp ;
    }

    public int getStreamId()
    {
        return streamId ;
    }

}
