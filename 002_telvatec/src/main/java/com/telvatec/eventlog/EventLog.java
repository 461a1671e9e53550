/*
 * Attaches each caller-supplied sink to the Logback root logger through a fresh appender whose
 * filter passes only events carrying the event-log marker, and returns the appender's name so
 * removeAppender can detach it later.
 */
package com.telvatec.eventlog;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

public class EventLog 
{
    private static final AtomicInteger sinkCount = new AtomicInteger();

    public static String addSink(ILogSink<EventLogRecord> logSink)
    {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        
        EventLogAppender eventLogAppender = new EventLogAppender();
        // each sink gets its own name, so that removeAppender detaches that sink alone
        eventLogAppender.setName(EventLog.class.getName() + "." + sinkCount.incrementAndGet());         
        eventLogAppender.setLogSink(logSink);
        eventLogAppender.setContext(loggerContext);
        // The sink is set before start(): with a null sink the appender only logs an error and
        // stays stopped, so it delivers no events.
        eventLogAppender.start();
        
        Filter<ILoggingEvent> filter = new EventLogFilter();
        filter.start();
        eventLogAppender.addFilter(filter);
        
        Logger rootLogger = (Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(eventLogAppender);
        return eventLogAppender.getName();
    }
    
    public static boolean removeAppender(String appenderName)
    {
        Logger rootLogger = (Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // Returns false when no appender with that name is attached to the root logger.
        return rootLogger.detachAppender(appenderName);
    }
}
