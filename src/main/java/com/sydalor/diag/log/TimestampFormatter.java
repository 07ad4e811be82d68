/*
 * Formats each log record as "[yyyy/MM/dd HH:mm:ss][LEVEL] source [method] message" and a newline,
 * followed by the throwable's text if the record has one. One Calendar is created with the
 * formatter and reused by every format call, set afresh from each record's time before the fields
 * are read.
 */
package com.sydalor.diag.log;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class TimestampFormatter extends Formatter {
	
	/**
	 * Uses the default time zone and locale at construction; only its time is changed per record.
	 */
	private Calendar calendar;
	private static final char DATE_SEPARATOR = '/';
	private static final char TIME_SEPARATOR = ':';
	
	public TimestampFormatter(){
		super();
		calendar = Calendar.getInstance();
	}

	@Override
	public String format(LogRecord record) {
		// 131 is just the starting capacity; the buffer grows as needed.
		StringBuffer strBuffer = new StringBuffer(131);
		int year, month, date, hour, minute, second;
		
		calendar.setTimeInMillis(record.getMillis());
		
		year = calendar.get(Calendar.YEAR);
		// Calendar months run from 0, so 1 is added to print January as 01.
		month = calendar.get(Calendar.MONTH) + 1;
		date = calendar.get(Calendar.DATE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute  = calendar.get(Calendar.MINUTE);
		second  = calendar.get(Calendar.SECOND);
		
		strBuffer.append("[");
		strBuffer.append(String.valueOf(year));
		strBuffer.append(DATE_SEPARATOR);
		
		// Each field below 10 gets a leading zero, e.g. hour 7, minute 5, second 9 print as
		// "07:05:09".
		if(month < 10){
		    strBuffer.append('0');
		}
		strBuffer.append(String.valueOf(month));
		strBuffer.append(DATE_SEPARATOR);
		
		if(date < 10){
		    strBuffer.append('0');
		}
		strBuffer.append(String.valueOf(date));
	    strBuffer.append(' ');
		
		if(hour < 10){
		    strBuffer.append('0');
		}
		strBuffer.append(String.valueOf(hour));
		strBuffer.append(TIME_SEPARATOR);
		
		if(minute < 10){
		    strBuffer.append('0');
		}
		strBuffer.append(String.valueOf(minute));
		strBuffer.append(TIME_SEPARATOR);
		
		if(second < 10){
		    strBuffer.append('0');
		}
		strBuffer.append(String.valueOf(second));
		strBuffer.append("]");
	
		strBuffer.append('[');
		strBuffer.append(record.getLevel().toString());
		strBuffer.append(']');
		
		strBuffer.append(' ');
		// Falls back to the logger's name when the record has no source class.
		if(record.getSourceClassName() != null){
		    strBuffer.append(record.getSourceClassName());
		}else{
		    strBuffer.append(record.getLoggerName());
		}
		
		strBuffer.append(' ');
		// With no source method the bracketed part is omitted, leaving two spaces before the
		// message.
		if(record.getSourceMethodName() != null){
			strBuffer.append("[");
		    strBuffer.append(record.getSourceMethodName());
			strBuffer.append("]");
		}		
		strBuffer.append(' ');
		
		// formatMessage applies the record's parameters and any localization before appending.
		strBuffer.append(this.formatMessage(record));
		strBuffer.append('\n');
		// Only the throwable's toString is added, after the newline and with no stack trace or
		// newline of its own.
		if(record.getThrown() != null){
		    strBuffer.append(record.getThrown());
		}
		return strBuffer.toString();
	}

}
