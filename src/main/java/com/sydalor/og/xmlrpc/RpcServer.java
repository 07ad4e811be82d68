/*
 * Wraps an XML-RPC WebServer bound to a port, letting XmlRpcHandler objects be registered or
 * removed by name and start begin serving requests.
 */
package com.sydalor.og.xmlrpc;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Rpc Server를 생성 및 Servelt와 같은 용도로 사용. 
 */
public class RpcServer {
    private WebServer server;

    public RpcServer(int port) {
        this.server = new WebServer(port);
    }

    public void addHandler(String handlerName, XmlRpcHandler handler) {
        this.server.addHandler(handlerName, handler);
    }

    public void removeHandler(String handlerName) {
        this.server.removeHandler(handlerName);
    }

    public void start() {
        this.server.start();
    }
}
