/*
 * Runs an external command and blocks until it exits; main launches one fixed executable path.
 */
package com.sydalor.og.util;

public class Exec {
	protected void execAndWait(String[] cmdArray) throws Exception {
		Process process = Runtime.getRuntime().exec(cmdArray);
		try {
			// An interruption while waiting reaches the caller unchanged.
			process.waitFor();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void main(String[] args) {
		Exec e=new Exec();
		String[] cmdArray=new String[]{"C:/Program Files/Windows Media Player/wmplayer.exe"};
		try{
			e.execAndWait(cmdArray);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
