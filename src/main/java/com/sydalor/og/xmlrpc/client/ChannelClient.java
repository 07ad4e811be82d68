/*
 * Asks a remote server for a channel's data by sending a GetChannel command through a
 * CommandClient and unwrapping the GetChannelResult reply. The constructor creates the
 * CommandClient once, and both lookup methods reuse it. The two lookups differ only in the query
 * byte they set. Both turn an XML-RPC failure into IOException and any other reply type into null.
 */
package com.sydalor.og.xmlrpc.client;

import com.sydalor.og.xmlrpc.CommandClient;
import com.sydalor.og.xmlrpc.command.Command;
import com.sydalor.og.xmlrpc.command.impl.GetChannel;
import com.sydalor.og.xmlrpc.command.impl.GetChannelResult;

import java.io.IOException;

import org.apache.xmlrpc.XmlRpcException;

public class ChannelClient {
	private CommandClient client;

	public ChannelClient(String url) throws IOException {
		client = new CommandClient(url);
	}

	/**
	 * Version is never set, so the request carries 0.0; callers must check for a null return,
	 * which means the server answered with something other than a GetChannelResult.
	 */
	public GetChannelResult getChannel(int chID) throws IOException {
		GetChannel command = new GetChannel();
		command.setChID(chID);
		command.setQuery(GetChannel.QUERY_TYPE_1);

		try {
			Command resp = client.send(command);

			if (resp instanceof GetChannelResult) {
				return (GetChannelResult) resp;
			} else {
				return null;
			}
		} catch (XmlRpcException e) {
			// Callers see only IOException, the same type the constructor declares.
			throw new IOException("xml rpc exception");
		}
	}

	/**
	 * Same steps as getChannel, but with QUERY_TYPE_2 as the query byte.
	 */
	public GetChannelResult fetchChannel(int chID) throws IOException {
		GetChannel command = new GetChannel();
		command.setChID(chID);
		command.setQuery(GetChannel.QUERY_TYPE_2);

		try {
			Command resp = client.send(command);

			if (resp instanceof GetChannelResult) {
				return (GetChannelResult) resp;
			} else {
				return null;
			}
		} catch (XmlRpcException e) {
			throw new IOException("xml rpc exception");
		}
	}

	/**
	 * Stand-alone run that sends one query-type-2 lookup for channel 10105 through a directly
	 * built CommandClient and prints the stack trace of any failure.
	 */
	public static void main(String[] args) {
		try {
			CommandClient client = new CommandClient("http://203.0.113.10:8251");
			GetChannel command = new GetChannel();
			command.setChID(10105);
			command.setQuery(GetChannel.QUERY_TYPE_2);

			Command resp = client.send(command);

			if (resp instanceof GetChannelResult) {
				GetChannelResult getChannelResult = (GetChannelResult) resp;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
