/*
 * Sends a Command object to an XML-RPC server as serialized bytes and returns the Command the
 * server replies with. ObjectConverter turns the Command into a byte array, and XmlRpcClient
 * carries it as the single parameter of the sydalor.xmlRpc call. The reply bytes are then
 * converted back into a Command.
 */
package com.sydalor.og.xmlrpc;

import com.sydalor.og.xmlrpc.command.Command;
import com.sydalor.og.xmlrpc.command.ObjectConverter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Command를 직렬화 하여 전송, 
 * xml rpc를 이용하여 전송한다.
 */
public class CommandClient {
    /**
     * The sydalor prefix matches the handler name that CommandServerHandler registers.
     */
    private final String rpcMethod = "sydalor.xmlRpc";

    private XmlRpcClient client;

    private ObjectConverter converter = new ObjectConverter();

    /**
     * 실행시 endPointUrl를 입력한다.
     */
    public CommandClient(String endPointUrl) throws IOException {
        try {
            this.client = new XmlRpcClient(endPointUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // The malformed-URL failure is rethrown as IOException carrying the URL, so callers
            // handle one exception type.
            throw new IOException("Server is not found ... url[" + endPointUrl
                    + "]");
        }
    }

    /**
     * command를 전송, 리턴 값은 command
     */
    public Command send(Command cmd) throws XmlRpcException, IOException {

        Vector vPara = new Vector();
        vPara.add(this.converter.serialize(cmd));

        byte[] res = (byte[]) this.client.execute(this.rpcMethod, vPara);
        try {
            cmd = (Command) this.converter.deserialize(res);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // A reply whose class cannot be loaded on this side yields null rather than an
            // exception, so callers must check for null.
            cmd = null;
        }

        return cmd;
    }

}
