package com.sydalor.og.buffer;

/**
 * HTTP response heads that ConnectionHandler writes to a media player: one for its first request,
 * one for its Pragma request, and the head of the stream, after which the "$H" header and the
 * "$D" packets follow.
 */
public class WmsResponses
{
    private static final String SERVER = "Server: Cougar/9.01.01.3814\r\n" ;

    public static byte[] plainResponse()
    {
        return ( "HTTP/1.0 200 OK\r\n" + SERVER
               + "Content-Type: application/vnd.ms.wms-hdr.asfv1\r\n"
               + "Pragma: no-cache\r\n"
               + "Content-Length: 0\r\n"
               + "\r\n" ).getBytes() ;
    }

    public static byte[] pragmaResponse()
    {
        return ( "HTTP/1.0 200 OK\r\n" + SERVER
               + "Content-Type: application/vnd.ms.wms-hdr.asfv1\r\n"
               + "Pragma: no-cache,client-id=3261026838,features=\"broadcast\"\r\n"
               + "Content-Length: 0\r\n"
               + "\r\n" ).getBytes() ;
    }

    public static byte[] streamResponse()
    {
        return ( "HTTP/1.0 200 OK\r\n" + SERVER
               + "Content-Type: application/x-mms-framed\r\n"
               + "Pragma: no-cache,client-id=3261026838,features=\"broadcast\"\r\n"
               + "Connection: close\r\n"
               + "\r\n" ).getBytes() ;
    }
}
