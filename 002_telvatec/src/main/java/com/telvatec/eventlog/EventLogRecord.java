package com.telvatec.eventlog;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * This class contains a portion of the data about a log record, as well as
 * translation into an EventLog friendly format.
 * 
 */
public class EventLogRecord
{
    /**
     * Static enum used to translate between logback levels and event log types.
     */
    public static enum LEVEL
    {
        INFO,
        WARNING,
        ERROR;
        
        /*
         * Note the logback levels are trace, debug, info, warn, and error. 
         * There is no support for trace or debug.
         */
        static LEVEL fromLogbackLevel(Level logbackLevel)
        {
            if(logbackLevel.equals(Level.INFO))
                return LEVEL.INFO;
            else if(logbackLevel.equals(Level.WARN))
                return LEVEL.WARNING;
            else if(logbackLevel.equals(Level.ERROR))
                return LEVEL.ERROR;
            else
                throw new EnumConstantNotPresentException(LEVEL.class, 
                                                                logbackLevel.toString() );
        }
    }
    
    private LEVEL level;
    private String message;

    /**
     * Accessor to the type of the log message. 
     * 
     * @return LEVEL
     */
    public LEVEL getLevel() { return level; }    

    /**
     * Accessor to the string version of the log message. 
     * 
     * @return String
     */
    public String getMessage() { return message; }    
    
    /**
     * The primary constructor of EventLogRecord.
     * 
     * @param loggingEvent the event to convert 
     */
    public EventLogRecord(ILoggingEvent loggingEvent) 
    {
        this.level = LEVEL.fromLogbackLevel(loggingEvent.getLevel());
        this.message = _sanitize(loggingEvent.getFormattedMessage());
    }
    
    /*
     * Scrub the event message to make sure it won't be too hard to read or do 
     * something naughty.
     */
    private static String _sanitize(String in)
    {
        // Replace both line break characters so a message stays on one line.
        return in.replace('\n', '_').replace('\r', '_');
    }
}
