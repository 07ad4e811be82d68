/*
 * Writes each logging call to standard output as one line whose prefix names the call, such as
 * "info:" before an info message, and writes nothing to files.
 */
package com.sydalor.diag.log;

import java.util.logging.Level;

public class ConsoleLogger implements LogSink{

	@Override
	public void fine(String message) {
        System.out.println(new StringBuilder("fine:").append(message).toString());
	}

	@Override
	public void info(String message) {
        System.out.println(new StringBuilder("info:").append(message).toString());
	}

	/**
	 * The level and throwable are ignored, so every call prints the message under the "error:"
	 * prefix and no stack trace reaches the console.
	 */
	@Override
	public void log(Level level, String message, Throwable e) {
        System.out.println(new StringBuilder("error:").append(message).toString());
	}

	@Override
	public void severe(String message) {
        System.out.println(new StringBuilder("severe:").append(message).toString());
	}

	@Override
	public void warning(String message) {
        System.out.println(new StringBuilder("warning:").append(message).toString());
	}
}
