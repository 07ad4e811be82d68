/*
 * Builds Windows program paths from the ProgramFiles environment variable, read by having cmd.exe
 * echo it. Each method returns null if the command prints nothing or if anything throws.
 */
package com.sydalor.og.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ProgramPaths {

	private static final String INSTALL_DIR_SUFFIX = "\\ExampleVendor\\OceanGrid\\";
	private static final String WMP_SUFFIX = "\\Windows Media Player\\wmplayer.exe";
	
	
	public static String getOceanGridDir() {
		try {
			String[] command = {"cmd.exe","/C","echo","%ProgramFiles%"};
			Process process = Runtime.getRuntime().exec(command);
			// The first output line holds the expanded directory. Waiting first means the output
			// is complete before reading.
			process.waitFor();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String programFilesDir = reader.readLine();
			reader.close();
			
			if (programFilesDir==null) {
			    return null;
		    } else {
	
		    	// The suffix starts and ends with a backslash, so the result is a directory path
		    	// with a trailing separator.
		    	return programFilesDir + INSTALL_DIR_SUFFIX;
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	public static String getWmPlayerPath() {
		try {
			String[] command = {"cmd.exe","/C","echo","%ProgramFiles%"};
			Process process = Runtime.getRuntime().exec(command);
			process.waitFor();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String programFilesDir = reader.readLine();
			reader.close();
			
			if(programFilesDir == null) {
				return null;
			}
			// This suffix ends in the executable's file name, so the result names a file, not a
			// directory.
			return programFilesDir + WMP_SUFFIX;
		} catch(Exception e) {
			return null;
		}
	}
}
