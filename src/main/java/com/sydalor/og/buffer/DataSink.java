/*
 * Receives the encoder stream from EncoderClient: the header through write(byte[]), then data
 * chunks.
 */
package com.sydalor.og.buffer;

public interface DataSink
{
    public void writeLine( String str ) ;
    public void write( byte[] b ) ;
    public void write( byte[] b , int off , int len ) ;
}
