/*
 * Runs an embedded XML-RPC web server on a port and answers every call to the sydalor handler by
 * turning one serialized Command into a reply Command. execute deserializes the single byte[]
 * parameter, passes the Command to the CommandProcessor given through setCommandHandler, and
 * serializes the result back. Set the processor before start, or early requests are answered with
 * UnknownCommand.
 */
package com.sydalor.og.xmlrpc;

import com.sydalor.og.xmlrpc.command.Command;
import com.sydalor.og.xmlrpc.command.ObjectConverter;
import com.sydalor.og.xmlrpc.command.UnknownCommand;
import com.sydalor.og.xmlrpc.command.VoidCommand;
import com.sydalor.og.xmlrpc.command.CommandProcessor;

import java.util.Vector;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * Rpc Server를 생성함
 */
public class CommandServerHandler implements XmlRpcHandler {

    private WebServer server;

    private CommandProcessor commandHandler;

    private ObjectConverter converter;

    public CommandServerHandler(int port) {
        this.server = new WebServer(port);
        this.server.addHandler("sydalor", this);
        this.converter = new ObjectConverter();
    }

    public void setCommandHandler(CommandProcessor cmdHandler) {
        commandHandler = cmdHandler;
    }

    public void start() {
        this.server.start();
    }

    public void stop() {
        this.server.shutdown();
    }

    public Object execute(String method, Vector params)
            throws Exception {

        // The method name is passed along but never consulted, so every call takes the same path.
        return converter.serialize(parseCommand(method, params));
    }

    /**
     * Falls back to UnknownCommand when there is not exactly one parameter, when it is not a
     * byte[] or does not deserialize to a Command, when no processor is set, or when any step
     * throws. A processor that returns null yields VoidCommand instead.
     */
    private Command parseCommand(String cmdName, Vector params) {

        Command cmd = null;
        try {
            if (params.size() == 1) {
                Object object = params.get(0);
                if (object instanceof byte[]) {
                    Object serialized = converter.deserialize((byte[]) object);
                    if (serialized instanceof Command) {
                        if (commandHandler != null) {
                            cmd = commandHandler.process((Command) serialized);
                            if (cmd == null) {
                                cmd = new VoidCommand();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cmd == null) {
            cmd = new UnknownCommand();
        }

        return cmd;
    }

}
