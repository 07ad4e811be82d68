/*
 * PacketWriter passes each framed packet to write; Player needs the stronger SlideBuffer type.
 */
package com.sydalor.og.buffer;

import java.io.IOException;

public interface StreamSource
{
    public int write( byte[] data ) ;
    public byte[][] getStreams( String streamId ) ;
    public boolean connect( String host , int port ) ;
    public void reset() ;
    public void close() ;
    public void setUrl( String url ) ;
    public byte[] readPacket() throws IOException ;
    public int getStreamCount() ;
}
