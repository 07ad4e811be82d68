/*
 * Uploads the system log file, together with the manager's routing text, to the XML-RPC endpoint
 * at Config.logUploadUrl. Each run, as scheduled by a Timer, reads systemlog0 from the install
 * directory. It then sends the routing string and the log text as two string parameters to
 * sydalor.xmlRpc and prints the reply.
 */
package com.sydalor.og.xmlrpc.logupload;

import com.sydalor.og.Config;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.Manager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class LogUploadTask extends TimerTask {

    private LogSink logger = LogHolder.getLogger();

    private XmlRpcClient client;

    private Manager manager;

    public LogUploadTask(Manager manager) {
        this.manager = manager;
        try {
            this.client = new XmlRpcClient(Config.logUploadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    public Object submit(Vector params) throws XmlRpcException, IOException {
        return client.execute("sydalor.xmlRpc", params);
    }

    @Override
    public void run() {
        Vector params = new Vector();
        // installDir is joined without a separator, so it must already end with one.
        File log = new File(Config.installDir + "systemlog0");

        String xml = new FileTextReader(Config.installDir + "systemlog0")
                .readAll();

        // sends the routing info together with the system log text
        params.removeAllElements();
        // The routing text must come first, before the log text, in the parameter order.
        params.addElement(manager.getRouting().toString());
        params.addElement(xml);

        try {
            // XML-RPC and I/O failures are printed rather than thrown out of run, so the task
            // returns normally and the Timer keeps scheduling later runs.
            Object rpcResult = submit(params);
            System.out.println(rpcResult);
        } catch (XmlRpcException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
