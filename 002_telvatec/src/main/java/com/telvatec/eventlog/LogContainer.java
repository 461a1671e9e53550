package com.telvatec.eventlog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * LogContainer provides a generic implementation for passing log records from
 * an appender/listener to various back ends. If you need a separate queue per
 * consumer (e.g. proper MPMC between the appender and multiple consumers) you
 * will have to build or use such a class. 
 *
 */
class LogContainer<T> implements ILogSink<T> 
{
    private T t;
    private ConcurrentLinkedQueue<T> logQueue;

    LogContainer() 
    {
        logQueue = new ConcurrentLinkedQueue<T>();
    }
    
    /**
     * Adds the specified log message to LogContainer for later retrieval with 
     * removeAll(). Appending is safe, removing is restricted to one thread. 
     * @param eventObject the log record to queue
     */
    public void add(T eventObject)
    {
       logQueue.add(eventObject);
    }
    
    public synchronized LinkedList<T> removeAll()
    {
        Iterator<T> iterator = logQueue.iterator();
        LinkedList<T> logs = new LinkedList<T>();
        while(iterator.hasNext()) 
        {
            logs.add(iterator.next());
            iterator.remove();
        }
        return logs;
    }

    @Override
    public void appendLog(T loggingEvent) 
    {
        this.add(loggingEvent);        
    }
}
