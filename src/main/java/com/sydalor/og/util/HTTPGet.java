/*
 * HTTP helpers built on URLConnection that print a GET response, save it to a file, return it as a
 * byte array (ChannelConfig.loadUrl uses this), or POST raw bytes and print the reply. The GET
 * methods turn off redirect following for their own connection. They also turn it off through the
 * static setter for every later HttpURLConnection in the JVM, so a redirect response is read as
 * is. Each call opens and releases its own connection, and the class keeps no state.
 */
package com.sydalor.og.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

public class HTTPGet {
	
	/**
	 * Errors at each step are printed, and the method goes on to the next step.
	 */
	public void fetchAndPrint(String url){
		HttpURLConnection con = null;
		URL u = null;

		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {
			con = (HttpURLConnection) u.openConnection();
			con.setRequestMethod("GET");
			HttpURLConnection.setFollowRedirects(false);
			con.setInstanceFollowRedirects(false);
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	
		try {
			con.connect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			 String s;
			 // Decodes with the platform default charset, one line at a time.
			 while( (s = reader.readLine()) != null ){
				System.out.println(s);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		con.disconnect();
		
	}
	
	public void downloadToFile(String url,String saveFileName) throws IOException{
		URL u = new URL(url);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setRequestMethod("GET");
        HttpURLConnection.setFollowRedirects(false);
        con.setInstanceFollowRedirects(false);
		con.connect();
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		in = new BufferedInputStream(con.getInputStream());
		out = new BufferedOutputStream(new FileOutputStream(saveFileName));
		
		int len;
		byte[] buf = new byte[1024];
		
		// Copies in 1024-byte chunks. read may return fewer bytes, so only len bytes are written
		// each time.
		while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
		}

		if (out != null) out.close();
		if (in != null) in.close();
		con.disconnect();		
	}
	
	public byte[] fetchBytes(String url) throws IOException{
		URL u = new URL(url);

		HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setRequestMethod("GET");
        HttpURLConnection.setFollowRedirects(false);
        con.setInstanceFollowRedirects(false);
		con.connect();
		
		BufferedInputStream in = null;

		in = new BufferedInputStream(con.getInputStream());

		int len;

		Vector byteVec = new Vector();
		Vector byteLenVec = new Vector();
		
		while (true) {
			// Each read gets a fresh buffer, kept with its actual length, because a read can fill
			// only part of it.
			byte[] buf = new byte[1024];
			len = in.read(buf);
			if(len == -1) break;
			byteVec.add(buf);
			byteLenVec.add(new Integer(len));
		}
		
		// Example: reads of 1024, 1024 and 452 bytes give totalSize 2500 and are copied to offsets
		// 0, 1024 and 2048. An empty body gives a zero-length array.
		int totalSize = 0;
		for(Enumeration e=byteLenVec.elements();e.hasMoreElements();){
			Integer i = (Integer)e.nextElement();
			totalSize += i.intValue();
		}
		
		byte[] body = new byte[totalSize];
		Enumeration e1 = byteVec.elements();
		Enumeration e2 = byteLenVec.elements();
		int off=0;
		while(e1.hasMoreElements()){
			byte[] buf = (byte[])e1.nextElement();
			int l = ((Integer)e2.nextElement()).intValue();
			for (int i =0;i < l;i++,off++){
				body[off] = buf[i];
			}
		}
		if (in != null) in.close();
		con.disconnect();		
		return body;
	}
	
	public void postData(String url,byte[] data) throws IOException{
		try {
			// URL
			URL target = new URL(url);
				
			// URL Connection
			URLConnection con = target.openConnection();
				
			// HTTP POST
			con.setDoOutput(true);
			con.setRequestProperty("User-Agent", "java");
			con.setRequestProperty("Accept-Language", "ja");
				
			// Parameter
			OutputStream os = con.getOutputStream();
			// setDoOutput makes an HTTP connection send a POST, and data is written as the request
			// body byte for byte.
			PrintStream ps = new PrintStream(os);
			ps.write(data);
			ps.close();
				 
			// Streaming
			InputStream is = con.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String buf = null;
			// The reply is printed line by line and not returned.
			while ((buf = in.readLine()) != null) {
			
			// Output
			System.out.println(buf);
			}
			in.close();
	        
			} catch (MalformedURLException mue) {
				// MalformedURLException is a subclass of IOException, so it is caught first. Both
				// cases are printed and rethrown.
				System.err.println("Invalid URL format: " + url);
					throw mue;
					
			} catch (IOException ioe) {
					System.err.println("Can't connect to " + url);
					throw ioe;
					
			}
	}
	
	public static void main(String args[]){
		try {
			// Sends a sample form body, encoded by getBytes with the platform default charset.
			new HTTPGet().postData("http://demo-server.example/test/hello.php","name=\u30c6\u30b9\u30c8".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
