/*
 * Receives records one per call, as EventLog's appender delivers converted events.
 */
package com.telvatec.eventlog;

public interface ILogSink<T> 
{
    void appendLog(T logRecord);
}
