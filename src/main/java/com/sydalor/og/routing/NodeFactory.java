package com.sydalor.og.routing;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.Config;
import com.sydalor.og.manager.NodeInfo;
import com.sydalor.og.xmlrpc.command.impl.GetChannelResult;

import java.io.IOException;

public class NodeFactory {
	private static LogSink LOG = LogHolder.getLogger();

	/**
	 * 与えられたパラメータをもとにツリーノードを作成して返す
	 * @param info
	 * @param me
	 * @return ツリーサーバとの通信を行う TreeServer オブジェクト
	 * @throws IOException
	 */
	public static TreeServer createNode(GetChannelResult info, NodeInfo me)
			throws IOException {

		// Without channel info, a tree address, or a port in 0-65535, the result is null, and
		// callers must check for it.
		if (info == null) {
			return null;
		}

		if (info.getTreeAddr() == null || info.getTreePort() < 0
				|| info.getTreePort() > 65535) {
			return null;
		}

		// The node's route string becomes the node ID, and the version becomes the weight that
		// TreeServer sends as Version in every command. me must not be null.
		return new TreeServer(me.getRoute().toString(),
				Config.VERSION,
				info.getTreeAddr(), info.getTreePort(),
				info.getRescueAddr(), info.getRescuePort());
	}

}
