package com.velrerix.em4j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatConversionException;
import java.util.Properties;
import java.util.UnknownFormatConversionException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/*
 * This class has purpose:
 * - format logging output 
 * - configure java.util.logging from system properties (falling back to defaults) when
 *   no handler other than the ConsoleHandler has been configured
 * - publish warning, error and info messages of the agent to the message mbean, if one is set
 *   
 *   Note: BalloonLogFormatter is not thread safe. _messageMbean is static and
 *         _timestamp is created lazily without synchronization.
 */
public class BalloonLogFormatter extends Formatter {

	private static final String NEWLINE = System.getProperty("line.separator");
	private static final String DEFAULT_LOCALE = "en_US";
	
	private static final String  AGENT_MESSAGE_KEY_PREFIX = "AGT";
	
    private DateFormat _timestamp;
	
    // receives the messages published by this formatter
    private static BalloonConfig _messageMbean;
	
    // these levels determine the log levels we care about, 
    // these names are reused for setting the level of java.util.logging
    // and translated into native log level values.
    static final private String[][]LOG_CONFIG = 
	new String[][] 
	{  
	    {"handlers","java.util.logging.ConsoleHandler"},
	    {"java.util.logging.ConsoleHandler.level","ALL"},
	    {"com.velrerix.em4j.level", "WARNING"},
	    {"com.velrerix.balloon.level", "WARNING"},
	    {"java.util.logging.ConsoleHandler.formatter", "com.velrerix.em4j.BalloonLogFormatter"}
	};
    
    /**
     * Rewrites java.util.logging configuration only when no handler is set or the console handler
     * is the only one. Each LOG_CONFIG key can be overridden by a system property of the same
     * name. Returns the native level for the balloon logger.
     */
    static int configure() {
	
	// grab the log manager
	LogManager logman = LogManager.getLogManager();
	String handlers = logman.getProperty("handlers");
	
	// if handler hasn't been assigned, then it's not configured or it's default
	if ( handlers == null || 
		handlers.equals("java.util.logging.ConsoleHandler") ) {
	    final Properties props = new Properties();
	    for ( int i=0; i<LOG_CONFIG.length; i++) {
		props.setProperty(LOG_CONFIG[i][0],
			System.getProperty(LOG_CONFIG[i][0], LOG_CONFIG[i][1]));
	    }
	    
	    try { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// readConfiguration takes a stream, so the properties are written to a byte array and read
		// back.
		props.store(baos, null);
		byte[] data = baos.toByteArray();
		baos.close();
		
		// readConfiguration resets the LogManager first, so afterwards only the LOG_CONFIG keys
		// are configured.
		logman.readConfiguration(new ByteArrayInputStream (data));
	    } catch (final Exception e) {
		// A failure is printed, not thrown, and the level below is still computed.
		e.printStackTrace();
	    }
	}

	// Read back after any reconfiguration. The default "WARNING" maps to 0.
	return convertLogLevelToNativeLogLevel(logman.getProperty("com.velrerix.balloon.level"));
    }
    
    static void setMessageMbean( BalloonConfig mbean ) {
	_messageMbean = mbean;
    }
	
    /**
     * ALL and FINEST both map to 5 and INFO maps to 1. WARNING, SEVERE, OFF, null and any unlisted
     * string map to 0.
     */
    private static int convertLogLevelToNativeLogLevel(String logLevel) {
	if ( logLevel == null )
	    return 0;
	
	if ( logLevel.equals("ALL") )
	    return 5;
	if ( logLevel.equals("FINEST") )
	    return 5;
	if ( logLevel.equals("FINER") )
	    return 4;
	if ( logLevel.equals("FINE") )
	    return 3;
	if ( logLevel.equals("CONFIG") )
	    return 2;
	if ( logLevel.equals("INFO") )
	    return 1;
	return 0;
    }

	@Override
	public String format(LogRecord record) {
	    // Created once per formatter instance and reused for every record.
	    if ( _timestamp == null ) {
		_timestamp = new SimpleDateFormat("HH:mm:ss,SSS");
	    }
	    
	    String className = record.getLoggerName();
	    if ( className == null ) {
		className = "root";
	    } else {
	    // trim package from ClassName
	    int index = className.lastIndexOf('.');
	    // For example, "com.velrerix.em4j.Agent" becomes "Agent".
	    if ( index != -1 )
	        className = className.substring(index+1);
	    }
	    
	    // build log message
	    StringBuilder messageBuffer = new StringBuilder();
	    // Produces, for example, "12:34:56,789 [1-Agent] text". At FINE, FINER and FINEST the
	    // source method name is appended as ".method".
	    messageBuffer.append( _timestamp.format(new Date(record.getMillis())) ).
		append(" [").append(record.getThreadID()).
		append("-").append(className);
	    
	    // only append detailed info if we need it,
	    // otherwise keep note brief...
	    if ( record.getLevel().equals(Level.FINE) ||
		 record.getLevel().equals(Level.FINER) ||
		 record.getLevel().equals(Level.FINEST) )
		messageBuffer.append(".").
		append(record.getSourceMethodName());
	    
	    messageBuffer.append("] ");
	    
	    Object[] params = record.getParameters();
	    String message = null;
	    
	    // Parameters are applied with String.format, so messages use %-style placeholders. On
	    // IllegalFormatConversionException no text is appended and message stays null, so nothing
	    // is published.
	    if ( params != null && params.length > 0 ) {
		try {
		    message = String.format(record.getMessage(), params);
		    messageBuffer.append(message);
		} 
		// a badly formatted message never stops the logging
		catch ( IllegalFormatConversionException ignore ) {
		} catch ( UnknownFormatConversionException ignore ) {
		    messageBuffer.append("FOUND BADLY FORMATTED LOG MSG: ").
		    	append(record.getMessage());
		}
	    } else {
		message = record.getMessage();
		messageBuffer.append(message);
	    }
	    
	    if ( _messageMbean != null ) {	
		// Only SEVERE, WARNING and INFO yield a key. WARNING gives "WAGT000".
		String key = generateMessageKey(record.getLevel(), "000");
		String sourceClass = record.getSourceClassName();

		// Publishing needs a key, a formatted message, and a source class in the em4j or balloon
		// packages.
		if ( key != null && message != null && 
			( sourceClass.startsWith("com.velrerix.em4j") || sourceClass.startsWith("com.velrerix.balloon")) ) {
		    _messageMbean.publishMessage(key, DEFAULT_LOCALE, message );	
		}
	    }
	    messageBuffer.append(NEWLINE);
	    
	    return messageBuffer.toString();
	}
	
	/**
	 * Key is the level letter, then AGENT_MESSAGE_KEY_PREFIX, then the identifier. Other levels
	 * return null.
	 */
	private String generateMessageKey( final Level theLevel, final String uniqueIdentifier ) {
	    StringBuilder messageKey = null;
	    if ( theLevel.equals(Level.SEVERE) ) {
		messageKey = new StringBuilder("E");
	    } else if ( theLevel.equals(Level.WARNING) ) {
		messageKey = new StringBuilder("W");
	    } else if ( theLevel.equals(Level.INFO) ) {
		messageKey = new StringBuilder("I");
	    }
	    
	    if ( messageKey != null ) {
		messageKey.append(AGENT_MESSAGE_KEY_PREFIX);
		messageKey.append(uniqueIdentifier);
		return messageKey.toString();
	    }
	    
	    return null;
	}
}
