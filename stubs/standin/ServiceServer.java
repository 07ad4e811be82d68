/*
 * Stand-in for the channel server and the tree server (and, with -log, the log server) that the
 * node talks to over XML-RPC ("sydalor.xmlRpc"). Built on the project's own CommandServerHandler.
 *
 *   ServiceServer PORT [-log LOGPORT] [CH=SRCHOST:SRCPORT,RESCUE,BWHOST:BWPORT,CHECKHOST:CHECKPORT,MAX ...]
 *
 * Each channel is given with its source node, a rescue address, the bw and check servers it hands
 * out (empty fields are left unset) and how many nodes it takes. GetChannel names this server as
 * the channel's tree server; Register/Confirm/Leave/Alive keep each channel's nodes and give a
 * confirming node a parent: the source ("ch.N") or a node that already has one and has room.
 */
package standin;

import com.sydalor.og.xmlrpc.CommandServerHandler;
import com.sydalor.og.xmlrpc.command.Command;
import com.sydalor.og.xmlrpc.command.CommandProcessor;
import com.sydalor.og.xmlrpc.command.impl.Alive;
import com.sydalor.og.xmlrpc.command.impl.AliveResult;
import com.sydalor.og.xmlrpc.command.impl.Confirm;
import com.sydalor.og.xmlrpc.command.impl.ConfirmResult;
import com.sydalor.og.xmlrpc.command.impl.GetChannel;
import com.sydalor.og.xmlrpc.command.impl.GetChannelResult;
import com.sydalor.og.xmlrpc.command.impl.InitFailedLog;
import com.sydalor.og.xmlrpc.command.impl.Leave;
import com.sydalor.og.xmlrpc.command.impl.LeaveResult;
import com.sydalor.og.xmlrpc.command.impl.Register;
import com.sydalor.og.xmlrpc.command.impl.RegisterResult;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

public class ServiceServer implements CommandProcessor {

	/** How many children one node (or the source) takes. */
	static final int FAN_OUT = 2;

	static class Channel {
		String[] config;
		InetSocketAddress source;
		int max;
		/** node id -> parent id, in the order the nodes confirmed. */
		Map parents = new java.util.LinkedHashMap();
	}

	private int port;
	private Map channels = new HashMap();
	private Map nodes = new HashMap();
	/** What the log server was sent: routing id, log text, in pairs. */
	private List logs = new ArrayList();
	private List failures = new ArrayList();

	public ServiceServer(int port) {
		this.port = port;
	}

	/** CH=SRCHOST:SRCPORT,RESCUE,BWHOST:BWPORT,CHECKHOST:CHECKPORT,MAX */
	public synchronized void addChannel(String spec) {
		int eq = spec.indexOf('=');
		Channel ch = new Channel();
		ch.config = Arrays.copyOf(spec.substring(eq + 1).split(",", -1), 5);
		ch.source = address(ch.config[0]);
		ch.max = ch.config[4] == null || ch.config[4].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(ch.config[4]);
		channels.put(Integer.valueOf(spec.substring(0, eq)), ch);
	}

	public void start() {
		CommandServerHandler handler = new CommandServerHandler(port);
		handler.setCommandHandler(this);
		handler.start();
		System.out.println("service server on port " + port + ", channels " + channels.keySet());
	}

	/** A log server on its own port: records the routing id and log text of each upload. */
	public void startLogServer(int logPort) {
		WebServer server = new WebServer(logPort);
		server.addHandler("sydalor", new XmlRpcHandler() {
			public Object execute(String method, Vector params) {
				synchronized (logs) {
					logs.addAll(params);
				}
				System.out.println("log from " + params.get(0) + ":\n" + params.get(1));
				return "ok";
			}
		});
		server.start();
		System.out.println("log server on port " + logPort);
	}

	public synchronized Command process(Command command) {
		System.out.println("<- " + describe(command));
		Command answer = null;
		if (command instanceof GetChannel) {
			answer = getChannel(((GetChannel) command).getChID());
		} else if (command instanceof InitFailedLog) {
			InitFailedLog log = (InitFailedLog) command;
			failures.add(log.getLogMessage());
			System.out.println("InitFailedLog ch." + log.getChannelID() + " " + log.getUserID() + " code " + log.getLogMessage());
		} else if (command instanceof Register) {
			nodes.put(((Register) command).getUserID(), command);
			RegisterResult result = new RegisterResult();
			result.setResultType(true);
			result.setRelayable(true);
			answer = result;
		} else if (command instanceof Confirm) {
			answer = confirm((Confirm) command);
		} else if (command instanceof Leave) {
			Leave leave = (Leave) command;
			Channel ch = (Channel) channels.get(leave.getChannelID());
			String[] targets = leave.getChildIDList() != null ? leave.getChildIDList() : new String[] {leave.getUserID()};
			for (int i = 0; ch != null && i < targets.length; i++) {
				remove(ch, targets[i]);
			}
			LeaveResult result = new LeaveResult();
			result.setResultType(true);
			answer = result;
		} else if (command instanceof Alive) {
			AliveResult result = new AliveResult();
			result.setResultType(true);
			answer = result;
		}
		if (answer != null) {
			System.out.println("-> " + describe(answer));
		}
		return answer;
	}

	/** The parent the channel's tree gives the node, or null. */
	public synchronized String parentOf(int channel, String id) {
		Channel ch = (Channel) channels.get(channel);
		return ch == null ? null : (String) ch.parents.get(id);
	}

	/** What the log server received so far: routing id, log text, in pairs. */
	public List getLogs() {
		synchronized (logs) {
			return new ArrayList(logs);
		}
	}

	/** The codes of the InitFailedLogs received so far. */
	public synchronized List getFailures() {
		return new ArrayList(failures);
	}

	private GetChannelResult getChannel(int id) {
		Channel ch = (Channel) channels.get(id);
		if (ch == null) {
			return null;
		}
		GetChannelResult result = new GetChannelResult();
		result.setTreeAddr("127.0.0.1");
		result.setTreePort(port);
		InetSocketAddress rescue = address(ch.config[1]);
		if (rescue != null) {
			result.setRescueAddr(rescue.getHostString());
			result.setRescuePort(rescue.getPort());
		}
		InetSocketAddress bw = address(ch.config[2]);
		if (bw != null) {
			result.setBwAddr(bw.getHostString());
			result.setBwPort(bw.getPort());
		}
		InetSocketAddress check = address(ch.config[3]);
		if (check != null) {
			result.setCheckAddr(check.getHostString());
			result.setCheckPort(check.getPort());
		}
		return result;
	}

	private ConfirmResult confirm(Confirm confirm) {
		ConfirmResult result = new ConfirmResult();
		Channel ch = (Channel) channels.get(confirm.getChannelID());
		String id = confirm.getUserID();
		Register me = (Register) nodes.get(id);
		if (ch == null || me == null) {
			result.setResultType(ConfirmResult.RESULT_FAILED);
			return result;
		}
		if (!ch.parents.containsKey(id) && ch.parents.size() >= ch.max) {
			result.setResultType(ConfirmResult.RESULT_WAIT);
			return result;
		}
		List excluded = confirm.getChildIDList() == null ? new ArrayList() : Arrays.asList(confirm.getChildIDList());
		String parent = "ch." + confirm.getChannelID();
		int fewest = children(ch, parent);
		for (java.util.Iterator i = ch.parents.keySet().iterator(); i.hasNext();) {
			String candidate = (String) i.next();
			if (ch.parents.get(candidate) != null && !excluded.contains(candidate)
					&& !below(ch, candidate, id) && children(ch, candidate) < Math.min(fewest, FAN_OUT)) {
				parent = candidate;
				fewest = children(ch, candidate);
			}
		}
		ch.parents.remove(id);
		ch.parents.put(id, parent);
		result.setResultType(ConfirmResult.RESULT_OK);
		result.setConnectedNodeID(parent);
		result.setConnectedIndex(new ArrayList(ch.parents.keySet()).indexOf(id));
		if (parent.startsWith("ch.")) {
			result.setConnectedGlobalAddr(ch.source);
			result.setConnectedPrivateAddr(ch.source);
		} else {
			Register p = (Register) nodes.get(parent);
			result.setConnectedGlobalAddr(p.getUserGlobalAddr());
			result.setConnectedPrivateAddr(p.getUserPrivateAddr());
		}
		return result;
	}

	/** Whether candidate is id itself or lies below it in the channel's tree. */
	private boolean below(Channel ch, String candidate, String id) {
		for (String n = candidate; n != null && !n.startsWith("ch."); n = (String) ch.parents.get(n)) {
			if (n.equals(id)) {
				return true;
			}
		}
		return false;
	}

	private int children(Channel ch, String id) {
		int count = 0;
		for (java.util.Iterator i = ch.parents.values().iterator(); i.hasNext();) {
			if (id.equals(i.next())) {
				count++;
			}
		}
		return count;
	}

	private void remove(Channel ch, String id) {
		ch.parents.remove(id);
		for (java.util.Iterator i = ch.parents.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (id.equals(e.getValue())) {
				e.setValue(null);
			}
		}
	}

	private static InetSocketAddress address(String hostPort) {
		if (hostPort == null || hostPort.isEmpty()) {
			return null;
		}
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0) {
			return InetSocketAddress.createUnresolved(hostPort, 80);
		}
		return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	private static String describe(Object o) {
		StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
		for (java.lang.reflect.Method m : o.getClass().getMethods()) {
			if ((m.getName().startsWith("get") || m.getName().startsWith("is")) && m.getParameterCount() == 0
					&& m.getDeclaringClass() == o.getClass()) {
				try {
					Object v = m.invoke(o);
					b.append(' ').append(m.getName().replaceFirst("^(get|is)", "")).append('=')
							.append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
				} catch (Exception ignore) {
				}
			}
		}
		return b.toString();
	}

	public static void main(String[] args) {
		ServiceServer server = new ServiceServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-log")) {
				server.startLogServer(Integer.parseInt(args[++i]));
			} else {
				server.addChannel(args[i]);
			}
		}
		server.start();
	}
}
