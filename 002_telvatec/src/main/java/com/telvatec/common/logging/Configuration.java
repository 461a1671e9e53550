/*
 * Applies a service log level to the Logback root logger at runtime, and manages a named appender
 * that writes to the Windows debug output. Disabled detaches and stops that appender but leaves
 * the root level as it was. Any other level sets the root level and creates the appender only if
 * it is absent, so repeated calls reuse the same one. The method is synchronized so that two
 * concurrent updates cannot both create an appender.
 */
package com.telvatec.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
	private static final Logger LOG = LoggerFactory.getLogger(Configuration.class);
	
    private static final String debugOutAppenderName = "debug_output";

    private Configuration() { }

    /**
     * Maps service levels to Logback levels. Any level that matches none of the cases, including
     * disabled when assertions are off, falls back to INFO.
     */
    private static Level fromServiceLogLevel(ServiceLogLevel level) {
    	assert (level != ServiceLogLevel.disabled);
    	
        if (level == ServiceLogLevel.debug) {
            return Level.DEBUG;
        }
        else if (level == ServiceLogLevel.info) {
            return Level.INFO;
        }
        else if (level == ServiceLogLevel.warning) {
            return Level.WARN;
        }
        else if (level == ServiceLogLevel.error) {
            return Level.ERROR;
        }
        
        return Level.INFO;
    }

    public static synchronized void update(ServiceLogLevel level) {
        // The cast requires Logback to be the bound SLF4J backend, and otherwise throws
        // ClassCastException.
        LoggerContext logCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = logCtx.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        // Looking the appender up by name is how later calls find the one attached earlier.
        OutputDebugStringAppender debugOutAppender = (OutputDebugStringAppender)rootLogger.getAppender(debugOutAppenderName);
        
        if (level == ServiceLogLevel.disabled) {
            if (debugOutAppender != null) {
            	// This is logged before detaching, so the message still reaches the debug output.
            	LOG.info("Disabling debug output");
            	rootLogger.detachAppender(debugOutAppender);
            	debugOutAppender.stop();
            }
        }
        else {
	        rootLogger.setLevel(fromServiceLogLevel(level));
	        rootLogger.setAdditive(true);
	
	        if (debugOutAppender == null)
	        {
	            PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
	            // The encoder and appender must share the logger context and be started before
	            // use, or Logback emits nothing through them.
	            logEncoder.setContext(logCtx);
	            
	            /*
	             * date - timestamp in the given format
	             * level - log level
	             * msg - message
	             * n - line separator
	             */
	            logEncoder.setPattern("%-12date{yyyy-MM-dd HH:mm:ss.SSS} %-5level - %msg%n");
	            logEncoder.start();
	
	            debugOutAppender = new OutputDebugStringAppender();
	            debugOutAppender.setContext(logCtx);
	            // The name must match debugOutAppenderName so that the next update finds this
	            // instance.
	            debugOutAppender.setName(debugOutAppenderName);
	            debugOutAppender.setEncoder(logEncoder);
	            debugOutAppender.start();
	            rootLogger.addAppender(debugOutAppender);
	        }
	
	        // This is logged after the appender is attached, so the change also shows in debug
	        // output whenever the new level is INFO or DEBUG.
	        LOG.info("Updated log level to '{}'", level);
        }
    }

}
