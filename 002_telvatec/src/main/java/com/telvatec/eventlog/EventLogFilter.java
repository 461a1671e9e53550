package com.telvatec.eventlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.telvatec.common.logging.Markers;

import org.slf4j.Marker;

/**
 * A logback filter that accepts only records that are of a specific type
 * or marker. Presently, log records must be flagged with the marker returned
 * by the Markers class's static EventLog() method to get sent to an appender.
 * The actual type of the tagged message (e.g. "User X logged in") is
 * determined by the message's level.
 */
class EventLogFilter extends Filter<ILoggingEvent> 
{
    private Marker acceptMarker = Markers.EventLog();
    
    @Override
    public FilterReply decide(ILoggingEvent event) 
    {
        if(acceptMarker.equals(event.getMarker()))
            return FilterReply.ACCEPT;
        else
            return FilterReply.DENY;
    }
}
