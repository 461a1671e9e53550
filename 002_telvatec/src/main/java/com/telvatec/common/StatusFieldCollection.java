/*
 * Groups name and value status pairs under one StreamID, in insertion order, in a list that starts
 * empty.
 */
package com.telvatec.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Agent plugins use this to report status
 */
public class StatusFieldCollection
{
    private StreamID streamID;
    private List<StatusField> fields;

    public StatusFieldCollection(StreamID streamID)
    {
        this.streamID = streamID;
        this.fields = new ArrayList<>();
    }

    public void addField(String field, String value)
    {
        // Duplicate field names are kept as separate entries.
        this.fields.add(new StatusField(field, value));
    }

    public int getNumberOfFields()
    {
        return fields.size();
    }

    public StatusField getField(int x)
    {
        // Valid indexes run from 0 to getNumberOfFields() - 1. Any other index throws
        // IndexOutOfBoundsException.
        return fields.get(x);
    }

    public StreamID getStreamID()
    {
        return streamID;
    }
}
