/*
 * Cuts the stream header out of the encoder's reply, byte by byte. Bytes are dropped until "$H"
 * and copied until two 0x01 bytes followed by "$D"; the "$D" itself is consumed. readHeader
 * collects the header in memory for EncoderClient, and saveHeader runs the same scan but writes
 * the bytes to a file.
 */
package com.sydalor.og.buffer;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * crop additional header part.
 *
 * the header starts at "$H" and ends before the "$D" that follows two 0x01 bytes.
 */
public class HeaderReader
{
    private static final int BUFFER_SIZE = 20*1024 ;

    /**
     * Returns the bytes from "$H" up to, but not including, the "$D" that follows two 0x01 bytes.
     * Bytes before "$H" are dropped. A header longer than BUFFER_SIZE (20480) overflows buf and is
     * reported as IOException, and so is a stream that ends before "$D".
     */
    protected byte[] readHeader( InputStream in ) throws IOException
    {
        int pos = 0 ;
        byte[] buf = new byte[BUFFER_SIZE] ;
        boolean start = false ;
        boolean marked = false ;

        int k ;

        try
        {
            k = 0 ;
            for ( ; ; )
            {
                k = in.read() ;
                if ( k < 0 ) throw new EOFException() ;

                // Before "$H" each byte is discarded. The inner loop handles runs of '$': in "$$H"
                // the second '$' keeps the loop going and the 'H' starts the copy. Any other byte
                // after a '$' is discarded with it.
                if ( !start )
                {
                    // skip until "$H".
                    while ( k == (byte)'$' ) {
                        k = in.read() ;
                        if ( k== (byte)'H' ) {
                            start = true ;
                            // The marker is copied first, so the returned header always begins
                            // with "$H".
                            buf[pos++] = (byte)'$' ;
                            buf[pos++] = (byte)'H' ;
                            break ;
                        }
                    }
                    continue ;
                }

                buf[pos++] = (byte)k ;

                // After 0x01 0x01, a following "$D" ends the header, with both 0x01 bytes kept and
                // "$D" left out. Example: ... 01 01 '$' 'D' returns ... 01 01. Bytes 01 01 '$' 'X'
                // are all copied and the scan goes on, and 01 01 'Q' copies all three.
                if ( k == 1 ) {
                    k = in.read() ;
                    buf[pos++] = (byte)k ;
                    if ( k == 1 ) {
                        k = in.read() ;
                        if ( k != (byte)'$' ) {
                            buf[pos++] = (byte)k ;
                            continue ;
                        }
                        k = in.read() ;
                        if ( k== (byte)'D' ) {
                            // end cut.
                            break;
                        }
                        buf[pos++] = (byte)'$' ;
                        buf[pos++] = (byte)k ;
                    }
                }
            }
        }
        catch( Exception e )
        {
            // The original exception is kept as the cause.
            throw new IOException( e ) ;
        }

        marked = true ;
        // Copies only the pos bytes filled.
        byte[] header = new byte[pos] ;
        for ( int i=0 ; i<header.length ; i++ )
        {
            header[i] = buf[i] ;
        }

        return header ;
    }

    /**
     * Same scan as readHeader, but each kept byte goes straight to filename, with no size limit.
     * Returns true once "$D" is found, after flushing and closing the file. Any exception, end of
     * stream included, closes the file and is rethrown as IOException, leaving the bytes written
     * so far in the file.
     */
    protected boolean saveHeader( InputStream in , String filename ) throws IOException
    {
        boolean start = false ;
        boolean ready = true ;
        boolean marked = false ;
        int k ;

        DataOutputStream out = null ;
        try
        {
            out = new DataOutputStream( new FileOutputStream( filename ) ) ;
            k = 0 ;
            for ( ; ; )
            {
                k = in.read() ;
                if ( k < 0 ) throw new EOFException() ;

                if ( !start )
                {
                    // skip until "$H".
                    while ( k == (byte)'$' ) {
                        k = in.read() ;
                        if ( k== (byte)'H' ) {
                            start = true ;
                            out.writeByte( (byte)'$' ) ;
                            out.writeByte( (byte)'H' ) ;
                            break ;
                        }
                    }
                    continue ;
                }

                out.writeByte( (byte)k ) ;

                if ( k == 1 ) {
                    k = in.read() ;
                    out.writeByte( (byte)k ) ;
                    if ( k == 1 ) {
                        k = in.read() ;
                        if ( k != (byte)'$' ) {
                            out.writeByte( (byte)k ) ;
                            continue ;
                        }
                        k = in.read() ;
                        if ( k== (byte)'D' ) {
                            // end cut.
                            marked = true ;
                            out.flush() ;
                            out.close() ;
                            return ready ;
                        }
                        out.writeByte( (byte)'$' ) ;
                        out.writeByte( (byte)k ) ;
                    }
                }
            }
        }
        catch( Exception e )
        {
            if ( !start || !marked ) {
                ready = false ;
            }
            if ( out != null ) {
                try {
                    out.close() ;
                } catch( IOException ee ) {
                    ee.printStackTrace() ;
                }
            }
            e.printStackTrace();
            throw new IOException( e ) ;
        }
    }
}
