/*
 * Builds the program's single log sink once, in a static initializer, and hands it out through
 * getLogger. Outside simulation mode it is a HexEncodingLogger writing to rotating files through a
 * FileHandler with TimestampFormatter, at level ALL. In simulation mode it is a ConsoleLogger.
 */
package com.sydalor.diag.log;

import com.sydalor.og.Config;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ログクラスを保持するクラス
 *
 */
public class LogHolder {
	/**
	 * Stays null if the initializer throws, in which case getLogger returns null.
	 */
	private static LogSink logger = null;
	static {
		try{
			if(!Config.simulationMode){
				logger = new HexEncodingLogger();
		        FileHandler fileHandler = null;

				try{
					System.out.println(new StringBuilder("systemlog :").append(Config.systemLogPath).toString());
			        // FileHandler rotates over Config.maxLogFiles files of up to
			        // Config.maxFileBytes bytes each. If the configured path cannot be opened, the
			        // handler is retried at the local path; a failure there reaches the outer
			        // catch and leaves the logger without a file handler.
			        fileHandler = new FileHandler(Config.systemLogPath, Config.maxFileBytes, Config.maxLogFiles);
				}catch(Exception e){
					System.out.println("systemlog directory :" + new File(".").getAbsolutePath());
			        fileHandler = new FileHandler(Config.systemLogPathLocal, Config.maxFileBytes, Config.maxLogFiles);
				}
		        // The formatter adds the time and level prefix around the already hex-framed
		        // message.
		        fileHandler.setFormatter(new TimestampFormatter());
		        ((Logger)logger).addHandler(fileHandler);
		        ((Logger)logger).setLevel(Level.ALL);
			}else{
				logger = new ConsoleLogger();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	/**
	 * ロガーオブジェクトを返す
	 * @return ロガー
	 */
	public synchronized static LogSink getLogger(){
		return LogHolder.logger; 
	}
}
