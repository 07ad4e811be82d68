/*
 * Parses XML from a file or a byte array into a DOM tree and searches it for UPnP data. One of the
 * parse methods must run first, since every search starts from the root it stores, and a later
 * parse replaces that root. findFirstService walks devices, their serviceLists and nested
 * deviceLists for the first service whose serviceType matches the one chosen at construction, and
 * getTagText then reads its fields. findExternalIpElement serves SOAP replies instead.
 */
package com.sydalor.og.p2p.upnp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Parses UPnP device descriptions and SOAP responses with a DOM parser.
 * 
 */
class XmlDescriptionParser {
	/**
	 * document and root stay null until parseFile or parseBytes succeeds.
	 */
	private Document document;

	private Element root;

	/**
	 * Compared case-insensitively in matchService.
	 */
	private String serviceType;

	static final int TYPE_IP = 0;

	static final int TYPE_PPP = 1;

	XmlDescriptionParser() {
		this(TYPE_IP);
	}

	/**
	 * Any type other than TYPE_PPP selects the IP service type.
	 */
	XmlDescriptionParser(int type) {
		if (TYPE_PPP == type) {
			serviceType = "urn:schemas-upnp-org:service:WANPPPConnection:1";
		} else {
			serviceType = "urn:schemas-upnp-org:service:WANIPConnection:1";
		}
	}

	final Element findExternalIpElement() {
		// getElementsByTagName searches every descendant of root, so the element is found at any
		// depth. item(0) is the first match in document order, or null when there is none.
		NodeList devList = root.getElementsByTagName("NewExternalIPAddress");

		if (devList != null) {
			return (Element) devList.item(0);
		} else {
			devList = root.getChildNodes();
			if (devList != null) {
				for (int i = 0; i < devList.getLength(); i++) {
					Element device = (Element) devList.item(i);
					device = this.findExternalIpIn(device);
					if (device != null) {
						return device;
					}
				}
			}
		}
		return null;
	}

	final Element findExternalIpIn(Element elem) {
		// Same search as findExternalIpElement, limited to the subtree of elem.
		NodeList devList = elem.getElementsByTagName("NewExternalIPAddress");

		if (devList != null) {
			return (Element) devList.item(0);
		} else {
			devList = elem.getChildNodes();
			if (devList != null) {
				for (int i = 0; i < devList.getLength(); i++) {
					Element device = (Element) devList.item(i);
					device = this.findExternalIpIn(device);
					if (device != null) {
						return device;
					}
				}
				return null;
			}
		}

		return null;
	}

	final Element findFirstService() {
		// The list includes nested devices, in document order, so the root device is tried first;
		// because each search below is also deep, that first try already covers its embedded
		// devices.
		NodeList devList = root.getElementsByTagName("device");
		Element device = null;
		if (devList != null) {
			for (int i = 0; i < devList.getLength(); i++) {
				device = (Element) devList.item(i);
				Element service = findServiceInDevice(device);
				if (service != null) {
					return service;
				}
			}
			return null; // failed
		} else {
			return null; // failed
		}
	}

	final Element findServiceInDevice(Element device) {
		Element service;
		// Tries every serviceList anywhere under the device before descending through deviceList.
		NodeList slist = device.getElementsByTagName("serviceList");
		if (slist != null) {
			for (int i = 0; i < slist.getLength(); i++) {
				Element temp = (Element) slist.item(i);
				service = findServiceInList(temp);
				if (service != null) {
					return service;
				}
			}
		}

		NodeList dlist = device.getElementsByTagName("deviceList");
		if (dlist != null) {
			for (int i = 0; i < dlist.getLength(); i++) {
				Element temp = (Element) dlist.item(i);
				service = findDeviceIn(temp);
				if (service != null) {
					return service;
				}
			}
			return null; // failed =(
		} else {
			return null; // failed =(
		}
	}

	final Element findServiceInList(Element list) {
		Element service;
		// The first service whose serviceType matches wins, in document order.
		NodeList slist = list.getElementsByTagName("service");
		if (slist != null) {
			for (int i = 0; i < slist.getLength(); i++) {
				Element temp = (Element) slist.item(i);
				// Found matching service
				if ((service = matchService(temp)) != null) {
					return service;
				}
			}
			return null; // failed =(
		} else {
			return null; // failed =(
		}
	}

	final Element findDeviceIn(Element elem) {
		Element service;
		NodeList devList = elem.getElementsByTagName("device");
		if (devList != null) {
			for (int i = 0; i < devList.getLength(); i++) {
				Element temp = (Element) devList.item(i);
				if ((service = findServiceInDevice(temp)) != null) {
					return service;
				}
			}
			return null; // failed =(
		} else {
			return null; // failed =(
		}
	}

	final Element matchService(Element elem) {
		// Only the first serviceType tag inside elem is compared.
		String tmp = getTagText(elem, "serviceType");
		if (tmp.equalsIgnoreCase(serviceType)) {
			return elem;
		}
		return null;
	}

	/**
	 * Returns null when elem is null or has no such tag; otherwise it returns one text per
	 * matching element, in document order.
	 */
	final String[] getTextValues(Element elem, String name) {
		if (elem == null) {
			System.out.println("ELEMENT IS NULL");
			return null;
		}
		NodeList nlist = elem.getElementsByTagName(name);
		String rString[] = null;
		int len = nlist.getLength();
		if (len > 0) {
			rString = new String[len];
			for (int i = 0; i < len; i++) {
				Element tmp = (Element) nlist.item(i);
				Node node = tmp.getFirstChild();
				String val = node.getNodeValue();
				rString[i] = val;
			}
		}
		return rString;
	}

	/**
	 * Reads only the first matching descendant; null means elem was null or the tag is absent.
	 */
	final String getTagText(Element elem, String name) {
		String ret = null;
		if (elem == null) {
			System.out.println("ELEMENT IS NULL");
			return null;
		}
		NodeList nlist = elem.getElementsByTagName(name);
		if (nlist.getLength() > 0) {
			Element tmp = (Element) nlist.item(0);
			Node node = tmp.getFirstChild();
			// An empty tag has no child and gives an empty text.
			String val = node == null ? "" : node.getNodeValue();
			ret = val;
		}
		return ret;
	}

	/**
	 * Any failure, including parser setup, is rethrown as IOException, and the stream is closed in
	 * finally either way.
	 */
	final void parseFile(String fileName) throws IOException {
		FileInputStream inStream = null;
		try {
			File file = new File(fileName);
			inStream = new FileInputStream(file);

			// Create a builder factory
			InputSource inSource = new InputSource(inStream);

			// Create the document builder
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Create a default document from input source
			document = builder.parse(inSource);

			// Get the root node
			root = document.getDocumentElement();

		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (inStream != null) inStream.close();
		}
	}

	final void parseBytes(byte[] b) throws IOException {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			InputSource inSource = new InputSource(bis);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Data comes from the network: do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// If the parser does not recognize one of these features, setFeature throws and the
			// parse fails with IOException.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A successful parse replaces any document and root left from an earlier call.
			document = builder.parse(inSource);
			root = document.getDocumentElement();
		} catch (Exception e) {
			// A malformed description leaves no root to search, so the caller gets the error.
			throw new IOException(e);
		}
	}
}
