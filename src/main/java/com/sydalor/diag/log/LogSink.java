/*
 * Declares the logging calls shared by the console and hex-encoding sinks, so callers of
 * LogHolder.getLogger log the same way in either mode.
 */
package com.sydalor.diag.log;

import java.util.logging.Level;

public interface LogSink {
    public void fine(String message);
    public void info(String message);
    public void warning(String message);
    public void severe(String message);
    public void log(Level level, String message, Throwable e);
}
