/*
 * Stand-in for a UPnP Internet gateway device (a home router). It answers an SSDP M-SEARCH (and
 * sends one NOTIFY alive at start), serves a device description with a WANIPConnection service,
 * and answers GetExternalIPAddress, AddPortMapping and DeletePortMapping over SOAP, keeping its
 * port mappings: an external port that is taken is refused (error 718).
 *
 *   Router HOST HTTPPORT EXTERNALIP      (in ../shared/netns: Router 10.0.0.1 2869 198.51.100.7)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router implements HttpHandler {

	private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
	private static final String DEVICE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

	private String location;
	private String externalIp;
	/** "TCP 5000" -> "10.0.0.2:5000" */
	final Map mappings = new HashMap();
	private MulticastSocket ssdp;
	private HttpServer http;

	public Router(String host, int httpPort, String externalIp) throws IOException {
		this.externalIp = externalIp;
		location = "http://" + host + ":" + httpPort + "/desc.xml";
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 10);
		http.createContext("/", this);
		ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
	}

	public void start() throws IOException {
		http.start();
		Encoder.daemon("SSDP", new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						ssdp.receive(p);
						String text = new String(p.getData(), 0, p.getLength());
						if (text.startsWith("M-SEARCH")) {
							byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
									+ "LOCATION: " + location + "\r\nST: " + DEVICE + "\r\n"
									+ "USN: uuid:og-router::" + DEVICE + "\r\n\r\n").getBytes();
							ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
						}
					}
				} catch (IOException closed) {
				}
			}
		});
		byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\n"
				+ "LOCATION: " + location + "\r\nNT: " + DEVICE + "\r\nNTS: ssdp:alive\r\n"
				+ "USN: uuid:og-router::" + DEVICE + "\r\n\r\n").getBytes();
		ssdp.send(new DatagramPacket(notify, notify.length, InetAddress.getByName("239.255.255.250"), 1900));
		System.out.println("router at " + location);
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		if (exchange.getRequestMethod().equals("GET")) {
			body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<deviceType>" + DEVICE + "</deviceType><friendlyName>router stand-in</friendlyName>"
					+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
					+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
					+ "<serviceList><service><serviceType>" + SERVICE + "</serviceType>"
					+ "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
					+ "</service></serviceList></device></deviceList></device></deviceList></device></root>";
		} else {
			String action = exchange.getRequestHeaders().getFirst("SOAPAction");
			String request = new String(exchange.getRequestBody().readAllBytes());
			String name = action.substring(action.indexOf('#') + 1).replace("\"", "");
			String result = "";
			String key = tag(request, "NewProtocol") + " " + tag(request, "NewExternalPort");
			synchronized (mappings) {
				if (name.equals("GetExternalIPAddress")) {
					result = "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>";
				} else if (name.equals("AddPortMapping") && mappings.containsKey(key)) {
					status = 500;
				} else if (name.equals("AddPortMapping")) {
					// NewRemoteHost, NewEnabled and NewLeaseDuration are ignored, so a mapping
					// never expires.
					mappings.put(key, tag(request, "NewInternalClient") + ":" + tag(request, "NewInternalPort"));
				} else if (name.equals("DeletePortMapping") && mappings.remove(key) == null) {
					status = 500;
				}
			}
			System.out.println(name + " " + key + " -> " + status + " mappings " + mappings);
			body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ (status == 200 ? "<u:" + name + "Response xmlns:u=\"" + SERVICE + "\">" + result + "</u:" + name + "Response>"
							: "<s:Fault><detail><UPnPError><errorCode>718</errorCode><errorDescription>ConflictInMappingEntry</errorDescription></UPnPError></detail></s:Fault>")
					+ "</s:Body></s:Envelope>";
		}
		byte[] bytes = body.getBytes();
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	public static void main(String[] args) throws Exception {
		new Router(args[0], Integer.parseInt(args[1]), args[2]).start();
		Thread.currentThread().join();
	}
}
