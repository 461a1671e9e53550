/*
 * Both methods synchronize on the instance, so offer and fetch may be called from different
 * threads.
 */
package com.telvatec.common.logging;

import java.util.Date;

/**
 * Hands a message from a producer to a polling consumer.
 * 
 * offer() stores a message only while no other message is active; offers made while
 * a message is active are dropped.
 * 
 * fetch() returns and clears the pending message, and releases the active state once
 * timeoutMs has passed since the last accepted offer.
 */
public class Messenger {
    private Date then;
    private String message;
    private boolean active;
    private final int timeoutMs;

    public Messenger(int timeoutMs)
    {
        this.timeoutMs = timeoutMs;
        this.message = "";
        this.active = false;
    }

    public synchronized void offer(String message)
    {
        if(!active)
        {
            // then is set only here, so it is never null while active is true.
            then = new Date();
            this.message = message;
            active = true;
        }
    }

    public synchronized String fetch()
    {
        String _message = message;
        // Because fetch clears the message, a second fetch before any new offer returns an empty
        // string.
        message = "";
        // Expiry is checked only when fetch runs, so the active period lasts at least timeoutMs.
        // For example, with 1000 ms, an offer at 0 ms blocks further offers until the first fetch
        // after 1000 ms.
        if(active && (new Date().getTime() - then.getTime() > timeoutMs))
            active = false;
        return _message;
    }
}
