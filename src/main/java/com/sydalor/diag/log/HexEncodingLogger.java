/*
 * Wraps a java.util.logging Logger so that each message is echoed as plain text to standard output
 * and handed to the logger's handlers only as the hex of its bytes framed by backslashes, the form
 * DecryptLogger splits on. warning and severe pass their encoded text to the parent's info, and
 * log sends one WARNING record per stack frame before the message record. fine is inherited from
 * Logger, so it reaches the handlers as plain text without hex framing.
 */
package com.sydalor.diag.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HexEncodingLogger extends Logger implements LogSink{

	protected HexEncodingLogger() {
		// Named "Casting Grid" with no resource bundle; handlers and level are set by the caller,
		// as LogHolder does.
		super("Casting Grid", null);
	}

	@Override
	public void info(String message) {
		System.out.println(message);
		String hexMessage = toHex(message.getBytes());
		super.info(new StringBuilder("\\").append(hexMessage).append("\\").toString());
	}

	@Override
	public void warning(String message) {
		System.out.println(message);
		String hexMessage = toHex(message.getBytes());
		super.info(new StringBuilder("\\").append(hexMessage).append("\\").toString());
	}

	@Override
	public void severe(String message) {
		System.out.println(message);
		String hexMessage = toHex(message.getBytes());
		super.info(new StringBuilder("\\").append(hexMessage).append("\\").toString());
	}

	@Override
	public void log(Level level, String message, Throwable e) {
		System.out.println(message);
		String hexMessage = toHex(message.getBytes());
		// e must not be null, since its stack trace is read before anything is logged.
		StackTraceElement[] traceElements = e.getStackTrace();
		if(traceElements != null){
			for(int i = 0; i < traceElements.length; i++){
				// Each frame becomes its own hex-framed record, so the decoded log shows the trace
				// lines ahead of the message.
				String trace = new StringBuilder("error stack:").append("class").append(traceElements[i].getClassName())
						.append(" method:").append(traceElements[i].getMethodName())
						.append(" line:").append(traceElements[i].getLineNumber()).toString();
	        	String hexTrace = toHex(trace.getBytes());
				super.warning(new StringBuilder("\\").append(hexTrace).append("\\").toString());
	   		}
		}
		super.log(level, new StringBuilder("\\").append(hexMessage).append("\\").toString(),e);
	}
	
    private String toHex(byte[] bytes){
        StringBuilder strBuf = new StringBuilder();
        for(int i= 0; i < bytes.length; i++){
            // Masking with 0xff maps negative bytes into 0..255, and the padding zero keeps every
            // byte at two digits, e.g. 0x0a gives "0a" and -1 gives "ff", which is what lets
            // hexToBytes read fixed pairs.
            int intNum = (int)(0xff & bytes[i]);
            if(intNum < 0x10){
                strBuf.append("0");
            }
            strBuf.append(Integer.toHexString(intNum));
        }
        return strBuf.toString();
    }

}
