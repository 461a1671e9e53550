package com.telvatec.eventlog;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/** 
 * A Logback appender designed to pass log records to an ILogSink.
 * 
 * This class is instantiated by EventLog.addSink(). There is no reason to
 * explicitly instantiate it.
 */
class EventLogAppender extends AppenderBase<ILoggingEvent>
{
    private ILogSink<EventLogRecord> logSink = null;

    @Override
    public void start()
    {
        if(logSink == null)
            addError("No event log logSink set for appender name ["+name+"]. ");
        else
            super.start();
    }
    
    @Override
    protected void append(ILoggingEvent eventObject)
    {
        logSink.appendLog(new EventLogRecord(eventObject));
    }

    public void setLogSink(ILogSink<EventLogRecord> logSink) 
    {
        this.logSink = logSink;
    }
}
