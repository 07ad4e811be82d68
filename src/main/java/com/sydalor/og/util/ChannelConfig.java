/*
 * Keeps one parsed XML document (loaded from a file, a byte buffer or an HTTP URL) and reads and
 * edits it by its "channel" elements. Lookups match a channel's id attribute ignoring case and
 * then read the text of tags nested inside it. Edits add channels or text children, or remove a
 * channel matched by its name attribute. saveFile writes the whole document back out. loadFile,
 * parseBytes or loadUrl must run first, because every other method uses doc or root.
 */
package com.sydalor.og.util;

import com.sydalor.og.Messages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChannelConfig {
	/**
	 * Set together by loadFile and parseBytes. Each new load replaces both.
	 */
	private Document doc;
	private Element root;
	
	public final Element findChannel(String name){
		// getElementsByTagName searches all descendants in document order, so nested channel
		// elements count too. The first one whose id matches ignoring case is returned; for
		// example, id "News" matches the name "news".
		NodeList channelnodes = root.getElementsByTagName("channel");
		for(int j=0;j<channelnodes.getLength();j++){
				Element channel = (Element)channelnodes.item(j);
				if(channel.getAttribute("id").equalsIgnoreCase(name))
					return channel;				
		}
		
		return null;		
	}
	
	public final Element getRoot(){
		return root;
	}
	
	public final Element getFirstByTag(Element element,String tag){
		NodeList list = element.getElementsByTagName(tag);
		// item(0) on an empty list gives null, so that is the result when no descendant has the
		// tag.
		if(list != null){
			return (Element)list.item(0);
		}
		return null;
	}
	
	public final String[] getChannelValues(String channel,String tag){
		// A missing channel reaches getTagValues as null, which prints a message and returns null.
		Element elem = findChannel(channel);
		return getTagValues(elem,tag);
	}
	
	public final String[] getTagValues(Element elem,String tag){
		String[] ret = null;
		if(elem == null){
			System.out.println("ELEMENT IS NULL");
			return ret;
		}
		// Matches all descendants, not just direct children. Example: <channel
		// id="a"><url>x</url><url>y</url></channel> gives {"x","y"}. No match gives null, not an
		// empty array.
		NodeList list = elem.getElementsByTagName(tag);
		int size = list.getLength();
		
		if(size > 0){
			ret = new String[size];
			for(int i=0;i<size;i++){
				// Only the first child node's value is read. An element with no children throws
				// NullPointerException here, and one whose first child is an element gives null.
				ret[i] = ((Element)list.item(i)).getFirstChild().getNodeValue();
			}
			return ret;
		}
		return ret;
	}

	public final String getTagValue(Element elem,String tag){
		String ret = null;
		if(elem == null){
			System.out.println("ELEMENT IS NULL");
			return ret;
		}
		NodeList list = elem.getElementsByTagName(tag);
		if(list.getLength() > 0){
			// Only the first matching descendant is read, under the same first-child rule as
			// getTagValues.
			ret = ((Element)list.item(0)).getFirstChild().getNodeValue();
		
			return ret;
		}
		return ret;

	}

	
	public final String getChannelValue(String channel,String tag){
		Element elem = findChannel(channel);
		return getTagValue(elem,tag);
	}
	
	
	public final void loadFile(String filename) throws IOException,ParserConfigurationException,SAXException{
		InputSource input = new InputSource(new FileInputStream(new File(filename)));
		DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dBF.newDocumentBuilder();
		// The parsed document replaces any earlier one, and root becomes its top element.
		doc = (builder). parse (input);
		root = doc.getDocumentElement();
	}
	
	public final void parseBytes(byte[] bytes) throws ParserConfigurationException,SAXException,IOException{
		ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
		InputSource input = new InputSource(bIn);
		DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dBF.newDocumentBuilder();
		doc = (builder). parse (input);
		root = doc.getDocumentElement();
	}
	
	public final void loadUrl(String url) throws IOException,ParserConfigurationException,SAXException{
		HTTPGet get = new HTTPGet();
		// The whole response body is read before parsing. A fetch or parse failure propagates and
		// leaves doc and root unchanged.
		byte[] bytes = get.fetchBytes(url);
		parseBytes(bytes);
	}
	
	public final Element addChannel(String channelName){
		Element channel =doc.createElement("channel");
		// The new element gets a name attribute, which removeChannel matches. findChannel,
		// addChannelValue and getChannelIds read id instead.
		channel.setAttribute("name",channelName);
		root.appendChild(channel);
		return channel;
	}
	
	/**
	 * Removes the channel whose name attribute matches channelName.
	 */
	public final void removeChannel(String channelName){
		NodeList channels = root.getElementsByTagName("channel");
		Element elemToDelete = null;
		for(int i=0;i<channels.getLength();i++){
			Element channel = (Element)channels.item(i);
			// Only the first channel whose name matches ignoring case is removed; later duplicates
			// stay.
			if(channel.getAttribute("name").equalsIgnoreCase(channelName)){
				elemToDelete = channel;
				break;
			}
		}
		if(elemToDelete != null){
			System.out.println(channelName+Messages.xmlContDeleted);
			// Removing through the parent works at any depth, since the match may be nested.
			elemToDelete.getParentNode().removeChild(elemToDelete);
		}else {
			System.err.println(channelName+Messages.xmlContCantDelete);
		}
	}
	
	
	public final void addTextElement(Element parent,String propName,String propValue){
		Element prop = doc.createElement(propName);
		// propValue becomes a text node, so any markup characters in it are escaped on save rather
		// than parsed.
		prop.appendChild(doc.createTextNode(propValue));
		parent.appendChild(prop);
	}

	
	public final void addChannelValue(String parentName,String propName,String propValue){
		Element parent = findChannel(parentName);
		// The parent is looked up by id. When it is absent, a message is printed and nothing is
		// added.
		if(parent == null){
			System.out.println("channel("+parentName+")\u306f\u5b58\u5728\u3057\u307e\u305b\u3093");
			return;
		}
		Element prop = doc.createElement(propName);
		prop.appendChild(doc.createTextNode(propValue));		
		parent.appendChild(prop);
	}
	

	public final void saveFile(String filename){
		System.out.println("XMLを更新します");
	    try {
	    	// The default Transformer serializes the whole document as it is now. The stream is
	    	// closed in finally even if transform fails.
	    	Transformer transformer = TransformerFactory.newInstance(
	    	).newTransformer();
	    	DOMSource source = new DOMSource();
	    	source.setNode(doc);
	    	StreamResult result = new StreamResult();
	    	BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(filename)));
	    	result.setOutputStream(out);
	    	try {
	    		transformer.transform(source,result);
	    	} finally {
	    		out.close();
	    	}
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	}
	
	public final String[] getChannelIds(){
		// Collects the id of every channel at any depth, in document order. getAttribute gives an
		// empty string for a channel without an id, and a document with no channels gives null.
		NodeList list = root.getElementsByTagName("channel");
		String[] ret = null;
		int size = list.getLength();
		
		if(size > 0){
			ret = new String[size];
			for(int i=0;i<list.getLength();i++){
				Element elem = (Element)list.item(i);
				ret[i] = elem.getAttribute("id");
			}
			return ret;
		}
		return ret;
	}
}
