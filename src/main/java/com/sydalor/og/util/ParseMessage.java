/*
 * Splits a path-like string into segments on '/' or on any given character, treating a run of
 * separators as one. Input made only of separators gives a single empty string, and a null path
 * throws NullPointerException at the first endsWith call.
 */
package com.sydalor.og.util;

import java.util.Vector;

public class ParseMessage {
	
		static public String[] splitPath(String path){
			Vector paths = new Vector();
			int count = 0;
			// Appending a trailing separator makes every segment, the last included, end in one.
			// Example: "/a//b" becomes "/a//b/"; leading slashes are stripped, and the loop yields
			// {"a","b"}.
			if(!path.endsWith("/")) path = path + "/";
			while(path != null && path.length() > 0){
				// Stripping stops at one character, so "/" or "//" leaves "/" and yields one empty
				// segment.
				while(path.length()>1 && path.charAt(0) == '/')
					path = path.substring(1);
				int index = path.indexOf('/');
				if(index == -1){
					String[] ret = new String[paths.size()];
					for(int i=0;i<paths.size();i++)
						ret[i] = (String) paths.get(i);
					return ret;
				}
				paths.add(path.substring(0,index));
				path = path.substring(index+1);
				count++;
			}
			String[] ret = new String[paths.size()];
			for(int i=0;i<paths.size();i++)
				ret[i] = (String) paths.get(i);
			return ret;			
		}
		
		static public String[] splitByChar(String path,char splitter){
			int count = 0;
			Vector paths = new Vector();
			String splt = "";
			splt += splitter;
			// Works the same way as splitPath for any separator; for example, "a,,b" with ','
			// gives {"a","b"}.
			if(!path.endsWith(splt)) path = path + splitter;
			while(path != null && path.length() > 0){
				while(path.length()>1 && path.charAt(0) == splitter)
					path = path.substring(1);
				int index = path.indexOf(splitter);
				if(index == -1){
					String[] ret = new String[paths.size()];
					for(int i=0;i<paths.size();i++)
						ret[i] = (String) paths.get(i);
					return ret;
				}
				paths.add(path.substring(0,index));
				path = path.substring(index+1);
				count++;
			}
			String[] ret = new String[paths.size()];
			for(int i=0;i<paths.size();i++)
				ret[i] = (String) paths.get(i);
			return ret;			
		}
	
		static public void main(String[] args){
			// "connect/" prints the single segment connect.
			String[] u = splitPath("connect/");
			for(int i=0;i<u.length;i++){
				System.out.println(u[i]);
			}
		}
}
