/*
 * Names one stream between the data server and an agent by its 64-bit id. Equality and hashing
 * follow the id, so a StreamID keys the maps of the broker and the agents.
 */
package com.telvatec.common;

public class StreamID
{
    private final long id;

    public StreamID(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StreamID && ((StreamID)obj).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }

    @Override
    public String toString()
    {
        return Long.toString(id);
    }
}
